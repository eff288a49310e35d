/*
 * Shows a volume slider in a non-modal panel that does not take focus and closes itself after a
 * period with no input. Showing the window or handling any event replaces the pending TimedEntry
 * with a new 2000 ms one posted to GameMidlet; onFrame closes the window only when the firing
 * entry is the current one. The slider reports back through matchesKey and matchesValue, which for
 * the change action enable the component and push the slider value to the MediaPlayer cache.
 */
package unnamed;

public final class VolumeWindow extends ContextPanel implements FrameListener
{
    private VolumeSlider volumeBar;
    private TimedEntry hideTimer;

    public VolumeWindow()
    {
        super(256, 3000);
        this.volumeBar = new VolumeSlider();
        // The window itself receives the slider's action callbacks, answered in matchesKey and
        // matchesValue.
        this.volumeBar.setCommand((KeyValueMatcher) this);
        this.volumeBar.setAction("com.altarel.mobile.ui.volumeWindow.change");
        addChild(this.volumeBar);
    }

    public final Dimension constrainSize(Dimension sizeHint)
    {
        Rect mainArea = ScreenLayout.getInstance().getMainArea();
        Dimension ret = new Dimension(0, 0);

        Padding padding = getPadding();

        if ((sizeHint.width) == 0)
        {
            // A zero hint width means the main area width less 20, floored at 0; a 240-wide main
            // area gives 220.
            ret.width = Math.max(mainArea.width - 20, 0);
        }
        else
        {
            ret.width = sizeHint.width;
        }

        if ((sizeHint.height) == 0)
        {
            // The slider's height is computed for the main area width minus horizontal padding,
            // then vertical padding is added; for example, 240 wide with padding 10 wide and 8
            // high asks for the height at 230 and adds 8.
            int rightMargin = mainArea.width - padding.getWidth();
            int h = volumeBar.computeHeightForWidth(rightMargin);
            ret.height = h;
            ret.height += padding.getHeight();
        }
        else
        {
            ret.height = sizeHint.height;
        }

        return ret;
    }

    public final void layout()
    {
        Rect bounds = getContentBounds();

        // The slider fills the content bounds, placed at their origin.
        this.volumeBar.layoutInto(bounds.width, bounds.height, new Rect());
        this.volumeBar.setLocation(bounds.x, bounds.y);
    }

    public final boolean isModal()
    {
        return false;
    }

    public final boolean takesFocus()
    {
        return false;
    }

    public final void onStyleChanged(int style)
    {
        this.volumeBar.setStyle(IdCodec.withSub(style, 9));
    }

    public final void restartHideTimer()
    {
        // The old entry is invalidated before being replaced, so only the newest timer counts.
        if (this.hideTimer != null)
            this.hideTimer.invalidate();
        this.hideTimer = new TimedEntry(2000L, this);
        GameMidlet.getInstance().postEvent(this.hideTimer);
    }

    public final void handleEvent(Event event)
    {
        super.handleEvent(event);
        // Any event reaching the window, after normal handling, pushes the auto-hide back by a
        // full period.
        restartHideTimer();
    }

    public final void setVolumeLevel(float volume)
    {
        this.volumeBar.setValue(volume);
    }

    private void hideVolume()
    {
        close(true);
    }

    public final void onShow()
    {
        super.onShow();
        restartHideTimer();
    }

    public final void onHide()
    {
        super.onHide();

        // Any pending hide timer is cancelled while the window is hidden.
        if (this.hideTimer != null)
        {
            this.hideTimer.invalidate();
            // Clearing the field means a late firing of the old entry no longer matches in
            // onFrame.
            this.hideTimer = null;
        }
    }

    public final void onFrame(TimedEntry timer, long now)
    {
        // Identity check: only the entry created by the latest restart closes the window.
        if (timer == this.hideTimer)
            hideVolume();
    }

    public final boolean matchesKey(String action, Actionable component)
    {
        // The action is compared by reference, so it matches only the same String instance; the
        // identical literal passed to setAction is interned and therefore qualifies.
        if (action == "com.altarel.mobile.ui.volumeWindow.change")
        {
            component.setEnabled(true);

            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean matchesValue(String action, Actionable component)
    {
        if (action == "com.altarel.mobile.ui.volumeWindow.change")
        {
            MediaPlayer mc = (MediaPlayer) CacheManager.getOrCreateCache(6);
            // The float slider value is truncated toward zero, so 7.9 sets volume 7.
            mc.setVolume((int) this.volumeBar.getValue());
            return true;
        }
        else
        {
            return false;
        }
    }
}
