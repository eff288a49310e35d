/*
 * Reports device capabilities and platform settings. It gives an input method per orientation from
 * AppConfig, the NAI and network type from system properties, and screen orientation from the
 * current screen's size. It also decides whether a URL goes to the native player through
 * platformRequest or the content registry. The constructor loads the input settings and then
 * registers with AppConfig, so event 901 reloads them later. Several capability queries return
 * fixed values, and the orientation cached by onScreenChanged is used only when no screen is
 * current.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Device capability detection.
 */
public class DeviceProfile implements Toggle, EventListener {
    /**
     * Has no effect; no toggle state is stored.
     */
    public final void setChecked(boolean selected) {
    }

    /**
     * Only event type 901 is handled and source and sender are ignored; the data object is cast to
     * AppConfig, so a 901 event carrying anything else throws ClassCastException.
     */
    public final void onEvent(int eventType, Flag source, Object sender, Object dataObject) {
        // 901 carries the updated configuration
        if (eventType == 901) {
            onSettingsChanged((AppConfig) dataObject);
        }
    }

    /**
     * @param settings updated settings
     */
    public final void onSettingsChanged(AppConfig settings) {
        loadInputSettings(settings);
    }

    /**
     * Input method codes after defaults are applied: 1 for multitap, 2 for qwerty, 0 for any other
     * non-empty name.
     */
    private int portraitInputMode;
    private int landscapeInputMode;

    /**
     * Fields are filled before the listener is registered, so they hold values before any change
     * event can arrive.
     */
    public DeviceProfile() {
        AppConfig settings = AppConfig.getInstance();
        loadInputSettings(settings);
        settings.addListener(this);
    }

    /**
     * A missing portrait value defaults to 1, and a missing landscape value copies the portrait
     * result. Example: portrait "qwerty" with landscape unset gives 2 and 2; both unset gives 1
     * and 1.
     */
    private void loadInputSettings(AppConfig settings) {
        String portraitValue = settings.getString("mobile.ui.inputmethod.portrait");
        int defaultPortraitMode = parseInputMethod(portraitValue);
        if (defaultPortraitMode < 0) {
            defaultPortraitMode = 1;
        }
        String landscapeValue = settings.getString("mobile.ui.inputmethod.landscape");
        int defaultLandscapeMode = parseInputMethod(landscapeValue);
        if (defaultLandscapeMode < 0) {
            defaultLandscapeMode = defaultPortraitMode;
        }
        portraitInputMode = defaultPortraitMode;
        landscapeInputMode = defaultLandscapeMode;
    }

