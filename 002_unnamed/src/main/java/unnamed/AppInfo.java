/*
 * Holds application-wide details in static fields. initialize fills the version and user agent
 * from the MIDlet's descriptor and the platform name from AppConfig. Session token, locale and
 * brand name are kept through plain setters and getters.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class AppInfo {
    private static String platformName;

    private static String userAgent;

    /**
     * This default holds only until initialize replaces it with the MIDlet-Version property, which
     * is null when the descriptor lacks it.
     */
    private static String version = "0.3";

    private static String sessionToken;

    private static String brandName;

    private static String locale;

    private AppInfo() {    }

    static {
        Hashtable handlers = new Hashtable();
    }

    public static void initialize(MIDlet midlet) {
        version = midlet.getAppProperty("MIDlet-Version");
        String property;
        // An empty or missing WAP-User-Agent property is stored as null.
        userAgent = StringUtils.isNotEmpty(property = midlet.getAppProperty("WAP-User-Agent")) ? property : null;
        platformName = AppConfig.getPlatformName();
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setSessionToken(String s) {
        sessionToken = s;
    }

    public static String getVersion() {
        return version;
    }

    public static String getPlatformName() {
        return platformName;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static String bracket(String s) {
        // Wraps the text in square brackets, so "abc" gives "[abc]".
        return (new StringBuffer()).append("[").append(s).append("]").toString();
    }

    public static String getLocale() {
        return locale;
    }

    public static void setLocale(String s) {
        locale = s;
    }

    public static String getBrandName() {
        return brandName;
    }

    public static void setBrandName(String s) {
        brandName = s;
    }
}
