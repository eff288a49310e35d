package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A (possibly-loading) graphic.
 */
public final class Bitmap {

    /**
     * This is opaque black. It is the fill behind a failed image until setFillColor changes it.
     */
    private static final int FALLBACK_COLOR = 0xff000000;

    // a 1x1 blank image, the initial default image and placeholder
    public static final Bitmap PLACEHOLDER = createBlank(1, 1);

    /**
     * This lock guards every ResourceCache access made from load, loadTrack, flushCache and
     * onLoaded.
     */
    private static Object LOCK = new Object();

    // the no-image
    private static Bitmap NONE = null;

    /**
     * Both placeholders start as the 1x1 blank image, so a failed image can be scaled before any
     * placeholder is set.
     */
    private static Bitmap lightPlaceholder = PLACEHOLDER;

    private static Bitmap darkPlaceholder = PLACEHOLDER;

    private static int fillColor = FALLBACK_COLOR;

    private static Bitmap defaultImage = PLACEHOLDER;

    private static Bitmap getDefaultImage() {
        return defaultImage;
    }

    /**
     * Specifies the image which may be painted temporarily while the source image is being loaded.
     *
     * @param image the new default image
     */
    public static void setDefaultImage(Bitmap image) {
        defaultImage = image;
    }

    /**
     * Returns one of the images from which the failed image is scaled.
     *
     * @param dark true for the dark placeholder
     * @return the placeholder
     */
    private static Bitmap getPlaceholder(boolean dark) {
        // Either placeholder may have been set to null. getFailedImage treats a null placeholder
        // as size 0x0.
        if (dark)
            return darkPlaceholder;
        else
            return lightPlaceholder;
    }

    /**
     * Sets one of the images from which the failed image is scaled.
     *
     * @param placeholder the shared placeholder
     * @param dark true to set the dark placeholder, false for the light one
     */
    public static void setPlaceholder(Bitmap placeholder, boolean dark) {
        if (dark)
            darkPlaceholder = placeholder;
        else
            lightPlaceholder = placeholder;
    }

    /**
     * Returns the 'none' image, used when a bundled image could not be loaded.
     *
     * @return the 'none' image
     */
    public static Bitmap getNone() {
        return NONE;
    }

    public static void setFillColor(int fillColor) {
        Bitmap.fillColor = fillColor;
    }


    // state constants
    private static final short LOADING = 0;

    private static final short PENDING = 1;

    private static final short LOADED = 2;

    private static final short FAILED = 3;


    // the pending load, null once finished
    private ImageTask loader;

    public BaseWidget listener;

    // image data (may be updated when complete)
    public Image image;

    // state
    public short kind;

    // actual size
    public short width;

    public short height;


    /**
     * Constructs a Bitmap in LOADING state for the given load.
     *
     * @param loader
     *            load parameters
     */
    private Bitmap(ImageTask loader) {
        // This links the task and the bitmap both ways, so the finished load can report back to
        // this instance.
        this.loader = loader;
        this.loader.listener = this;

        // update
        this.kind = LOADING;
        // Until the image arrives, the requested size is reported. A negative "no size" value such
        // as -1 becomes 0.
        width = (short) Math.max(loader.targetWidth, 0);
        height = (short) Math.max(loader.targetHeight, 0);
    }

    /**
     * A low-level constructor for a fully-loaded image.
     *
     * @param image the loaded image
     * @param targetWidth the width used when there is no image
     * @param targetHeight the height used when there is no image
     */
    private Bitmap(Image image, int targetWidth, int targetHeight) {
        // When the image is null, the target size is used instead. Factory methods pass -1, which
        // becomes 0.
        this.image = image;

        // loading over, update fields
        kind = LOADED;
        if (this.image != null) {
            width = (short) this.image.getWidth();
            height = (short) this.image.getHeight();
        } else {
            width = (short) Math.max(targetWidth, 0);
            height = (short) Math.max(targetHeight, 0);
        }
    }

