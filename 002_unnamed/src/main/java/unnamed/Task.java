package unnamed;

/**
 * Media panel (the now-playing header, and the media info items of store pages): the cover of the
 * entry at position in a media list (swipe it to move to the previous or next entry, tap it for
 * the menu or the secondary action), lines of text under it (beside it when compact), a small
 * image, the box of contextual items made by createEvent, and, when the player is shown, a toolbar
 * whose left and right buttons step through the list and whose middle button plays or pauses.
 * <p>
 * Rows 0 to 4 are the callers' lines (the header puts the position in row 4), row 3 is also the
 * subtitle and row 5 the rating. setHidden(true) hides the panel.
 */
public class Task extends FormItem implements EventListener {
    private static final String ACTION_PREVIOUS = "com.altarel.mobile.ui.task.previous";
    private static final String ACTION_NEXT = "com.altarel.mobile.ui.task.next";
    private static final String ACTION_GOTO = "com.altarel.mobile.ui.browser.goto";
    private static final String ACTION_PLAY_PAUSE = "com.altarel.mobile.media.action.play.pause";

    /** The list shown, and the index of the entry on show. */
    public DownloadList currentItem;
    /**
     * -1 when no list is set. getCurrentLabel returns null for any index outside the list.
     */
    public int position = -1;
    /** The player queue, stepped when the list shown is the one playing. */
    public final PlayQueue transport;
    public final MediaPlayer mediaPlayer;
    /** Left (0), middle (1) and right (2) buttons. */
    public final InputToolbar controller;
    public final Labels labels;
    /** Extra state merged into the computed previous/next button states; 3 leaves them be. */
    public byte prevState = 3;
    public byte nextState = 3;

    private final SwipeContainer cover;
    private final MarqueeText coverText;
    private final MarqueeText[] rows;
    private final ImagePanel icon;
    private final StackContainer details;
    private Menu menu;
    private boolean compact;
    private boolean showCover = true;
    private String secondaryAction;

    /**
     * Sets the text rows; startLoad starts loading the cover that was last set.
     */
    public final class Labels {
        public final void setLabel(int index, String text) {
            // A new layout is requested only when setText reports true.
            if (rows[index].setText(text != null ? text : "")) {
                requestLayout();
            }
        }

        public final void startLoad() {
            cover.markPending();
        }
    }

    public Task() {
        transport = (PlayQueue) CacheManager.getOrCreateCache(5);
        mediaPlayer = (MediaPlayer) CacheManager.getOrCreateCache(6);
        labels = new Labels();

        cover = new SwipeContainer();
        cover.listener = this;
        cover.scaleToFit = true;
        addChild(cover);

        coverText = new MarqueeText();
        coverText.setOverflowMode(1);
        coverText.setHidden(true);
        addChild(coverText);

        rows = new MarqueeText[6];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new MarqueeText();
            rows[i].setOverflowMode(1);
            addChild(rows[i]);
        }

        icon = new ImagePanel();
        icon.setHidden(true);
        addChild(icon);

        // createEvent can be overridden and runs inside this constructor, before any subclass
        // field is initialised.
        details = createEvent();
        addChild(details);

