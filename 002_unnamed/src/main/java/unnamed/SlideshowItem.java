package unnamed;

import java.util.Random;

/**
 * Page slideshow (tag 48): shows one slide at a time and moves on every few seconds, in page order
 * or at random. Selecting it sends the item's action with the URL of the slide on show.
 */
public final class SlideshowItem extends FormItem {
    private static final long INTERVAL = 4000L;

    public String id;

    private final ObjectVector slides = new ObjectVector();
    private final ImagePanel view;
    // 0 sequence, 1 random
    private int order;
    private int current = -1;
    private TimedEntry timer;
    private Random random;

    public SlideshowItem() {
        view = new ImagePanel();
        view.setHitTransparent(true);
        addChild(view);
        setFocusable(true);
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    public final void addSlide(ImageEntry slide) {
        slides.add(slide);
        // The first slide added is shown at once; later slides wait for the timer.
        if (current < 0) {
            show(0);
        }
        invalidate();
    }

    private void show(int index) {
        current = index;
        ImageEntry slide = (ImageEntry) slides.get(index);
        view.setImage(slide.image);
        // The slide URL is the payload of the action.
        setData(slide.data);
        if (slide.image != null) {
            slide.image.startLoad();
        }
    }

    private int nextIndex() {
        final int count = slides.count;
        // With only two slides the random step could only be 1, so random order needs three or
        // more slides.
        if (order == 1 && count > 2) {
            if (random == null) {
                random = new Random();
            }
            // Any slide but the one on show.
            int step = 1 + Math.abs(random.nextInt() % (count - 1));
            return (current + step) % count;
        }
        return (current + 1) % count;
    }

    public final void onFrame(TimedEntry entry, long time) {
        // Only this item's own timer turns the slides; any other timed entry goes to FormItem.
        if (entry == timer) {
            if (slides.count > 1) {
                show(nextIndex());
            }
            return;
        }
        super.onFrame(entry, time);
    }

    private void startTimer() {
        // A single slide never turns, so no timer is posted for it.
        if (timer == null && slides.count > 1) {
            timer = new TimedEntry(INTERVAL, INTERVAL, this);
            GameMidlet.getInstance().postEvent(timer);
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // The old entry is invalidated and the field is cleared, so the next onShow posts a
            // fresh timer.
            timer.invalidate();
            timer = null;
        }
    }

    /** Put on screen: the slides start turning. */
    public final void onShow() {
        super.onShow();
        startTimer();
    }

    /** Taken off screen. */
    public final void onHide() {
        super.onHide();
        stopTimer();
    }

    public final void markPending() {
        super.markPending();
        view.startLoad();
    }

    public final void clearPending() {
        super.clearPending();
        view.cancelLoad();
    }

    /**
     * Sized to the largest slide so the item keeps one size as the slides turn; slides without an
     * image count as zero.
     */
    public final int computePreferredWidth() {
        int width = 0;
        for (int i = 0; i < slides.count; i++) {
            Bitmap image = ((ImageEntry) slides.get(i)).image;
            if (image != null) {
                width = Math.max(width, image.width);
            }
        }
        return width;
    }

    public final int computePreferredHeight(int width) {
        int height = 0;
        for (int i = 0; i < slides.count; i++) {
            Bitmap image = ((ImageEntry) slides.get(i)).image;
            if (image != null) {
                height = Math.max(height, image.height);
            }
        }
        return height;
    }

    public final void setBounds2(Rect bounds) {
        // The image panel fills the whole area of the item.
        view.setBounds(bounds);
    }
}