    /**
     * A bitmap built this way starts FAILED. It paints the scaled failed placeholder and never
     * loads.
     */
    private Bitmap(int w, int h) {
        kind = FAILED;

        // loading over, update fields
        width = (short) Math.max(w, 0);
        height = (short) Math.max(h, 0);
    }

    public static void flushCache() {
        synchronized (LOCK) {
            ResourceCache.clear();
        }
    }

    public static Bitmap createEmpty(int w, int h) {
        return new Bitmap(w, h);
    }

    /**
     * Creates a new blank image of the given size.
     *
     * @param width the image width
     * @param height the image height
     * @return the loaded bitmap
     */
    private static Bitmap createBlank(int width, int height) {
        return new Bitmap(Image.createImage(width, height), -1, -1);
    }

    /**
     * Creates a new image from an array of ARGB color values, each representing a single pixel in row-major order from
     * the top-left corner to the bottom-right corner.
     */
    public static Bitmap fromRgb(int[] rgb, int width, int height, boolean processAlpha) {
        return new Bitmap(Image.createRGBImage(rgb, width, height, processAlpha), -1, -1);
    }

    /**
     * Creates a new image for the specified image from the buffer of data. This has immediately available width and
     * height. No load required.
     *
     * @param imageData data in a supported image format
     * @param imageOffset offset of the start of the image data in the array
     * @param imageLength length of the image data in the array
     * @return the loaded Bitmap
     */
    public static Bitmap fromBytes(byte[] imageData, int imageOffset, int imageLength) {
        return new Bitmap(Image.createImage(imageData, imageOffset, imageLength), -1, -1);
    }

    /**
     * Reads an image from a resource path.
     *
     * @param file the image path
     * @return the loaded Bitmap
     */
    public static Bitmap fromFile(String file) throws IOException {
        return new Bitmap(Image.createImage(file), -1, -1);
    }

    /**
     * Constructs a Bitmap given a URL, with no target size.
     *
     * @param url a source URL
     */
    public static Bitmap fromUrl(String url) {
        final int NO_SIZE = -1;
        return load(url, NO_SIZE, NO_SIZE, Bitmap.SCALE_MAX);
    }

    /**
     * Constructs a Bitmap for a URL given a desired size and scaling mode.
     *
     * @param src the source asset. this can be http:, https:, file:, res: bundled resources or theme:
     * @param targetWidth the proposed asset width
     * @param targetHeight the proposed asset height
     * @param scaleMode which scaling mode to use in loading this image
     */
    public static Bitmap load(String src, int targetWidth, int targetHeight, int scaleMode) {

        // first check themes and resources
        boolean res = src.startsWith("res:");
        boolean theme = src.startsWith("theme:");
        if (res || theme) {
            // The prefix length is fixed by whichever prefix matched. Only these two prefixes are
            // handled here.
            final int prefixLen = res ? "res:".length() : "theme:".length();

            // count the leading slashes, at most three, after the prefix
            int slashCount = 0;
            while (slashCount < 3 && src.startsWith("/", prefixLen + slashCount))
                slashCount++;
            String key = src.substring(prefixLen + slashCount);

            // The lookup, load and store all happen under one lock, so two callers cannot both
            // load the same resource.
            synchronized (LOCK) {
                // check the cache first
                Bitmap image = ResourceCache.get(key);
                if (image != null)
                    return image;

                try {
                    // A null result is returned as is and is not cached, so the next call tries
                    // the load again.
                    image = ThemeManager.getInstance().getImage(key);
                } catch (IOException e) {
                    // NONE is null unless set elsewhere, so a failed resource load returns null
                    // and is not cached.
                    image = NONE;
                } catch (OutOfMemoryError e) {
                    image = NONE;
                }

                if (image != null) {
                    ResourceCache.put(key, image, 1);
                }

                return image;
            }
        } else if (src.startsWith("http:") || src.startsWith("https:") || src.startsWith("file:")) {

            // check if in cache
            String key = buildKey(src, targetWidth, targetHeight, scaleMode);
            // Only the cache lookup is locked. Two callers that both miss will each create their
            // own loading bitmap.
            synchronized (LOCK) {
                Bitmap image;
                if ((image = ResourceCache.get(key)) != null)
                    return image;
            }

            // construct this instance and request a load
            ImageTask loader = ImageTask.forText(src);
            loader.targetWidth = targetWidth;
            loader.targetHeight = targetHeight;
            loader.setScaleMode(scaleMode);
            loader.label = key;
            // The returned bitmap starts LOADING. The load does not begin until startLoad or
            // setLoadPaused is called.
            return new Bitmap(loader);
        }

        // unknown image path!
        throw new IllegalArgumentException();
    }

