/*
 * Builds and serves the application's string-keyed settings: a table of defaults chosen from the
 * device's platform string and the application's properties, with values from a persistent
 * preference store laid over it. initialize() must run before getInstance() returns anything but
 * null. The constructor builds the defaults, which also records the device name in a static field
 * that getBoolean later reads, and only then loads stored values. Reads check the store first and
 * fall back to the defaults, and the typed getters return the caller's fallback for anything they
 * cannot parse. Writes go only to the store and are written to storage only by save().
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public final class AppConfig {

    /**
     * The single shared instance; it stays null until initialize() runs, so getInstance() called
     * earlier returns null.
     */
    private static AppConfig instance;

    // Device name (first '/'-separated part of the platform string), set while building defaults
    private static String platformName;

    /**
     * Built once in the constructor and not written again by the methods of this class; getString
     * reads it only when the store has no value for a key.
     */
    private final Hashtable defaults;

    /**
     * The overriding layer: values loaded at construction plus anything written through the put
     * methods, all checked before the defaults.
     */
    private final PreferenceStore store;

    /**
     * Receivers for dispatchEvent; each instance has its own list.
     */
    private final ListenerList listeners;

    static {
        // platformName is filled in only when createDefaults runs inside the constructor, so until
        // an instance exists the device check in getBoolean never matches.
        AppConfig.instance = null;
        AppConfig.platformName = null;
    }

    private AppConfig() {
        // The listener list is created first, then the defaults, then the store. createDefaults
        // also sets platformName as a side effect, which getBoolean relies on.
        this.listeners = new ListenerList();
        this.defaults = createDefaults();
        this.store = new PreferenceStore("applicationconfiguration");
        // A load failure is swallowed, so construction always finishes and later reads fall back
        // to the defaults for any key the store does not return.
        try {
            this.store.load();
        }
        catch (RecordStoreException r) {
        }
    }

    /**
     * Base address for every server.* default; the store-mode paths are appended to it directly.
     */
    private static String getServerPrefix() {
        final String serverPrefix = "http://music-mobile.example/";
        return serverPrefix;
    }

    /**
     * Stored as the text "true" or "false", which getBoolean parses back case-insensitively.
     */
    public final boolean putBoolean(final String key, final boolean value) {
        return this.putString(key, String.valueOf(value));
    }

    /**
     * Stored as decimal text, which getInt trims and parses back.
     */
    public final boolean putInt(final String key, final int value) {
        return this.putString(key, Integer.toString(value));
    }

    /**
     * A null value deletes the key instead, so a later getString again returns the default, or
     * null if there is none. The result is whatever the store reports for the put or the remove.
     */
    public final boolean putString(final String key, final String value) {
        if (value == null) {
            return this.remove(key);
        }
        return this.store.put(key, value);
    }

    /**
     * Affects only the stored layer; a default for the same key stays visible through getString.
     */
    public final boolean remove(final String key) {
        return this.store.remove(key);
    }

    /**
     * Writes the stored layer out. Errors are dropped, so the caller gets no signal whether the
     * write succeeded.
     */
    public final void save() {
        try {
            this.store.save();
        }
        catch (RecordStoreException r) {
        }
    }

    /**
     * Lookup order is stored value, then default, then null. Example: after putString("menu.text",
     * "2") this returns "2"; after remove("menu.text") it returns the device default written by
     * createDefaults.
     */
    public final String getString(final String key) {
        String value = this.store.get(key);
        if (value == null) {
            value = (String) this.defaults.get(key);
        }
        return value;
    }

    /**
     * Parsing ignores case: "TRUE" gives true and "False" gives false. Anything else, including
     * null, "1" or "yes", gives defaultValue.
     */
    public final boolean getBoolean(final String key, final boolean defaultValue) {
        final String value = this.getString(key);
        // Ringtones are always disabled on this device, whatever is stored
        if (key.equalsIgnoreCase("enable.ringtones") && AppConfig.platformName != null && AppConfig.platformName.startsWith("LGELN272")) {
            return false;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Surrounding spaces are removed before parsing, so " 300 " gives 300. "3.5" or "abc" throws
     * NumberFormatException and yields defaultValue, and so does a key with no stored or default
     * value.
     */
    public final int getInt(final String key, final int defaultValue) {
        final String value = this.getString(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException n) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static AppConfig getInstance() {
        // Returns null until initialize() has run.
        return AppConfig.instance;
    }

    public static void initialize() {
        // Each call builds a fresh instance that re-reads the platform, the application properties
        // and the store. Listeners added to an earlier instance are not copied to the new one.
        AppConfig.instance = new AppConfig();
    }

    // Maps the Nokia platform description to a code: 60xx for S60, 40xx for S40, 0 if unknown
    private static int platformCode(final String platform) {
        // null is what putDeviceDefaults passes when the platform string has fewer than three
        // '/'-separated parts.
        if (platform == null) {
            return 0;
        }
        // Each test is a substring search, so the order of fields inside the string does not
        // matter. The S60 family is checked first, and a known family with an unlisted version
        // falls through to 0. Example: "sw_platform=S60;sw_platform_version=3.2" gives 6032.
        if (platform.indexOf("sw_platform=S60") >= 0) {
            if (platform.indexOf("sw_platform_version=3.0") >= 0) {
                return 6030;
            }
            if (platform.indexOf("sw_platform_version=3.1") >= 0) {
                return 6031;
            }
            if (platform.indexOf("sw_platform_version=3.2") >= 0) {
                return 6032;
            }
            if (platform.indexOf("sw_platform_version=5.0") >= 0) {
                return 6050;
            }
        }
        else if (platform.indexOf("sw_platform=S40") >= 0) {
            // Same scheme as the S60 branch: "sw_platform=S40" together with
            // "sw_platform_version=5.1" gives 4051.
            if (platform.indexOf("sw_platform_version=5.0") >= 0) {
                return 4050;
            }
            if (platform.indexOf("sw_platform_version=5.1") >= 0) {
                return 4051;
            }
            if (platform.indexOf("sw_platform_version=6.0") >= 0) {
                return 4060;
            }
        }
        return 0;
    }

    /**
     * Maps a device name to the same codes platformCode produces, so putPlatformDefaults can treat
     * both sources alike. Rows and model names are scanned in table order, the first prefix match
     * wins, and 0 means no match.
     */
    private static int nokiaModelCode(final String platform) {
        // Each row holds a boxed code, a maker prefix and that code's model names; the lookup
        // compares maker followed by model against the start of the device name.
        final Object[][] models = {{new Integer(4050), "Nokia", new String[]{"1680", "2600", "2630", "2660", "2760", "3610", "6263", "6267", "6555", "7070", "7500"}}, {new Integer(4051), "Nokia", new String[]{"2320", "2323", "2330", "2680", "2700", "2720", "2730", "3120", "3208", "3555", "3600", "5000", "5130", "5220", "5310", "5610", "6208", "6212", "6216", "6300", "6301", "6500", "6600", "7100", "7210", "7310", "7610", "7900", "8800"}}, {new Integer(4060), "Nokia", new String[]{"3710", "3720", "6260", "6303", "6700", "7020", "7510", "X3"}}, {new Integer(6030), "Nokia", new String[]{"3250", "5500", "E50", "E60", "E61", "E62", "E65", "E70", "N71", "N73", "N75", "N77", "N80", "N91", "N92", "N93"}}, {new Integer(6031), "Nokia", new String[]{"5700", "6110", "6120", "6121", "6124", "6290", "E51", "E63", "E66", "E71", "E90", "N76", "N81", "N82", "N95"}}, {new Integer(6032), "Nokia", new String[]{"5320", "5630", "5730", "6210", "6220", "6650", "6710", "6720", "6730", "6760", "6790", "E52", "E55", "E72", "E75", "N78", "N79", "N85", "N86", "N96"}}, {new Integer(6050), "Nokia", new String[]{"5230", "5530", "5800", "N97", "X6"}}};
        for (int j = 0; j < models.length; ++j) {
            final String manufacturer = (String) models[j][1];
            final String[] modelList = (String[] ) models[j][2];
            for (int i = 0; i < modelList.length; ++i) {
                // This is a prefix test, so a name that continues past a listed model, for example
                // with a variant letter, still matches that row. Example: a name that begins with
                // the row-four maker followed by "E61" returns 6030.
                if (platform.startsWith(new StringBuffer().append(manufacturer).append(modelList[i]).toString())) {
                    return (int) models[j][0];
                }
            }
        }
        return 0;
    }

    /**
     * Code 0 means neither the platform field nor the model table identified the device; the
     * presence of the com.nokia.memoryramfree system property then selects the S60 set. Codes of
     * 6030 and above select the S60 set, and the other nonzero codes (the 40xx values) select the
     * legacy set.
     */
    private static void putPlatformDefaults(final Hashtable table, final int platformCode, final String deviceModel) {
        if (platformCode == 0) {
            if (System.getProperty("com.nokia.memoryramfree") != null) {
                putS60Defaults(table, platformCode, deviceModel);
            }
            else {
                putLegacyDefaults(table);
            }
        }
        else if (platformCode >= 6030) {
            putS60Defaults(table, platformCode, deviceModel);
        }
        else {
            putLegacyDefaults(table);
        }
    }

    /**
     * Writes over what createDefaults put earlier. Common values go in first, then
     * version-specific ones, then model-specific ones, so a later put wins for the same key.
     * deviceModel must not be null because startsWith is called on it.
     */
    private static void putS60Defaults(final Hashtable table, final int platformCode, final String deviceModel) {
        table.put("char.map.lower.*", "+*");
        table.put("char.map.upper.*", "+*");
        table.put("qwerty.shiftcase.code", Integer.toString(35));
        table.put("menu.position", String.valueOf(0));
        table.put("menu.text", String.valueOf(3));
        table.put("inputstream.needs.reset", "true");
        table.put("outputstream.mode", String.valueOf(1));
        table.put("drm.delete", "false");
        table.put("filename.charset", "unicode");
        table.put("max.filename.length", "100");
        table.put("player.chunker.preparation.mode", String.valueOf(300));
        table.put("player.setmediatime2", Integer.toString(300));
        table.put("mobile.ui.copyonscroll", "false");
        table.put("db.rms.only", "true");
        // Only the 3.0 and 3.1 codes turn native file skipping off; other S60 codes keep the base
        // value "true".
        if (platformCode == 6030 || platformCode == 6031) {
            table.put("use.native.file.skip", "false");
        }
        if (platformCode == 6031 || platformCode == 6032) {
            table.put("player.resume.workaround.s60.3.1", "true");
        }
        if (platformCode == 6031) {
            table.put("player.max.filename.length", "93");
        }
        if (platformCode == 6050) {
            table.put("mobile.ui.inputmethod.portrait", "native");
            table.put("mobile.ui.inputmethod.landscape", "native");
        }
        // The model tests come after the version tests so they override them. Example: with code
        // 6050 and a name matching the N97 test, landscape is set to "native" and then replaced by
        // "qwerty".
        if (deviceModel.startsWith("NokiaE61")) {
            table.put("mobile.ui.inputmethod.portrait", "qwerty");
            table.put("mobile.ui.inputmethod.landscape", "qwerty");
            table.put("qwerty.shiftcase.code", "0");
        }
        if (deviceModel.startsWith("Nokia6760")) {
            table.put("mobile.ui.menu.collapsedInLandscape", "true");
        }
        if (deviceModel.startsWith("NokiaN97")) {
            table.put("mobile.ui.inputmethod.portrait", "native");
            table.put("mobile.ui.inputmethod.landscape", "qwerty");
        }
        // 2097152 is 2 × 1024 × 1024, four times the 524288 used by the legacy set.
        table.put("mobile.ui.imagecache.maxsize", "2097152");
    }

    /**
     * Besides the shared key mappings, this set replaces base values: max.ram.entries goes from
     * "50" to "5", min.ram.memory from "100000" to "800000", and cache.history.cache from "5" to
     * "1".
     */
    private static void putLegacyDefaults(final Hashtable table) {
        table.put("char.map.lower.*", "+*");
        table.put("char.map.upper.*", "+*");
        table.put("qwerty.shiftcase.code", Integer.toString(35));
        table.put("menu.position", String.valueOf(0));
        table.put("menu.text", String.valueOf(3));
        table.put("use.native.file.skip", "true");
        table.put("inputstream.needs.reset", "false");
        table.put("outputstream.mode", String.valueOf(0));
        table.put("drm.delete", "false");
        table.put("filename.charset", "unicode");
        table.put("player.setmediatime2", Integer.toString(300));
        table.put("cache.history.cache", "1");
        table.put("mobile.ui.imagecache.maxsize", "524288");
        table.put("max.ram.entries", "5");
        table.put("min.ram.memory", "800000");
    }

    /**
     * Receives the whole platform string, so the W910 test matches anywhere in it, not only in the
     * device name.
     */
    private static void putSonyDefaults(final Hashtable defaults, final String platform) {
        final String sonyJavaPlatform = System.getProperty("com.sonyericsson.java.platform");
        // A missing property counts as false, which selects menu.text "2" and menu.position "1".
        final boolean isOpenPlatform = sonyJavaPlatform != null && sonyJavaPlatform.startsWith("JP-8");
        defaults.put("char.map.lower.0", "+0");
        defaults.put("char.map.upper.0", "+0");
        defaults.put("char.map.lower.#", " #");
        defaults.put("char.map.upper.#", " #");
        defaults.put("qwerty.shiftcase.code", Integer.toString(42));
        defaults.put("connection.keep.alive", "true");
        defaults.put("back.soft.key", "-11");
        defaults.put("drm.support.dcf", "true");
        defaults.put("player.type.prelisten", Integer.toString(8));
        defaults.put("player.type.localradea", Integer.toString(8));
        defaults.put("player.type.remoteradea", Integer.toString(8));
        defaults.put("player.chunker.preparation.mode", String.valueOf(300));
        defaults.put("player.setmediatime2", "1");
        defaults.put("filename.charset", "unicode");
        defaults.put("max.filename.length", "100");
        if (isOpenPlatform) {
            defaults.put("menu.text", String.valueOf(3));
            defaults.put("menu.position", String.valueOf(0));
        }
        else {
            defaults.put("menu.text", String.valueOf(2));
            defaults.put("menu.position", String.valueOf(1));
        }
        if (platform.indexOf("W910") >= 0) {
            defaults.put("no.excp.missing.ro", "true");
        }
        defaults.put("mobile.ui.imagecache.maxsize", "2097152");
    }

    /**
     * Takes no device string and writes only fixed values, including "0" for both soft keys in
     * place of the base "-6" and "-7".
     */
    private static void putBlackBerryDefaults(final Hashtable defaults) {
        defaults.put("com.mobile.ui.enable.native.menu", "true");
        defaults.put("com.mobile.ui.enable.navigation.bar", "true");
        defaults.put("left.soft.key", "0");
        defaults.put("right.soft.key", "0");
        defaults.put("back.soft.key", "27");
        defaults.put("qwerty.backspace.code", "8");
        defaults.put("storage.ignore.extension", ".rem");
        defaults.put("enable.back.menu", "false");
        defaults.put("content.handler.native.player", "true");
        defaults.put("drm.support.dcf", "true");
        defaults.put("player.type.prelisten", Integer.toString(14));
        defaults.put("player.type.localradea", Integer.toString(14));
        defaults.put("player.type.remoteradea", Integer.toString(14));
        defaults.put("player.setmediatime2", Integer.toString(400));
        defaults.put("album.cover.height", "157");
        defaults.put("album.cover.width", "157");
        defaults.put("enable.settings.menu", "true");
        defaults.put("com.mobile.ui.browser.commands.as.buttons", "true");
        defaults.put("com.mobile.ui.browser.max.horiz.buttons", "0");
        defaults.put("com.mobile.ui.panel.commands.as.buttons", "true");
        defaults.put("com.mobile.ui.panel.max.horiz.buttons", "0");
        defaults.put("player.back.seek.equivalent", "113");
        defaults.put("player.frwd.seek.equivalent", "112");
    }

    /**
     * Chosen only by an exact, case-insensitive match on the device name. Many keys here do not
     * exist in the base table, so on other devices getString returns null for them and the typed
     * getters return the caller's fallback.
     */
    private static void putSamsungDefaults(final Hashtable table) {
        table.put("back.soft.key", "-8");
        table.put("background.available", "false");
        table.put("content.handler.native.player", "false");
        table.put("content.handler.native.player.3gp", "false");
        table.put("datasource.supports.streaming.3gp", "false");
        table.put("filename.casesensitive", "false");
        table.put("filename.charset", "latin1");
        table.put("inputstream.needs.reset", "false");
        table.put("left.soft.key", "-6");
        table.put("max.filename.length", "100");
        table.put("mobile.ui.inputmethod.landscape", "qwerty");
        table.put("mobile.ui.inputmethod.portrait", "multitap");
        table.put("mobile.ui.menu.collapsedInLandscape", "false");
        // The mta.* entries are fixed strings written only by this table and the other full device
        // tables.
        table.put("mta.date", "Sun Jan 06 02:19:26 GMT+00:00 1980");
        table.put("mta.incomplete", "true");
        table.put("mta.platform", "j2me");
        table.put("mta.version", "1.0.55");
        table.put("outputstream.mode", "0");
        table.put("platform.request.native.player", "false");
        table.put("platform.request.native.player.3gp", "false");
        table.put("player.max.filename.length", "0");
        table.put("player.method.3gp", "locator");
        table.put("player.method.mp3", "locator");
        table.put("player.resume.3gp", "true");
        table.put("player.resume.mp3", "true");
        table.put("player.setmediatime", "true");
        table.put("player.setmediatime2", "1");
        table.put("qwerty.backspace.code", "0");
        table.put("qwerty.shiftcase.code", "42");
        table.put("qwerty.space.code", "35");
        table.put("right.soft.key", "-7");
        table.put("supports.utf16", "true");
        table.put("use.native.file.skip", "true");
        table.put("volume.down.keycode", "-105");
        table.put("volume.master_control", "true");
        table.put("volume.system.popup", "false");
        table.put("volume.up.keycode", "-104");
        table.put("connection.header.close", "false");
        table.put("download.chunked", "false");
        table.put("max.http.connections", "5");
        table.put("player.contentype.audio/3gpp", "video/3gp");
        table.put("player.contentype.audio/mpeg", "audio/mpeg");
        table.put("mobile.ui.flush.fullscreen", "true");
        table.put("player.stop.if.paused.and.suspended", "true");
        table.put("player.device.unavailable.condition", "eventIsDeviceUnavailableOrACMError");
        table.put("player.device.unavailable.actions", "stop,getMediaTime,deallocate");
        table.put("storage.ignore.fs.roots", "brewshared;fs");
        table.put("preload.text.cache", "true");
        table.put("mobile.ui.imagecache.maxsize", "2097152");
        table.put("mp3.disable.id3v1", "true");
        table.put("show.anim.splash", "false");
        table.put("db.mode.maxfilehandles", "12");
        table.put("conn.profile", "4");
        table.put("mp3.stop.at.mtag", "true");
        table.put("platform.request.requires.resume", "true");
        table.put("mobile.ui.input.trackpad", "true");
        table.put("ringtone.lib.override", "rn1://browser/openWap:device://ringers_folder");
    }

    /**
     * A complete table, again chosen by an exact, case-insensitive device-name match. It sets
     * menu.position and menu.text to "1", replacing the base menu.text "1" and any earlier value.
     */
    private static void putKyoceraDefaults(final Hashtable table) {
        table.put("back.soft.key", "-8");
        table.put("background.available", "false");
        table.put("connection.header.close", "false");
        table.put("connection.keep.alive", "false");
        table.put("content.handler.native.player", "false");
        table.put("content.handler.native.player.3gp", "false");
        table.put("content.handler.native.player.mp3", "false");
        table.put("datasource.supports.streaming.3gp", "false");
        table.put("download.chunked", "false");
        table.put("filename.casesensitive", "false");
        table.put("filename.charset", "ascii");
        table.put("inputstream.needs.reset", "false");
        table.put("left.soft.key", "-6");
        table.put("menu.position", "1");
        table.put("menu.text", "1");
        table.put("menu.yes.position", "0");
        table.put("max.filename.length", "100");
        table.put("max.http.connections", "5");
        table.put("mobile.ui.inputmethod.portrait", "qwerty");
        table.put("mobile.ui.menu.collapsedInLandscape", "false");
        table.put("mta.date", "Fri Jun 25 16:29:31 GMT-07:00 2010");
        table.put("mta.platform", "KYOCERA CorporationSCP-6780/0.800SP");
        table.put("mta.serverdate", "Fri Jun 25 16:16:25 GMT-07:00 2010");
        table.put("mta.version", "2.0.59");
        table.put("outputstream.mode", "0");
        table.put("platform.request.native.player", "false");
        table.put("platform.request.native.player.3gp", "false");
        table.put("platform.request.native.player.mp3", "false");
        table.put("player.contentype.audio/3gpp", "video/3gp");
        table.put("player.contentype.audio/mpeg", "audio/mpeg");
        table.put("player.max.filename.length", "0");
        table.put("player.method.3gp", "locator");
        table.put("player.method.mp3", "locator");
        table.put("player.resume.3gp", "true");
        table.put("player.resume.mp3", "true");
        table.put("player.setmediatime", "true");
        table.put("player.setmediatime2", "300");
        table.put("pointer_events.available", "true");
        table.put("qwerty.backspace.code", "0");
        table.put("qwerty.canvas", "true");
        table.put("qwerty.lcdui", "true");
        table.put("qwerty.shiftcase.code", "0");
        table.put("qwerty.space.code", "0");
        table.put("right.soft.key", "-7");
        table.put("supports.utf16", "true");
        table.put("use.native.file.skip", "true");
        table.put("volume.down.keycode", "-105");
        table.put("volume.master_control", "true");
        table.put("volume.system.popup", "false");
        table.put("volume.up.keycode", "-104");
        table.put("mobile.ui.inputmethod.landscape", "qwerty");
        table.put("player.device.unavailable.condition", "eventIsDeviceUnavailableOrACMError");
        table.put("player.device.unavailable.actions", "stop,getMediaTime,deallocate");
        table.put("storage.ignore.fs.roots", "shared;fs");
    }

    /**
     * Selected by a prefix test in putDeviceDefaults. It uses soft keys "-3" and "-4" where the
     * other full tables use "-6" and "-7", and multitap in both orientations.
     */
    private static void putKyoceraE4100Defaults(final Hashtable table) {
        table.put("back.soft.key", "-8");
        table.put("background.available", "false");
        table.put("connection.keep.alive", "false");
        table.put("content.handler.native.player", "false");
        table.put("content.handler.native.player.3gp", "false");
        table.put("content.handler.native.player.mp3", "false");
        table.put("datasource.supports.streaming.3gp", "false");
        table.put("download.chunked", "false");
        table.put("filename.casesensitive", "false");
        table.put("filename.charset", "ascii");
        table.put("inputstream.needs.reset", "false");
        table.put("max.filename.length", "100");
        table.put("left.soft.key", "-3");
        table.put("max.filename.length", "100");
        table.put("menu.position", "1");
        table.put("menu.text", "1");
        table.put("menu.yes.position", "0");
        table.put("mobile.ui.inputmethod.landscape", "multitap");
        table.put("mobile.ui.inputmethod.portrait", "multitap");
        table.put("mobile.ui.menu.collapsedInLandscape", "false");
        table.put("outputstream.mode", "0");
        table.put("platform.request.native.player", "false");
        table.put("platform.request.native.player.3gp", "false");
        table.put("platform.request.native.player.mp3", "false");
        table.put("player.contentype.audio/3gpp", "video/3gp");
        table.put("player.contentype.audio/mpeg", "audio/mpeg");
        table.put("player.max.filename.length", "0");
        table.put("player.method.3gp", "locator");
        table.put("player.method.mp3", "locator");
        table.put("player.resume.3gp", "true");
        table.put("player.resume.mp3", "true");
        table.put("player.setmediatime", "true");
        table.put("player.setmediatime2", "300");
        table.put("pointer_events.available", "true");
        table.put("qwerty.backspace.code", "0");
        table.put("qwerty.shiftcase.code", "42");
        table.put("qwerty.space.code", "35");
        table.put("right.soft.key", "-4");
        table.put("supports.utf16", "true");
        table.put("use.native.file.skip", "true");
        table.put("volume.down.keycode", "-105");
        table.put("volume.master_control", "true");
        table.put("volume.system.popup", "false");
        table.put("volume.up.keycode", "-104");
    }

    /**
     * Writes enable.ringtones as "false". getBoolean also forces false for the same device-name
     * prefix whatever value is stored.
     */
    private static void putLgDefaults(final Hashtable table) {
        table.put("background.available", "false");
        table.put("connection.header.close", "false");
        table.put("connection.keep.alive", "false");
        table.put("content.handler.native.player", "false");
        table.put("content.handler.native.player.3gp", "false");
        table.put("content.handler.native.player.mp3", "false");
        table.put("datasource.supports.streaming.3gp", "false");
        table.put("download.chunked", "false");
        table.put("filename.casesensitive", "false");
        table.put("filename.charset", "ascii");
        table.put("inputstream.needs.reset", "false");
        table.put("max.filename.length", "100");
        table.put("max.http.connections", "5");
        table.put("menu.position", "1");
        table.put("menu.text", "1");
        table.put("menu.yes.position", "0");
        table.put("outputstream.mode", "0");
        table.put("platform.request.native.player", "false");
        table.put("platform.request.native.player.3gp", "false");
        table.put("platform.request.native.player.mp3", "false");
        table.put("player.contentype.audio/3gpp", "video/3gp");
        table.put("player.contentype.audio/mpeg", "audio/mpeg");
        table.put("player.max.filename.length", "0");
        table.put("player.method.3gp", "locator");
        table.put("player.method.mp3", "locator");
        table.put("player.resume.3gp", "true");
        table.put("player.resume.mp3", "true");
        table.put("player.setmediatime", "true");
        table.put("player.setmediatime2", "1");
        table.put("supports.utf16", "true");
        table.put("use.native.file.skip", "true");
        table.put("volume.down.keycode", "-105");
        table.put("volume.master_control", "true");
        table.put("volume.system.popup", "false");
        table.put("volume.up.keycode", "-104");
        table.put("mobile.ui.inputmethod.portrait", "native");
        table.put("mobile.ui.inputmethod.landscape", "qwerty");
        table.put("qwerty.shiftcase.code", "0");
        table.put("qwerty.space.code", "0");
        table.put("qwerty.backspace.code", "0");
        table.put("back.soft.key", "-8");
        // These two keys differ from the other full tables: the condition leaves out the ACM part,
        // and the action list adds getLastReportedMediaTime and recreate.
        table.put("player.device.unavailable.condition", "eventIsDeviceUnavailable");
        table.put("player.device.unavailable.actions", "stop,getLastReportedMediaTime,deallocate,recreate");
        table.put("enable.ringtones", "false");
        table.put("mobile.ui.flush.fullscreen", "true");
    }

    /**
     * Runs after the base values and before the device tables. It replaces several base values
     * (enable.back.menu, ftmd.support and ayce.support become "false", and mode.store becomes
     * "false"), while device tables can still replace what it writes.
     */
    private static void putServerAndModeDefaults(final Hashtable table, final String serverUrl) {
        table.put("ayce.support", "false");
        table.put("enable.back.menu", "false");
        table.put("enable.mobile.ringtone.auto.play", "true");
        table.put("server.locale", "en-USSPR");
        table.put("server.sync.address", "");
        table.put("ftmd.support", "false");
        table.put("online.dialog", "false");
        table.put("mode.store", "false");
        // When the MIDlet instance is null, no application property is read and the store branch
        // below is taken.
        final MIDlet midlet = GameMidlet.getInstance();
        String noStore = null;
        if (midlet != null) {
            noStore = midlet.getAppProperty("Preinstall-No-Store");
        }
        // Preinstall mode needs the property to be non-empty and equal to "true" ignoring case;
        // any other value, or no property, takes the store branch.
        if (StringUtils.isNotEmpty(noStore) && "true".equalsIgnoreCase(noStore)) {
            table.put("mode.preinstall.nostore", "true");
            String moreInfo = null;
            if (midlet != null) {
                moreInfo = midlet.getAppProperty("Preinstall-More-Info");
            }
            // A missing or empty Preinstall-More-Info property falls back to the fixed address.
            if (StringUtils.isNotEmpty(moreInfo)) {
                table.put("mode.preinstall.moreinfo.url", moreInfo);
            }
            else {
                table.put("mode.preinstall.moreinfo.url", "http://music-mobile.example/PrelaunchMoreInfo.wbxml");
            }
            table.put("enable.settings.menu", "false");
            table.put("server.promotions", "");
            // This branch never writes server.url, so that key keeps the prefix createDefaults
            // stored before calling here.
            table.put("first.time", "false");
        }
        else {
            // Each address is serverUrl followed by a fixed path. Tokens such as ##TRACKID## and
            // ##ALBUMID## are kept as written inside the stored value.
            table.put("server.url", serverUrl);
            table.put("server.musicstore", new StringBuffer().append(serverUrl).append("mobile/music/home").toString());
            table.put("server.ringtonestore", new StringBuffer().append(serverUrl).append("mobile/rt/home").toString());
            table.put("server.ringbacktonestore", new StringBuffer().append(serverUrl).append("mobile/rbt/home").toString());
            table.put("server.ringbacktonesettings", new StringBuffer().append(serverUrl).append("mobile/myaccount/rbtsettings").toString());
            table.put("server.root.artist", new StringBuffer().append(serverUrl).append("/mobile/artist?type=MUSIC&id=").toString());
            table.put("server.root.album", new StringBuffer().append(serverUrl).append("/mobile/music/product?type=ALBUM&id=").toString());
            table.put("server.root.track", new StringBuffer().append(serverUrl).append("/mobile/music/product?type=TRACK&id=").toString());
            table.put("server.root.genre2", new StringBuffer().append(serverUrl).append("/mobile/music/genre?id=").toString());
            table.put("server.help.address", new StringBuffer().append(serverUrl).append("/mobile/help").toString());
            table.put("server.ringtonepage", new StringBuffer().append(serverUrl).append("/mobile/rt/product?id=##RINGTONEID##").toString());
            table.put("server.suggestions.album.address", new StringBuffer().append(serverUrl).append("/mobile/music/productlist?op=recommendation&").append("producttype=ALBUM&id=##ALBUMID##").toString());
            table.put("report.enabled", "false");
            table.put("server.root.playlist", "");
            table.put("server.retry.download.address", new StringBuffer().append(serverUrl).append("mobile/music/product?type=TRACK&id=##TRACKID##").toString());
            table.put("server.playback.error.address", "");
            // Stored as a relative path with no prefix, unlike most addresses in this branch.
            table.put("server.search.address", "mobile/search?type=ALL&searchterm=");
            table.put("server.suggestions.ringtone.address", "");
            table.put("server.promotions", new StringBuffer().append(serverUrl).append("mobile/promotions?pagecode=mob_promotion").toString());
            table.put("server.updatedownloads", "");
            table.put("server.root.genre", new StringBuffer().append(serverUrl).append("GenreDetails.rcsa?trackId=##TRACKID##&genreName=##GENRENAME##").toString());
            table.put("server.suggestions.track.address", new StringBuffer().append(serverUrl).append("/mobile/music/productlist?op=recommendation&").append("producttype=TRACK&id=##TRACKID##").toString());
            table.put("server.ringbacktonelibrary", "");
        }
        // Written after both branches, so it applies in either mode; the full device tables that
        // follow can still replace it, as one sets "false".
        table.put("show.anim.splash", "true");
        table.put("player.volume.nostore", "false");
        table.put("db.cache.factor", "2");
    }

    /**
     * Builds the table in a fixed order: base values, then server and mode values, then device
     * values. Each later put replaces an earlier one for the same key, so device tables have the
     * final word.
     */
    private static Hashtable createDefaults() {
        // An initial capacity of 203 for the table.
        final Hashtable defaults = new Hashtable(101 * 2 + 1);
        // Read once and passed unchanged to putDeviceDefaults.
        final String platform = getPlatformName();
        final MIDlet midlet = GameMidlet.getInstance();
        final String serverUrl = getServerPrefix();
        boolean modeStore = true;
        boolean chargeUser = false;
        String firstServerUrl = null;
        if (midlet != null) {
            // StoreOnly counts as true unless it is "false" ignoring case, so a missing property
            // gives true because equalsIgnoreCase(null) is false. ChargeUser is true only when it
            // is "true".
            modeStore = !"false".equalsIgnoreCase(midlet.getAppProperty("StoreOnly"));
            chargeUser = "true".equalsIgnoreCase(midlet.getAppProperty("ChargeUser"));
            firstServerUrl = midlet.getAppProperty("First-Time-URL");
        }
        // putServerAndModeDefaults later writes "false" over this key.
        defaults.put("mode.store", String.valueOf(modeStore));
        defaults.put("charge.user", String.valueOf(chargeUser));
        defaults.put("connection.header.close", "true");
        defaults.put("resume.retries", "2");
        defaults.put("max.space.db", "2000000");
        defaults.put("max.space.cache", "1000000");
        defaults.put("max.space.cache.cleanup", "900000");
        defaults.put("drm.support.dcf", "false");
        defaults.put("drm.support.odf", "false");
        defaults.put("ftmd.support", "true");
        defaults.put("ayce.support", "true");
        defaults.put("phone.activated", "false");
        defaults.put("homepage.url", "rn1://localLib/homepage");
        defaults.put("first.time", "true");
        defaults.put("rating.support", String.valueOf(false));
        defaults.put("online.dialog", "false");
        defaults.put("report.enabled", "false");
        defaults.put("max.ram.entries", "50");
        defaults.put("min.ram.memory", "100000");
        defaults.put("min.free.disk", "50000");
        defaults.put("min.free.disk.cleanup", "70000");
        defaults.put("auto.confirm.timer", "2000");
        defaults.put("scan.unprotected.content", "true");
        defaults.put("max.page.timeout", "30000");
        defaults.put("player.type.prelisten", Integer.toString(0));
        defaults.put("player.type.oma", Integer.toString(1));
        defaults.put("player.type.localradea", Integer.toString(0));
        defaults.put("player.type.remoteradea", Integer.toString(24));
        defaults.put("player.type.local", Integer.toString(1));
        defaults.put("player.type.remote", Integer.toString(1));
        defaults.put("player.setmediatime", "true");
        defaults.put("player.dcf.rename3gp", "false");
        defaults.put("player.dcf.fileextension", ".3gp");
        defaults.put("download.ro.delay", "8000");
        defaults.put("download.show.notification", "false");
        defaults.put("no.excp.missing.ro", "false");
        defaults.put("back.soft.key", "0");
        defaults.put("qwerty.backspace.code", "-8");
        defaults.put("left.soft.key", "-6");
        defaults.put("right.soft.key", "-7");
        defaults.put("mobile.ui.inputmethod.portrait", "multitap");
        defaults.put("mobile.ui.inputmethod.landscape", "multitap");
        defaults.put("menu.text", String.valueOf(1));
        defaults.put("filename.charset", "alphanum");
        defaults.put("enable.settings.menu", "true");
        defaults.put("enable.back.menu", "true");
        defaults.put("enable.mylibrary.link", "false");
        defaults.put("mylibrary.url", "rn1://localLib/myLibrary");
        defaults.put("lastfm.support", "false");
        defaults.put("lastfm.nowplaying.support", "true");
        defaults.put("lastfm.submission.support", "true");
        defaults.put("lastfm.api.address", "http://ws.audioscrobbler.com/2.0/");
        defaults.put("lastfm.handshake.address", "http://post.audioscrobbler.com/");
        // Character cycles for the keypad keys, each listed as lower and upper case; the device
        // tables replace some of them, such as those for 0, *, and #.
        defaults.put("char.map.lower.0", " 0");
        defaults.put("char.map.upper.0", " 0");
        defaults.put("char.map.lower.1", ".,?!1@'-_():;&/%*#+<=>\"");
        defaults.put("char.map.upper.1", ".,?!1@'-_():;&/%*#+<=>\"");
        defaults.put("char.map.lower.2", "abc2äæåàáâãçč");
        defaults.put("char.map.upper.2", "ABC2ÄÆÅÀÁÂÃÇČ");
        defaults.put("char.map.lower.3", "def3èéêëð");
        defaults.put("char.map.upper.3", "DEF3ÈÉÊËÐ");
        defaults.put("char.map.lower.4", "ghi4ìíîï");
        defaults.put("char.map.upper.4", "GHI4ÌÍÎÏ");
        defaults.put("char.map.lower.5", "jkl5£");
        defaults.put("char.map.upper.5", "JKL5£");
        defaults.put("char.map.lower.6", "mno6öøòóôõñ");
        defaults.put("char.map.upper.6", "MNO6ÖØÒÓÔÕÑ");
        defaults.put("char.map.lower.7", "pqrs7ß\u0161$");
        defaults.put("char.map.upper.7", "PQRS7\u0160$");
        defaults.put("char.map.lower.8", "tuv8ùúûü");
        defaults.put("char.map.upper.8", "TUV8ÙÚÛÜ");
        defaults.put("char.map.lower.9", "wxyz9ýžþ");
        defaults.put("char.map.upper.9", "WXYZ9ÝŽÞ");
        defaults.put("char.map.lower.*", "*");
        defaults.put("char.map.upper.*", "*");
        defaults.put("char.map.lower.#", "#");
        defaults.put("char.map.upper.#", "#");
        // The base shift code; several device tables replace it, for example with "42" or "0".
        defaults.put("qwerty.shiftcase.code", Integer.toString(35));
        defaults.put("mobile.ui.copyonscroll", "false");
        defaults.put("album.cover.height", "140");
        defaults.put("album.cover.width", "140");
        defaults.put("background.available", "true");
        defaults.put("platform.request.native.player", "false");
        defaults.put("content.handler.native.player", "false");
        defaults.put("use.native.file.skip", "true");
        defaults.put("inputstream.needs.reset", "false");
        defaults.put("max.filename.length", String.valueOf(22));
        defaults.put("cache.history.cache", "5");
        // Written before putServerDefaults so the preinstall branch, which does not set
        // server.url, still leaves this value in place.
        defaults.put("server.url", serverUrl);
        // Stored only when the First-Time-URL application property exists, so otherwise
        // getString("server.1st.url") returns null.
        if (firstServerUrl != null) {
            defaults.put("server.1st.url", firstServerUrl);
        }
        defaults.put("cache.images", "false");
        defaults.put("enable.cleanup.manager", "false");
        defaults.put("server.myaccount.address", "");
        defaults.put("mobile.ui.menu.collapsedInLandscape", "false");
        defaults.put("com.mobile.ui.enable.native.menu", "false");
        defaults.put("com.mobile.ui.enable.navigation.bar", "true");
        // Must stay after the base values and before putDeviceDefaults so the override order
        // holds.
        putServerDefaults(defaults, serverUrl);
        putDeviceDefaults(defaults, platform);
        return defaults;
    }

    /**
     * Splits the platform string at '/'. The first part is the device name, kept in platformName,
     * and the third part, if present, holds feature text that platformCode reads. Only the first
     * matching branch applies. Example: "Model/1.0/sw_platform=S40;sw_platform_version=6.0" gives
     * name "Model" and code 4060, which selects the legacy set.
     */
    private static void putDeviceDefaults(final Hashtable defaults, final String platform) {
        final ObjectVector pfeats = StringUtils.split(platform, '/');
        final String manufacturer = (String) pfeats.get(0);
        AppConfig.platformName = manufacturer;
        // With fewer than three parts this is null, which makes platformCode return 0.
        final String platinfo = (pfeats.count > 2) ? ((String) pfeats.get(2)) : null;
        final int platCode = platformCode(platinfo);
        if (platCode > 0) {
            putPlatformDefaults(defaults, platCode, manufacturer);
        }
        else if (manufacturer.equalsIgnoreCase("samsungSPH-M570")) {
            putSamsungDefaults(defaults);
        }
        else if (manufacturer.equalsIgnoreCase("KYOCERA CorporationSCP-6780")) {
            putKyoceraDefaults(defaults);
        }
        else if (manufacturer.startsWith("KYOCERA CorporationE4100/")) {
            putKyoceraE4100Defaults(defaults);
        }
        else if (manufacturer.startsWith("LGELN272")) {
            putLgDefaults(defaults);
        }
        else if (manufacturer.startsWith("Nokia")) {
            // This path passes the full platform string, not just the name, as deviceModel; the
            // prefix tests in putS60Defaults still match because the string starts with the name.
            final int nokiaCode = nokiaModelCode(manufacturer);
            putPlatformDefaults(defaults, nokiaCode, platform);
        }
        else if (System.getProperty("com.nokia.memoryramfree") != null) {
            // platCode is always 0 here, so only the common and model-specific S60 values apply,
            // not the version-specific ones.
            putS60Defaults(defaults, platCode, manufacturer);
        }
        else if (manufacturer.startsWith("Sony")) {
            putSonyDefaults(defaults, platform);
        }
        else if (manufacturer.startsWith("RIM ") || manufacturer.startsWith("BlackBerry")) {
            putBlackBerryDefaults(defaults);
        }
        else if (manufacturer.indexOf("Motorola") != -1) {
            defaults.put("left.soft.key", "-21");
            defaults.put("right.soft.key", "-22");
        }
        else if (manufacturer.startsWith("SAMSUNG") || manufacturer.startsWith("SGH-")) {
            defaults.put("player.setmediatime2", Integer.toString(400));
        }
    }

    private static void putServerDefaults(final Hashtable defaults, final String serverUrl) {
        putServerAndModeDefaults(defaults, serverUrl);
    }

    /**
     * Returns microedition.platform unless it is "j2me" or empty and the sprint.device.model
     * property is non-empty. The result is null if neither source gives a value.
     */
    public static String getPlatformName() {
        String platform = System.getProperty("microedition.platform");
        if (("j2me".equals(platform) || !StringUtils.isNotEmpty(platform)) && StringUtils.isNotEmpty(System.getProperty("sprint.device.model"))) {
            final String device = System.getProperty("sprint.device.model");
            final String maker = System.getProperty("sprint.device.manufacturer");
            final String softVer = System.getProperty("sprint.device.firmware.version");
            // Maker and model are joined with no separator, and firmware follows after a '/'.
            // Example: maker "Acme", model "X1", firmware "2.0" gives "AcmeX1/2.0", so
            // putDeviceDefaults sees "AcmeX1" as the device name.
            final StringBuffer sb = new StringBuffer();
            if (maker != null) {
                sb.append(maker);
            }
            sb.append(device);
            if (StringUtils.isNotEmpty(softVer)) {
                sb.append('/').append(softVer);
            }
            platform = sb.toString();
        }
        return platform;
    }

    public final void addListener(final EventListener listener) {
        // Delegates to the shared list; listeners receive what dispatchEvent sends.
        this.listeners.add(listener);
    }

    public final void removeListener(final EventListener listener) {
        // Delegates to the list; this only affects the current instance's listeners.
        this.listeners.remove(listener);
    }

    public final void dispatchEvent() {
        // Sends one fixed event with this instance as the source and no payload; the same
        // constants go out on every call.
        this.listeners.dispatch(901, Flag.ON, null, this, 21);
    }

}