        controller = new InputToolbar();
        controller.setLabel(0, ACTION_PREVIOUS);
        controller.setHandler(0, this);
        controller.setLabel(2, ACTION_NEXT);
        controller.setHandler(2, this);
        controller.setLabel(1, ACTION_PLAY_PAUSE);
        addChild(controller);
    }

    /** Mode 1 is compact: the cover, at most half the width, beside the text, not above it. */
    public final void setDisplayMode(int mode) {
        compact = mode == 1;
        requestLayout();
    }

    /** The toolbar is on (the now-playing header) unless a caller turns it off. */
    public final void setShowPlayer(boolean show) {
        controller.setHidden(!show);
        requestLayout();
    }

    public final void setShowCover(boolean show) {
        showCover = show;
        cover.setHidden(!show);
        coverText.setHidden(show);
        requestLayout();
    }

    /** Shown in place of the cover while the cover is off. */
    public final void setCoverText(String text) {
        coverText.setText(text != null ? text : "");
        requestLayout();
    }

    /** Drawn over the cover in its place. */
    public final void setOverlay(Bitmap image) {
        cover.setOverlay(image);
    }

    public final void setBackground(Bitmap image) {
        if (image != null) {
            image.listener = this;
            // A null image leaves the current background as it is.
            setBackground(new ImageLayoutItem(null, image, null, 2, 3, null));
        }
    }

    /** Rating 1 to 5 as stars in row 5; the time it was given is not shown. */
    public final void setRating(byte rating, long time) {
        StringBuffer stars = new StringBuffer();
        // Capped at five stars. A rating of zero or less gives an empty row, which takes no
        // height.
        for (int i = 0; i < rating && i < 5; i++) {
            stars.append('*');
        }
        labels.setLabel(5, stars.toString());
    }

    public final void setExpanded(boolean expanded) {
        details.setExpanded(expanded);
    }

    /** Selecting the panel opens this URL. */
    public final void setPrimaryAction(String url) {
        setAction(ACTION_GOTO);
        setData(url);
    }

    /** A tap on the cover opens this URL when there is no menu. */
    public final void setSecondaryAction(String url) {
        secondaryAction = url;
    }

    /** An inactive panel takes no focus. */
    public final void setActive(boolean active) {
        setFocusable(active);
    }

    /** The menu opens on a tap on the cover or a long press on the panel. */
    public final void setMenu(Menu menu) {
        this.menu = menu;
        setHandler(menu);
    }

    /** Without a track the list is shown from its first entry; the buttons follow. */
    public final void setTrackInfo(Labeled track, DownloadList list) {
        currentItem = list;
        // A negative index from indexOf leaves no current entry, so the middle button gets state
        // -1.
        position = list == null ? -1 : track == null ? 0 : list.indexOf(track);
        // Integer.MAX_VALUE is neither 0 nor 2, so both side buttons are recomputed.
        postEvent(Integer.MAX_VALUE);
    }

    public final void setRow(int index, String text) {
        setText(index, text);
    }

    public void setText(int index, String text) {
        labels.setLabel(index, text);
    }

    public final void setArtwork(Bitmap image) {
        setCover(image);
    }

    public final void setCover(Bitmap image) {
        cover.setPrimary(image);
        requestLayout();
    }

    public final void setSubtitle(String text) {
        labels.setLabel(3, text);
    }

    public final void setImage(Bitmap image) {
        icon.setImage(image);
        requestLayout();
    }

    /** True hides the image, like setHidden. */
    public final void setImageHidden(boolean hidden) {
        icon.setHidden(hidden);
        requestLayout();
    }

    /** Brings buttons and swiping in line with the entry on show and lays the panel out again. */
    public final void refresh() {
        postEvent(Integer.MAX_VALUE);
        requestLayout();
        repaint();
    }

    /** Slides the new cover in from the left (forward, a step back in the list) or the right. */
    public final void animateChange(boolean forward) {
        cover.slideOut(forward);
    }

    public final void redraw(boolean previous) {
        animateChange(previous);
    }

    /** Drops what the last list showed. */
    public final void resetView() {
        for (int i = 0; i < rows.length; i++) {
            rows[i].setText("");
        }
        cover.setPrimary(null);
        icon.setImage(null);
        prevState = 3;
        nextState = 3;
        requestLayout();
    }

    public final Messenger getMessenger() {
        return getTheme();
    }

    public final Labeled getCurrentLabel() {
        if (currentItem == null || position < 0 || position >= currentItem.size()) {
            return null;
        }
        return currentItem.get(position);
    }

    /** Tells the enclosing group that the entry on show has changed. */
    public final void notifyLabelChanged() {
        fireFocus();
    }

    /**
     * Recomputes the state of toolbar button 0 or 2, or of both for any other index, and whether
     * the cover can be swiped.
     */
    public final void postEvent(int button) {
        if (button != 2) {
            controller.setState2(0, computeLeftState(true, false));
        }
        if (button != 0) {
            controller.setState2(2, computeRightState(true, false));
        }
        // Middle button: -1 with no entry on show, 3 while the player plays that entry, 0
        // otherwise.
        controller.setState2(1, getCurrentLabel() == null ? -1 : playerHasShown(2) ? 3 : 0);
        cover.swipeEnabled = canScroll();
    }

    public int computeLeftState(boolean update, boolean max) {
        // An entry before the current one gives 4 (3 with max); at the first entry it gives -1 (1
        // with max).
        byte state = (byte) (position > 0 ? (max ? 3 : 4) : (max ? 1 : -1));
        return InputToolbar.mergeState(state, prevState);
    }

    public int computeRightState(boolean update, boolean max) {
        // With no list, more is false and the right button takes its end-of-list state.
        boolean more = currentItem != null && position < currentItem.size() - 1;
        byte state = (byte) (more ? (max ? 3 : 4) : (max ? 1 : -1));
        return InputToolbar.mergeState(state, nextState);
    }

    /**
     * A list with one entry cannot be swiped.
     */
    public boolean canScroll() {
        return currentItem != null && currentItem.size() > 1;
    }

    /** Steps the player back when the list shown is the one it plays. */
    public void goPrevious(boolean advancing) {
        // Steps only when the list shown is the same object as the player's queue and the panel is
        // not locked; otherwise a swipe or button does nothing.
        if (currentItem != null && currentItem == transport.getQueue() && !isLocked()) {
            transport.skipPrevious(advancing);
        }
    }

    public void goNext(boolean advancing) {
        if (currentItem != null && currentItem == transport.getQueue() && !isLocked()) {
            transport.skipNext(advancing);
        }
    }

    /** Plays the list shown from the entry on show. */
    public void recordPosition() {
        transport.play(currentItem, position, false);
        transport.resumePlayback(true);
    }

    /** The player has the entry on show in the given state (2 playing, 3 paused). */
    private boolean playerHasShown(int state) {
        Labeled shown = getCurrentLabel();
        return shown != null && mediaPlayer.getMediaObject() == shown && mediaPlayer.getState() == state;
    }

    /** The middle button: pauses or resumes the entry on show when the player has it, else plays it. */
    private void playPause() {
        if (playerHasShown(2)) {
            mediaPlayer.pause();
        } else if (playerHasShown(3)) {
            mediaPlayer.resume();
        } else if (getCurrentLabel() != null) {
            recordPosition();
        }
    }

    /** Fire: what the middle button does, while the player is shown and the panel opens nothing. */
    public void activate() {
        // Play/pause applies only with the toolbar shown and no action set. After setPrimaryAction
        // the action is ACTION_GOTO, and that takes precedence.
        if (!controller.hidden && getAction() == null) {
            playPause();
        } else {
            super.activate();
        }
    }

    /** From the cover. */
    public final void onTap() {
        if (menu != null) {
            invokeHandler(menu);
        } else if (secondaryAction != null) {
            MenuItem item = new MenuItem();
            item.action = ACTION_GOTO;
            item.data = secondaryAction;
            dispatchCommand(ACTION_GOTO, getCommand(), item);
        }
    }

    /** From the cover: a swipe to the right goes back. */
    public final void onSwipe(boolean toRight) {
        if (toRight) {
            goPrevious(true);
        } else {
            goNext(true);
        }
    }

    public boolean matchesKey(String option, Actionable target) {
        // Compared with ==. Equal string literals are interned and match, but strings built at run
        // time do not.
        if (option == ACTION_PREVIOUS || option == ACTION_NEXT) {
            target.setEnabled(isEnabled());
            return true;
        }
        // Its own select (no action, see activate) plays and pauses while the toolbar is shown,
        // so the page leaves the panel enabled and the keys can focus it.
        if (option == null && target == this && !controller.hidden) {
            return true;
        }
        return super.matchesKey(option, target);
    }

    public boolean matchesValue(String option, Actionable target) {
        if (option == ACTION_PREVIOUS) {
            goPrevious(true);
            return true;
        }
        if (option == ACTION_NEXT) {
            goNext(true);
            return true;
        }
        if (option == ACTION_PLAY_PAUSE) {
            playPause();
            return true;
        }
        return super.matchesValue(option, target);
    }

    /** The commands of the panel; the menu builders read them through getLayoutInfo. */
    public ObjectVector getChildren() {
        // Calls the superclass directly, because getLayoutInfo here calls back into getChildren.
        return super.getLayoutInfo();
    }

    public final ObjectVector getLayoutInfo() {
        return getChildren();
    }

    /** The box of contextual items; it folds up again three seconds after it is opened. */
    public StackContainer createEvent() {
        StackContainer box = new StackContainer();
        box.delay = 3000L;
        return box;
    }

    /** The cover loads while the panel is up and stops loading when it is not. */
    public void onStateChanged(boolean visible, boolean delayed) {
        if (visible) {
            cover.markPending();
        } else {
            cover.clearPending();
        }
    }

    /** Events whose source this accepts are handled on the UI thread. */
    public boolean acceptsInput(int eventType, Object source) {
        // Only queue and player events are forwarded.
        return source == transport || source == mediaPlayer;
    }

    /**
     * While the panel is on the display (onShow here, onHide when it leaves), the media player's
     * starts and pauses reach the middle button.
     */
    public void onShow() {
        super.onShow();
        // Added on show and removed on hide, so a hidden panel gets no player events; postEvent
        // brings the buttons up to date for whatever changed in the meantime.
        mediaPlayer.addListener(this);
        postEvent(Integer.MAX_VALUE);
    }

    public void onHide() {
        super.onHide();
        mediaPlayer.removeListener(this);
    }

    /** Player events: the position may have moved, so the buttons follow. */
    public void handle(int eventType, Object data, Object source) {
        postEvent(Integer.MAX_VALUE);
    }

    public final void onEvent(final int type, Flag flag, final Object data, final Object source) {
        if (acceptsInput(type, source)) {
            // Player events may arrive off the UI thread, so handling is moved onto it.
            GameMidlet.getInstance().runOnUi(new Runnable() {
                public final void run() {
                    handle(type, data, source);
                }
            });
        }
    }

    public final int computePreferredWidth() {
        int width = 0;
        for (int i = 0; i < rows.length; i++) {
            width = Math.max(width, rows[i].constrainSize(Dimension.ZERO).width);
        }
        int top = topWidth(Integer.MAX_VALUE);
        // Compact places cover and text side by side, so the widths add; stacked, the wider one
        // counts.
        return compact ? top + width : Math.max(top, width);
    }

    public final int computePreferredHeight(int width) {
        // Compact measures the cover at its capped width; stacked, at the full width.
        int top = topHeight(compact ? topWidth(width) : width);
        // The text gets the width the cover leaves, never less than 0.
        int text = textHeight(compact ? Math.max(width - topWidth(width), 0) : width);
        int height = compact ? Math.max(top, text) : top + text;
        height += details.computeHeightForWidth(width);
        if (!controller.hidden) {
            height += controller.computeHeightForWidth(width);
        }
        return height;
    }

    /** The cover, or the cover text while the cover is off; compact, at most half the width. */
    private int topWidth(int width) {
        int top = (showCover ? (BaseWidget) cover : coverText).constrainSize(Dimension.ZERO).width;
        // For example, compact at width 240 with a 200-wide cover gives 120.
        return compact ? Math.min(top, width / 2) : Math.min(top, width);
    }

    /** The height for the width given to the cover. */
    private int topHeight(int width) {
        if (!showCover) {
            return coverText.constrainSize(new Dimension(width, 0)).height;
        }
        Dimension size = cover.constrainSize(Dimension.ZERO);
        // A wide cover is scaled down to the width.
        if (size.width > width && size.width > 0) {
            // Height is scaled with the width: a 300x200 cover at width 150 is 100 high. The width
            // test also avoids dividing by zero.
            return size.height * width / size.width;
        }
        return size.height;
    }

    private int textHeight(int width) {
        Dimension constraint = new Dimension(width, 0);
        int height = 0;
        for (int i = 0; i < rows.length; i++) {
            height += rowHeight(i, constraint);
        }
        if (!icon.hidden) {
            height += icon.constrainSize(Dimension.ZERO).height;
        }
        return height;
    }

    private int rowHeight(int index, Dimension constraint) {
        MarqueeText row = rows[index];
        // Empty rows take no space.
        return StringUtils.isNotEmpty(row.getString()) ? row.constrainSize(constraint).height : 0;
    }

    /** Cover (or cover text), the rows and the image, then the contextual items and the toolbar. */
    public final void setBounds2(Rect bounds) {
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int topWidth = compact ? topWidth(width) : width;
        int topHeight = topHeight(topWidth);
        (showCover ? (BaseWidget) cover : coverText).setBounds(x, y, topWidth, topHeight);
        if (compact) {
            x += topWidth;
            width -= topWidth;
        } else {
            y += topHeight;
        }

        Dimension constraint = new Dimension(width, 0);
        int height;
        for (int i = 0; i < rows.length; i++) {
            height = rowHeight(i, constraint);
            rows[i].setBounds(x, y, width, height);
            y += height;
        }
        if (!icon.hidden) {
            Dimension size = icon.constrainSize(Dimension.ZERO);
            // Centred in the text column.
            icon.setBounds(x + (width - size.width) / 2, y, size.width, size.height);
            y += size.height;
        }

        // In compact mode the text can end above the cover's bottom; the items below start under
        // whichever is lower.
        y = Math.max(y, bounds.y + topHeight);
        // The contextual items and toolbar span the full width, not only the text column.
        height = details.computeHeightForWidth(bounds.width);
        details.layoutToSize(bounds.width, height);
        details.setLocation(bounds.x, y);
        y += height;
        if (!controller.hidden) {
            height = controller.computeHeightForWidth(bounds.width);
            controller.layoutToSize(bounds.width, height);
            controller.setLocation(bounds.x, y);
        }
    }

    public void onStyleChanged(int style) {
        // Each part takes its own sub-style of the panel's style; rows use sub-styles 1 to 6 by
        // index.
        cover.setStyle(IdCodec.withSub(style, 38));
        coverText.setStyle(IdCodec.withSub(style, 38));
        for (int i = 0; i < rows.length; i++) {
            rows[i].setStyle(IdCodec.withSub(style, 1 + i));
        }
        icon.setStyle(IdCodec.withSub(style, 10));
        details.setStyle(IdCodec.withSub(style, 19));
        controller.setStyle(IdCodec.withSub(style, 30));
    }
}