    /**
     * Constructs an Image for a song media object (album art, etc.).
     *
     * @param track the song to request an image for
     * @param width the proposed width
     * @param height the proposed height
     * @param scaleMode which scaling mode to use
     */
    public static Bitmap loadTrack(MemberInfo track, int width, int height, int scaleMode) {

        // private or exported?
        boolean isPrivate = track.isPrivateOrExported();
        // A track that is neither private nor exported gets an empty FAILED bitmap, which paints
        // the failed image.
        if (!isPrivate) {
            return createEmpty(width, height);
        }

        // check for existence of an absolute path
        String filePath = track.getDescriptor();
        // An existing local file takes priority over a track load. It then goes through load,
        // which needs a known prefix.
        if (StringUtils.isNotEmpty(filePath) && FileUtil.exists2(filePath)) {
            return load(filePath, width, height, scaleMode);
        }

        // check if in cache
        String key = buildKey("track://" + track.id, width, height, scaleMode);
        synchronized (LOCK) {
            Bitmap image;
            if ((image = ResourceCache.get(key)) != null)
                return image;
        }

        // construct this instance and request a load
        ImageTask loader = ImageTask.forSource(track);
        loader.targetWidth = width;
        loader.targetHeight = height;
        loader.setScaleMode(scaleMode);
        loader.label = key;
        return new Bitmap(loader);
    }

    // scales the image to exactly the given size
    public static Bitmap resize(Bitmap imageData, int width, int height) {
        // Scaling always builds a new LOADED bitmap. It uses the source's image field, so the
        // source is expected to be loaded.
        return new Bitmap(ImageUtils.scaleImage(imageData.image, width, height), -1, -1);
    }

    public static Bitmap scaleTo(Bitmap image, int kind, int width, int height) {
        return scaleImage(image, kind, width, height);
    }

