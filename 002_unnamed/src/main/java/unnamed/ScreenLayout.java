/*
 * Holds the screen size and splits it into a main area and a side strip, with the strip's
 * thickness taken from the soft-key frame. One shared instance is kept through setInstance and
 * getInstance. The constructor reads the orientation from the device profile cache. layoutArea
 * then rewrites both areas in place for one of four placements, and each getter returns a new Rect
 * built from the current area.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class ScreenLayout
{
    private int width, height;

    /**
     * A snapshot of width and height taken each time setMode runs.
     */
    public int savedWidth, savedHeight;

    private Rect mainArea, sideArea;

    public byte mode;

    private static ScreenLayout instance;

    public ScreenLayout(ScreenCanvas screen, Display display)
    {
        // setSize must run before setMode so that the saved size records the real screen size, and
        // before mainArea is built from width and height.
        setSize(screen.getWidth(), screen.getHeight());
        
        DeviceProfile deviceProfile = ((DeviceProfile)CacheManager.getOrCreateCache(10));
        setMode(deviceProfile.getOrientation());
        
        mainArea = new Rect(0, 0, width, height);
        sideArea = new Rect();
    }

    public static void setInstance(ScreenLayout instance)
    {
        ScreenLayout.instance = instance;
    }

    public static ScreenLayout getInstance()
    {
        return instance;
    }

    public final Rect getScreenBounds()
    {
        return new Rect(0, 0, width, height);
    }

    public final Rect getMainArea()
    {
        return new Rect(mainArea);
    }

    public final Rect getSideArea()
    {
        return new Rect(sideArea);
    }

    public final boolean isAlternateMode()
    {
        // Only mode 2, the strip along the bottom, counts as the alternate mode.
        if (mode == 2) return true; return false;
    }

    public final void setSize(int w, int h)
    {
        width = w;
        height = h;
    }

    public final void setMode(int layoutMode)
    {
        mode = (byte)layoutMode;
        savedWidth = width;
        savedHeight = height;
    }

    public final void layoutArea(int layoutMode, boolean visible)
    {
        if(visible)
        {
            ToggleableFrame softKeys = GameMidlet.getInstance().getSoftKeys();
            // The strip's thickness depends on the placement: a horizontal strip in modes 0 and 2,
            // a vertical strip in modes 1 and 3.
            int size = softKeys.computeSize(layoutMode);

            switch(layoutMode)
            {
                // Mode 0 puts the strip on top. The main area's y offset is clamped to the height,
                // and its height is clamped at zero, so a strip thicker than the screen leaves a
                // main area of zero height.
                case 0:
                    mainArea.x = 0;
                    mainArea.y = Math.min(size, height);
                    mainArea.width = width;
                    mainArea.height = Math.max(height - size, 0);

                    sideArea.x = 0;
                    sideArea.y = 0;
                    sideArea.width = width;
                    sideArea.height = size;
                    break;
                // Mode 1 puts the strip on the left, using the same clamping on the width.
                case 1:
                    mainArea.x = Math.min(size, width);
                    mainArea.y = 0;
                    mainArea.width = Math.max(width - size, 0);
                    mainArea.height = height;

                    sideArea.x = 0;
                    sideArea.y = 0;
                    sideArea.width = size;
                    sideArea.height = height;
                    break;
                // Mode 2 puts the strip at the bottom. For example, a 240 by 320 screen with a
                // size of 40 gives a main area of 0,0,240,280 and a strip at y 280 that is 40
                // high.
                case 2:
                    mainArea.x = 0;
                    mainArea.y = 0;
                    mainArea.width = width;
                    mainArea.height = Math.max(height - size, 0);

                    sideArea.x = 0;
                    sideArea.y = mainArea.height;
                    sideArea.width = width;
                    sideArea.height = size;
                    break;
                // Mode 3 puts the strip on the right, starting where the clamped main width ends.
                case 3:
                    mainArea.x = 0;
                    mainArea.y = 0;
                    mainArea.width = Math.max(width - size, 0);
                    mainArea.height = height;

                    sideArea.x = mainArea.width;
                    sideArea.y = 0;
                    sideArea.width = size;
                    sideArea.height = height;
                    break;
                // Any other mode leaves both areas as they were.
                default:
                    break;
            }
        }
        else
        {
            // When the strip is not visible, the main area covers the whole screen and the side
            // area is empty.
            mainArea.x = 0;
            mainArea.y = 0;
            mainArea.width = width;
            mainArea.height = height;
            sideArea.x = 0;
            sideArea.y = 0;
            sideArea.width = 0;
            sideArea.height = 0;
        }
    }
}
