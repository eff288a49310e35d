/*
 * Holds the target size and scale mode for one image load, then hands the finished image, scaled,
 * to a Bitmap listener or reports a failure to it. The factories return an ImageLoader for a label
 * and an ImageLoadTask for a MemberInfo.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ImageTask {
    
    public static ImageTask forText(String label) {
        return new ImageLoader(label);
    }
    
    public static ImageTask forSource(MemberInfo info) {
        return new ImageLoadTask(info);
    }
    
    public abstract void onActivate(boolean start);
    
    public Bitmap listener;
    
    public int targetWidth = -1;
    
    public int targetHeight = -1;
    
    /**
     * 0 fits inside the target keeping proportions, 1 uses the target size exactly, and 2, the
     * default, keeps the source size.
     */
    private byte scaleMode = 2;
    
    public String label;
    
    public void cancel() {
    }
    
    public final void setScaleMode(int scaleType) {
        switch (scaleType) {
            case 0:
            case 1:
            case 2:
                scaleMode = (byte) scaleType;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * Does nothing without a listener. A scaling failure is reported as an IOException with retry
     * set, and exceptions thrown by the listener are swallowed.
     */
    public final void deliver(Image image) {
        if (listener == null) {
            return;
        }
        Image scaledImage;
        try {
            scaledImage = scaleImage(image, targetWidth, targetHeight);
        } catch (Throwable e) {
            notifyError(new IOException(e.toString()), true);
            return;
        }
        try {
            listener.postLoaded(this, scaledImage);
        } catch (Throwable ignored) {
        }
    }
    
    public final void notifyError(Exception e, boolean retry) {
        if (listener == null) {
            return;
        }
        try {
            listener.postFailed(e, retry);
        } catch (Throwable ignored) {
        }
    }
    
    /**
     * A target of zero or less falls back to that source dimension. In mode 0, a 200x100 source
     * with target 50x50 gives factors 0.25 and 0.5, takes 0.25 and yields 50x25. A new image is
     * made only when the size changes.
     */
    public final Image scaleImage(Image src, int targetW, int targetH) {
        Image result = src;
        int srcW = src.getWidth();
        int srcH = result.getHeight();
        int destW = targetW;
        int destH = targetH;
        if (destW <= 0) {
            destW = srcW;
        }
        if (destH <= 0) {
            destH = srcH;
        }
        switch (scaleMode) {
            case 0:
                float scale = 0.0f;
                if (srcW > 0 && srcH > 0) {
                    float scaleX = (float) destW / (float) srcW;
                    float scaleY = (float) destH / (float) srcH;
                    scale = Math.min(scaleX, scaleY);
                }
                destW = (int) ((float) srcW * scale);
                destH = (int) ((float) srcH * scale);
                break;
            case 1:
                break;
            default:
                destW = srcW;
                destH = srcH;
                break;
        }
        if (destW != srcW || destH != srcH) {
            result = ImageUtils.scaleImage(src, destW, destH);
        }
        return result;
    }
}