    /**
     * Returns -1 for a value StringUtils.isNotEmpty rejects, so callers can tell an unset key from
     * an unknown name, which maps to 0.
     */
    private static int parseInputMethod(String value) {
        if (StringUtils.isNotEmpty(value)) {
            if ("multitap".equals(value)) {
                return 1;
            } else if ("qwerty".equals(value)) {
                return 2;
            } else {
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * ScreenLayout's alternate mode selects the landscape setting; otherwise the portrait setting
     * is used.
     */
    public final int getInputMethod() {
        int inputMethod;
        if (ScreenLayout.getInstance().isAlternateMode()) {
            inputMethod = landscapeInputMode;
        } else {
            inputMethod = portraitInputMode;
        }
        return inputMethod;
    }

    public final int getDefaultInputMethod() {
        return 0;
    }

    /**
     * Property names tried in this order; the first non-empty value wins, else getNai returns
     * null.
     */
    private static final String[] userNaiKeys = {
            "NAI", "sprint.device.user.nai"
    };

    public String getNai() {
        for (int i = 0; i < userNaiKeys.length; i++) {
            String key = userNaiKeys[i];
            String property = System.getProperty(key);
            if (StringUtils.isNotEmpty(property)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Checks the per-type key "value.subKey" first, e.g. "platform.request.native.player.mp3" for
     * subKey "mp3". The base key is used only when subKey is empty or that key has no string
     * value. Both lookups default to false.
     */
    private static boolean hasSetting(AppConfig settings, String value, String subKey) {
        if (StringUtils.isNotEmpty(subKey)) {
            String key = new StringBuffer().append(value).append('.').append(subKey).toString();
            if (settings.getString(key) != null) {
                return settings.getBoolean(key, false);
            }
        }
        return settings.getBoolean(value, false);
    }

    public final boolean canOpenUrl(String value) {
        AppConfig settings = AppConfig.getInstance();
        // A null URL gives a null type, so only the base keys are consulted.
        String type = value == null ? null : UrlUtil.fileExtension(value);
        // True when either setting allows the URL's extension; unlike openUrl, the content
        // registry is not asked.
        if (hasSetting(settings, "platform.request.native.player", type) || hasSetting(settings, "content.handler.native.player", type)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries platformRequest first and the content registry second. Any Throwable from the platform
     * path is swallowed, and control falls through to the content handler check.
     */
    public final boolean openUrl(String value) {
        boolean handled;
        AppConfig settings = AppConfig.getInstance();
        String type = value == null ? null : UrlUtil.fileExtension(value);
        handled = hasSetting(settings, "platform.request.native.player", type);
        if (handled) {
            try {
                MIDlet midlet = GameMidlet.getInstance();
                // Under MIDP a true result means the request is served only after the MIDlet
                // exits; that case calls refreshAfterRequest, otherwise resumeRequest runs only
                // when the setting asks for it.
                boolean delayedRequest = midlet.platformRequest(value);
                if (delayedRequest) {
                    GameMidlet.getInstance().refreshAfterRequest();
                } else {
                    if (settings.getBoolean("platform.request.requires.resume", false)) {
                        midlet.resumeRequest();
                    }
                }
                return true;
            } catch (Throwable _x) {
            }
        }
        handled = hasSetting(settings, "content.handler.native.player", type);
        if (handled) {
            ContentRegistry registry = ContentRegistry.getInstance();
            // Returns whether the registry supports the URL; nothing else is done with it on this
            // path.
            if (registry.isSupported(value)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Fixed capability answers follow: no fullscreen, no auto-rotation, soft keys not visible,
     * touch enabled, no locales, density 0, and a null carrier.
     */
    public final boolean isFullscreenCapable() {
        return false;
    }

    public final boolean isAutoRotating() {
        return false;
    }

    public final boolean isSoftKeysVisible() {
        return false;
    }

    public final boolean isTouchEnabled() {
        return true;
    }

    public final String[] getSupportedLocales() {
        return new String[0];
    }

    /**
     * Last orientation measured by onScreenChanged: 1 for not wide, 2 for wide; starts at 1.
     */
    private int orientation = 1;

    public final int getOrientation() {
        Displayable currentScreen;
        Display display = Display.getDisplay(GameMidlet.getInstance());
        currentScreen = display.getCurrent();
        if (currentScreen == null) {
            return orientation;
        }
        int screenWidth = currentScreen.getWidth();
        int screenHeight = currentScreen.getHeight();
        // A screen counts as wide only when its width exceeds 110% of its height, using integer
        // division. Example: 240x320 gives threshold 352, so 1; 320x240 gives 264, so 2; 220x200
        // gives 220, which is not exceeded, so 1.
        int threshold = (110 * screenHeight) / 100;
        if (screenWidth > threshold) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Creates a new GameScreen for the handler and caches its orientation with the same 110% rule,
     * so getOrientation can answer while no screen is current.
     */
    public final ScreenCanvas onScreenChanged(KeyInputHandler handler) {
        ScreenCanvas screen = new GameScreen(handler);
        int width = screen.getWidth();
        int height = screen.getHeight();
        int aspectRatio = (110 * height) / 100;
        if (width > aspectRatio) {
            orientation = 2;
        } else {
            orientation = 1;
        }
        return screen;
    }

    public final int getScreenDensity() {
        return 0;
    }

    /**
     * Vendor property names tried after the configured one, in this order.
     */
    private static final String[] networkTypeKeys = {
            "com.nokia.network.access", "com.sonyericsson.net.rat", "com.lge.net.rat"
    };

    /**
     * The property named by connection.networktype.systemproperty is read first; returns null when
     * no property yields a non-empty value.
     */
    public final String getNetworkType() {
        AppConfig settings = AppConfig.getInstance();
        String key = settings.getString("connection.networktype.systemproperty");
        if (StringUtils.isNotEmpty(key)) {
            String configuredValue = System.getProperty(key);
            if (StringUtils.isNotEmpty(configuredValue)) {
                return configuredValue;
            }
        }
        for (int i = 0; i < networkTypeKeys.length; i++) {
            String property = System.getProperty(networkTypeKeys[i]);
            if (StringUtils.isNotEmpty(property)) {
                return property;
            }
        }
        return null;
    }

    public final String getCarrier() {
        return null;
    }
}