    private static String buildKey(String url, int width, int height, int scaleMode) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        buffer.append('.');
        buffer.append(width);
        buffer.append('.');
        buffer.append(height);
        buffer.append('.');
        buffer.append(scaleMode);
        return buffer.toString();
    }

    public static boolean isAnimated() {
        return false;
    }

    // access
    public final void paint(Graphics g, int x, int y) {
        switch (kind) {
            case LOADING:
            case PENDING:
                // While an image loads, the default image is drawn centered in the bitmap's
                // reported size.
                paintCentered(g, x, y, width, height);
                return;
            case LOADED:
                g.drawImage(image, x, y, 0);
                break;
            case FAILED:
                paintFailed(g, x, y, width, height);
                return;
        }
    }

    /**
     * Paints the content aligned within the rectangle given the specified flags, at its native size.
     */
    public final void paintAligned(Graphics g, int x, int y, int width, int height, int alignment) {
        paintInRect(g, x, y, width, height, alignment, SCALE_NONE);
    }

    /**
     * Paints an image into a rectangle based on alignment and scaling rules. This handles determining if the image is
     * larger than the rectangle and clipping.
     *
     * @param g display target
     * @param maxWidth the max width in the destination
     * @param maxHeight the max height in the destination
     */
    public final void paintInRect(Graphics g, int x, int y, int maxWidth, int maxHeight, int alignment, int scaleMode) {

        // set defaults for align to left, top
        Bitmap imageData = this;

        boolean clip = false;
        int clipX = 0, clipY = 0;
        int clipWidth = 0, clipHeight = 0;
        // The image's own size is used unless scaling, or the failed case, changes it below.
        int drawWidth = this.width, drawHeight = this.height;

        short kind = this.kind;
        int drawX = x, drawY = y;

        // the failed image always fits the rectangle; others are scaled by the mode
        if (scaleMode != Bitmap.SCALE_NONE || kind == FAILED) {
            if (kind == FAILED) {
                // A failed image is always fitted into the rectangle keeping its aspect ratio,
                // even when scaleMode is SCALE_NONE.
                Dimension dim = computeSize(new Dimension(maxWidth, maxHeight), drawWidth, drawHeight, Bitmap.SCALE_MAX);
                drawWidth = dim.width;
                drawHeight = dim.height;
            } else {
                // This may return this same bitmap when no resize is needed, or when the image is
                // not loaded yet.
                imageData = getScaled(maxWidth, maxHeight, scaleMode);
                drawWidth = imageData.width;
                drawHeight = imageData.height;
            }
        }

        // resolve x,y position
        // do vertical justification first
        if ((alignment & Graphics.TOP) != 0) {
            drawY = y;
        } else if ((alignment & Graphics.BOTTOM) != 0) {
            drawY = y + maxHeight - drawHeight;
        } else if ((alignment & Graphics.VCENTER) != 0) {
            // Example: a height of 100 and an image height of 60 give an offset of 20. An image
            // larger than the rectangle gives a negative offset, and the clip below handles it.
            drawY = y + ((maxHeight - drawHeight) >> 1);
        }

        // justify horizontal
        if ((alignment & Graphics.LEFT) != 0) {
            drawX = x;
        } else if ((alignment & Graphics.RIGHT) != 0) {
            drawX = x + maxWidth - drawWidth;
        } else if ((alignment & Graphics.HCENTER) != 0) {
            drawX = x + ((maxWidth - drawWidth) >> 1);
        }

        // do final paint
        if (drawWidth > maxWidth || drawHeight > maxHeight) {
            clip = true;
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            g.clipRect(x, y, maxWidth, maxHeight);
        }

        switch (kind) {
            case LOADING:
            case PENDING:
                paintCentered(g, drawX, drawY, drawWidth, drawHeight);
                break;

            case LOADED:
                g.drawImage(imageData.image, drawX, drawY, 0);
                break;

            case FAILED:
                paintFailed(g, drawX, drawY, drawWidth, drawHeight);
                break;
        }

        if (clip) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Paints a fixed sized region of the image into the destination as given by the source and dest coordinates.
     * this does the same thing as Graphics.drawRegion, except for unloaded and failed images, for which it paints the
     * loading/failed images into the destination area.
     */
    public final void paintRegion(Graphics g, int destX, int destY, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
        switch (kind) {
            case LOADING:
            case PENDING:
                paintCentered(g, destX, destY, sourceWidth, sourceHeight);
                return;

            case LOADED:
                // A region drawn from a loaded image is not scaled. The source rectangle must lie
                // within the image.
                g.drawRegion(image, sourceX, sourceY, sourceWidth, sourceHeight, 0, destX, destY, Graphics.TOP | Graphics.LEFT);
                break;

            case FAILED:
                paintFailed(g, destX, destY, sourceWidth, sourceHeight);
                return;
        }
    }

    // paints the default image centered in the rectangle, clipped when it is larger
    private static void paintCentered(Graphics g, int x, int y, int targetWidth, int targetHeight) {
        Bitmap placeholder;

        // If the default image was set to null, nothing is painted while a load is pending.
        if ((placeholder = getDefaultImage()) == null)
            return;

        int width = placeholder.width;
        int height = placeholder.height;
        // Integer division centers the image. An image larger than the target gets a negative
        // offset and is clipped below.
        int targetX = x + ((targetWidth - width) / 2);
        int targetY = y + ((targetHeight - height) / 2);

        // just paint if fits
        if (width <= targetWidth && height <= targetHeight) {
            placeholder.paint(g, targetX, targetY);
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, targetWidth, targetHeight);
        placeholder.paint(g, targetX, targetY);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static Bitmap getFailedImage(int width, int height) {
        // The cache key holds both sizes so that each failed-image size is scaled only once.
        String secondaryKey = "com.altarel.ui.failedimage" + Integer.toString(width) + Integer.toString(height);
        Bitmap secondaryImage = null;

        if ((secondaryImage = ResourceCache.get(secondaryKey)) != null)
            return secondaryImage;

        Bitmap dark = getPlaceholder(true);
        Bitmap light = getPlaceholder(false);

        int darkWidth = 0;
        int darkHeight = 0;
        if (dark != null) {
            darkWidth = dark.width;
            darkHeight = dark.height;
        }

        int lightWidth = 0;
        int lightHeight = 0;
        if (light != null) {
            lightWidth = light.width;
            lightHeight = light.height;
        }

        // use the placeholder closest in size
        Bitmap mainImage = null;
        // The placeholder picked is the one with the smallest sum of width and height differences.
        // A tie picks the light one.
        if ((Math.abs(width - darkWidth) + Math.abs(height - darkHeight)) < (Math.abs(width - lightWidth) + Math.abs(height - lightHeight)))
            mainImage = dark;
        else
            mainImage = light;

        if (mainImage != null) {
            // With SCALE_MAX the placeholder keeps its aspect ratio, so it may be smaller than the
            // target on one side.
            secondaryImage = scaleImage(mainImage, Bitmap.SCALE_MAX, width, height);
            ResourceCache.put(secondaryKey, secondaryImage, 0);
        }
        return secondaryImage;
    }

    private void paintFailed(Graphics g, int x, int y, int width, int height) {
        Bitmap secondaryImage = null;
        // Scaling can throw, for example on low memory. A failure just leaves the area unpainted.
        try {
            if ((secondaryImage = getFailedImage(width, height)) == null)
                return;
        } catch (Throwable e) {
            // nothing is painted if the failed image cannot be made
            return;
        }

        int secondaryWidth = secondaryImage.width;
        int secondaryHeight = secondaryImage.height;
        int secondaryX = x + ((width - secondaryWidth) / 2);
        // vertically center...
        int secondaryY = y + ((height - secondaryHeight) / 2);


        // The whole rectangle is filled before the centered placeholder is drawn, so any uncovered
        // margin shows the fill color.
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        secondaryImage.paint(g, secondaryX, secondaryY);
    }

    /**
     * Starts loading the image.
     */
    public final void startLoad() {
        // Passing true resumes the load, so starting is the same as unpausing.
        setLoadPaused(true);
    }

    /**
     * Pauses or resumes a load. After the image is ready it does nothing.
     *
     * @param activeFlag true to resume the load, false to pause it
     */
    public final void setLoadPaused(boolean activeFlag) {
        // Once the load has finished or failed, the loader is cleared and these calls do nothing.
        if (loader != null)
            loader.onActivate(activeFlag);
    }

    /**
     * Cancels any ongoing load.
     */
    public final void cancelLoad() {
        if (loader != null)
            loader.cancel();
    }

    // called on the UI thread once the image has loaded
    private void onLoaded(ImageTask loader, Image image) {
        // The image and state are set before the listener is told, so handleChange sees a LOADED
        // bitmap.
        this.image = image;
        width = (short) image.getWidth();
        height = (short) image.getHeight();

        // loading over, update fields
        this.loader = null;
        this.kind = LOADED;

        String label;
        // Only loads with a label are cached. The label is the key built in load or loadTrack.
        if (StringUtils.isNotEmpty(label = loader.label)) {
            synchronized (LOCK) {
                ResourceCache.put(label, this, 0);
            }
        }

        if (listener != null) {
            try {
                // Errors thrown by the listener are ignored, so the bitmap stays LOADED either
                // way.
                listener.handleChange(this);
            } catch (Exception e) {
            }
        }

    }

    private void onFailed(Exception e, boolean checkState) {
        // When checkState is false the loader is kept, so pause and cancel still reach the task.
        if (checkState)
            loader = null;

        kind = Bitmap.FAILED;

        if (listener != null) {
            try {
                listener.notifyChange(this);
            } catch (Exception f) {
            }
        }
    }

    /**
     * Schedules the completion of an image load on the UI thread.
     *
     * @param task the finished load
     * @param image the loaded image
     */
    public final void postLoaded(final ImageTask task, final Image image) {
        // Completion always runs on the UI thread, so the bitmap's fields only change there and
        // painting does not see a half-updated state.
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                invokeLoaded(Bitmap.this, task, image);
            }
        });
    }

    /**
     * Schedules the failure of an image load on the UI thread.
     */
    public final void postFailed(final Exception e, final boolean checkState) {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                invokeFailed(Bitmap.this, e, checkState);
            }
        });
    }

    /**
     * Scales to fit the target size while maintaining the aspect ratio.
     */
    private static final int SCALE_MAX = 0;

    /**
     * Scales to exactly the target width and height.
     * <p>
     * Aspect ratio is not maintained.
     */
    private static final int SCALE_EXTEND = 1;

    /**
     * Keeps the image at its native size.
     */
    private static final int SCALE_NONE = 2;

    /**
     * Resolves the size of an image within the given bounds for a scale mode.
     *
     * @param bounds the target bounds
     * @param width the image width
     * @param height the image height
     * @param scaleMode the scale mode
     * @return the resulting dimensions
     */
    public static Dimension computeSize(Dimension bounds, int width, int height, int scaleMode) {
        Dimension size = new Dimension();
        switch (scaleMode) {
            // maintain aspect ratio!
            case SCALE_MAX: {
                // find limiting factor
                int boundsWidth = bounds.width;
                int boundsHeight = bounds.height;
                float imageScale = 0;
                // A zero or negative source size leaves the scale at 0, which gives a 0x0 result.
                if (width > 0 && height > 0)
                    imageScale = Math.min((float) boundsWidth / width, (float) boundsHeight / height);
                size.width = (int) (width * imageScale);
                size.height = (int) (height * imageScale);
                break;
            }

            case SCALE_NONE:
                size.width = width;
                size.height = height;
                break;

            default:
                // exactly the bounds
                size.width = bounds.width;
                size.height = bounds.height;
                break;
        }

        return size;
    }

    public final Bitmap getScaled(int maxWidth, int maxHeight, int scaleMode) {
        // An image that is not loaded comes back unchanged, because it has no pixels to scale.
        return kind == LOADED ? scaleImage(this, scaleMode, maxWidth, maxHeight) : this;
    }

    private static Bitmap scaleImage(Bitmap imageData, int scaleMode, int width, int height) {
        Bitmap newImage = imageData;
        short sourceWidth = imageData.width;
        short sourceHeight = newImage.height;

        switch (scaleMode) {
            // maintain aspect ratio!
            case SCALE_MAX:
                // find limiting factor
                float imageScale = 0;
                // A zero source size makes the scale 0. That results in a resize to 0x0.
                if (sourceWidth > 0 && sourceHeight > 0)
                    imageScale = Math.min((float) width / (float) sourceWidth, (float) height / (float) sourceHeight);
                int scaledWidth = (int) (sourceWidth * imageScale);
                int scaledHeight = (int) (sourceHeight * imageScale);

                // The image is only resized when the size actually changes. Otherwise the same
                // bitmap is returned.
                if (scaledWidth != sourceWidth || scaledHeight != sourceHeight)
                    newImage = resize(newImage, scaledWidth, scaledHeight);
                break;

            case SCALE_EXTEND:
                // exactly the target width & height
                if (width != sourceWidth || height != sourceHeight)
                    newImage = Bitmap.resize(newImage, width, height);
                break;
        }

        return newImage;
    }

    /**
     * Hook to avoid synthetic accessor for the runnable.
     */
    public static void invokeLoaded(Bitmap image, ImageTask loader, Image originalImage) {
        image.onLoaded(loader, originalImage);
    }

    public static void invokeFailed(Bitmap image, Exception e, boolean checkState) {
        image.onFailed(e, checkState);
    }
}
