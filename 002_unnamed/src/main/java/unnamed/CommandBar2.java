package unnamed;

public abstract class CommandBar2
{
    private DeviceProfile pool;
    public TextInputField editor;
    public int inputMode;

    public CommandBar2()
    {
        // The pool is fetched once at construction, so getPoolSize always reads from this same
        // profile object.
        pool = (DeviceProfile) CacheManager.getOrCreateCache(10);
        // Mode 1 is the starting mode until setInputMode clamps in another value.
        inputMode = 1;
    }

    /**
     * Specify the desired input mode, clamped to the range 0..3.
     *
     * @param inputMode the requested input mode
     */
    public final void setInputMode(int inputMode)
    {
        // Out-of-range requests are clamped rather than rejected, so -5 becomes 0 and 9 becomes 3.
        inputMode = Math.max(Math.min(inputMode, 3), 0);
        this.inputMode = inputMode;
    }

    /**
     * Query whether the command bar is active.
     *
     * @return true if active, otherwise false.
     */
    public abstract boolean isActive();

    /**
     * No input-mode indicator icons are provided by default.
     *
     * @return null
     */
    public static LayoutGrid createDefault()
    {
        return null;
    }

    public void onShow()
    {}

    public void onEvent(final Event event)
    {}

    public void onHide()
    {}

    /**
     * Check whether the command bar is focusable.
     *
     * @return true if the command bar is focusable
     */
    public abstract boolean isFocusable();

    public final int getPoolSize()
    {
        return pool.getInputMethod();
    }

    public final boolean hasLargeMode()
    {
        // Large mode means a pool size of 4 or more, so 3 is false and 4 is true.
        return getPoolSize() >= 4;
    }

    public final void showCommand(Event event)
    {
        editor.performAction(6, event);
    }

    public final void handleSelect(Event event)
    {
        // With key 8 enabled, select always sends action 6; otherwise the result depends on the
        // editor text and the press state.
        if (Event.isKeyEnabled(8))
        {
            editor.performAction(6, event);
        }
        else
        {
            // A non-empty editor or a pressed event sends action 4; only an empty editor with an
            // unpressed event sends action 6.
            int state = ((editor.getText().length() > 0) ? 1 : 0);
            boolean pressed = event.pressed;

            if (state != 0 || pressed)
                editor.performAction(4, null);
            else
                editor.performAction(6, event);
        }
    }

    public final void sendBackKey()
    {
        editor.performAction(5, null);
    }

    public final void sendUpKey()
    {
        editor.performAction(2, null);
    }

    public final void sendDownKey()
    {
        editor.performAction(3, null);
    }

    public final void sendFire()
    {
        // Action 1 is sent when either key 8 or key -10004 is enabled; otherwise fire falls back
        // to action 4, the same action sendCancel sends.
        if (Event.isKeyEnabled(8) || Event.isKeyEnabled(-10004))
            editor.performAction(1, null);
        else
            editor.performAction(4, null);
    }

    public final void sendNone()
    {
        editor.performAction(0, null);
    }

    public final void sendCancel()
    {
        editor.performAction(4, null);
    }

    public final void sendMenu()
    {
        editor.performAction(7, null);
    }
}
