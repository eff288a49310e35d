/*
 * Keeps the app's current locale and its two text tables, the ui table as primary and the error
 * table as fallback, and serves strings from them. loadLocale resolves a requested locale against
 * the supported list, swaps both tables, rebuilds the id-indexed string cache and broadcasts a
 * locale change. initLocale does this once and registers for config events, so a changed
 * server.locale reloads it. handleResourceTag starts at most one download per table type, guarded
 * by the uiLoader and errorLoader slots, which LocaleLoader checks and clears when the download
 * ends; version text from entry 0 of each table decides whether an offered download is newer.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class LocaleManager implements EventListener {
    private static LocalizedStrings fallbackTable;
    /**
     * Strings from the primary table indexed by id; ids at or beyond its length are never cached.
     */
    private static String[] textCache;
    private static LocaleLoader uiLoader = null;
    private static LocalizedStrings primaryTable;
    /**
     * Length used for the next cache allocation; replaced by the highest key plus one when preload
     * is enabled.
     */
    private static int cacheSize = 200;
    private static LocaleLoader errorLoader;
    private static String locale;
    /**
     * Version text from entry 0 of the error table, "0" when unreadable; isUpdateNeeded compares
     * against it for the current locale.
     */
    private static String errorVersion = "0";
    /**
     * Version text from entry 0 of the ui table, "0" when unreadable; used the same way as
     * errorVersion.
     */
    private static String uiVersion = "0";

    public static int getRevision() {
        return 0;
    }

    /**
     * Exact, case-sensitive match; a null list contains nothing.
     */
    private static boolean containsLocale(String locale, String[] locales) {
        if (locales != null) {
            for(int i = 0; i < locales.length; ++i) {
                if (locale.equals(locales[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ignored when preload is on, since the cache size then comes from the table's keys. Growing
     * an existing cache replaces it with an empty array, dropping cached strings; a smaller size
     * takes effect only at the next allocation.
     */
    public static void setCacheSize(int size) {
        if (!isPreloadEnabled()) {
            cacheSize = size;
            if (textCache != null && textCache.length < cacheSize) {
                allocateCache();
            }

        }
    }

    /**
     * The constructor registers the new instance with AppConfig, so later server.locale changes
     * reach onEvent; no field here keeps the instance.
     */
    public static void initLocale(String locale) {
        loadLocale(locale);
        new LocaleManager();
    }

    // Picks the best supported locale, falling back to en-GB when nothing matches.
    private static String resolveLocale(String locale, String[] localeList) {
        // Example with supported list {en-GB, pt-PT}: "pt-BR" is not listed, and if no sibling for
        // BR is found, the language default PT gives "pt-PT". A bare "fr" takes its country from
        // the language map at once.
        ObjectVector localeChooser = StringUtils.split(locale, '-');
        String language = (String)localeChooser.get(0);
        String country = localeChooser.count >= 2 ? (String)localeChooser.get(1) : getCountryForLanguage(language);
        String localeName = language + "-" + country;
        if (containsLocale(localeName, localeList)) {
            return localeName;
        } else {
            String siblingLocale = findMatchingLocale(country, localeList);
            if (StringUtils.isNotEmpty(siblingLocale)) {
                return siblingLocale;
            } else {
                country = getCountryForLanguage(language);
                localeName = language + "-" + country;
                return containsLocale(localeName, localeList) ? localeName : "en-GB";
            }
        }
    }

    /**
     * Walks each list entry that StringUtils.indexOfString finds for "-" plus country, resuming
     * after the last hit. The first entry whose language part maps to that same country is
     * returned; otherwise the last hit is returned, or null if there was none. For example, with
     * DE and hits en-DE then de-DE, en-DE is held but de-DE is returned.
     */
    private static String findMatchingLocale(String country, String[] localeList) {
        String result = null;

        for(int pos = 0; pos < localeList.length; ++pos) {
            pos = StringUtils.indexOfString("-" + country, localeList, pos, false);
            if (pos < 0) {
                break;
            }

            String candidate = localeList[pos];
            String siblingCountry = (String)StringUtils.split(candidate, '-').get(0);
            result = candidate;
            if (country.equals(getCountryForLanguage(siblingCountry))) {
                return result;
            }
        }

        return result;
    }

    /**
     * Sets the locale, both tables and the cache, so it must run before getText, getLanguage or
     * getLocale give useful results.
     */
    public static String loadLocale(String locale) {
        String[] localeList = LocalizedStrings.getSupportedLocales("ui");
        String requestedLocale = locale;
        LocaleManager.locale = resolveLocale(locale, localeList);
        setPrimaryTable(LocalizedStrings.create("ui", LocaleManager.locale));
        setFallbackTable(LocalizedStrings.create("error", LocaleManager.locale));
        String localErrorVersion = "0";
        String readLocalErrorVersion = "0";

        try {
            // Version text from entry 0 of each table, "0" when absent; the ui one goes with the
            // ui record and the error one with the error record.
            readLocalErrorVersion = primaryTable.getText(0, true);
        } catch (UiException e) {
        }

        try {
            localErrorVersion = fallbackTable.getText(0, true);
        } catch (UiException e) {
        }

        // When the ui record for the requested name can be created, the requested name, not the
        // resolved one, becomes the current locale; if creation throws, the resolved name stays.
        boolean storedUi = storeUiTable(requestedLocale, readLocalErrorVersion, primaryTable);
        if (storedUi) {
            LocaleManager.locale = requestedLocale;
        }

        if (isPreloadEnabled()) {
            IntList keys = primaryTable.getKeys();
            // The cache covers ids up to the last key in the list, so a last key of 349 gives 350
            // slots. Every listed string is copied in and the table is then closed, so those ids
            // are served from the cache.
            cacheSize = keys.get(keys.size - 1) + 1;
            allocateCache();

            for(int i = 0; i < keys.size; ++i) {
                int key = keys.get(i);
                String value = primaryTable.getString(key);
                textCache[key] = value;
            }

            try {
                primaryTable.close();
            } catch (Exception e) {
            }
        } else {
            // A fresh empty cache is needed because strings cached for the previous locale would
            // otherwise be returned.
            allocateCache();
        }

        storeErrorTable(requestedLocale, localErrorVersion, fallbackTable);
        String title;
        String brand;
        // Entry 0 of each table is read only when the current locale is the requested one;
        // otherwise, or on UiException, "0" is passed to AppInfo.
        if (LocaleManager.locale.equals(requestedLocale)) {
            try {
                title = getText(0);
            } catch (UiException e) {
                title = "0";
            }

            try {
                brand = getFallbackText(0);
            } catch (UiException e) {
                brand = "0";
            }
        } else {
            title = "0";
            brand = "0";
        }

        AppInfo.setBrandName(title);
        AppInfo.setLocale(brand);
        // Listeners are notified only after the tables, cache and AppInfo are updated.
        EventBus.getInstance().notifyListeners("resourceutil.localeChanged", (Flag)null, (Object)null);
        return LocaleManager.locale;
    }

    /**
     * Assumes loadLocale has set a locale of at least two characters.
     */
    public static String getLanguage() {
        return locale.substring(0, 2);
    }

    public static String getLocale() {
        return locale;
    }

    private static boolean isPreloadEnabled() {
        return AppConfig.getInstance().getBoolean("preload.text.cache", false);
    }

    /**
     * Closes the table being replaced, ignoring close failures, but never the one being installed.
     * uiVersion is reset to "0" first so that a failed read does not keep the old table's version.
     */
    private static void setPrimaryTable(LocalizedStrings table) {
        if (primaryTable != null && primaryTable != table) {
            try {
                primaryTable.close();
            } catch (Exception e) {
            }
        }

        primaryTable = table;
        uiVersion = "0";

        try {
            uiVersion = primaryTable.getLocalizedText(0, true);
        } catch (UiException e) {
        }

    }

    private static void allocateCache() {
        textCache = new String[cacheSize];
    }

    /**
     * Same replacement as setPrimaryTable, for the error table and errorVersion.
     */
    private static void setFallbackTable(LocalizedStrings table) {
        if (fallbackTable != null && fallbackTable != table) {
            fallbackTable.close();
        }

        fallbackTable = table;
        errorVersion = "0";

        try {
            errorVersion = fallbackTable.getLocalizedText(0, true);
        } catch (UiException e) {
        }

    }

    /**
     * Serves from the cache when id is inside it and already filled. Otherwise it reads under the
     * table's lock and caches the result if id fits, so ids at or past the cache length are read
     * every time. Throws UiException(-1) when no table is set.
     */
    private static String getText(int id) {
        if (primaryTable != null) {
            if (id < textCache.length && textCache[id] != null) {
                return textCache[id];
            }

            String text;
            synchronized(primaryTable) {
                text = primaryTable.getString(id);
                if (id < textCache.length) {
                    textCache[id] = text;
                }
            }

            return text;
        } else {
            throw new UiException(-1);
        }
    }

    /**
     * Only UiException is turned into a placeholder, e.g. id 42 gives "{[42]}"; other exceptions
     * propagate.
     */
    public static String getTextSafe(int id) {
        try {
            return getText(id);
        } catch (UiException e) {
            return "{[" + id + "]}";
        }
    }

    /**
     * Not cached; each call reads the error table under its lock.
     */
    public static String getFallbackText(int id) {
        if (fallbackTable != null) {
            synchronized(fallbackTable) {
                return fallbackTable.getString(id);
            }
        } else {
            throw new UiException(-1);
        }
    }

    /**
     * Precedence is the Override-Locale property, then config server.locale, then the device's
     * microedition.locale. On the device path the language is its first two characters and the
     * country comes from server.country, then the part after the hyphen in Default-Locale, then
     * the language map, then GB; so device fr-CA with Default-Locale en-GB gives fr-GB. Without a
     * device locale, Default-Locale or en-GB is used.
     */
    public static String resolveAppLocale(MIDlet app) {
        String locale = null;
        String overrideLocale = app.getAppProperty("Override-Locale");
        if (overrideLocale != null) {
            locale = overrideLocale;
        } else {
            AppConfig config = AppConfig.getInstance();
            String serverLocale = config.getString("server.locale");
            if (StringUtils.isNotEmpty(serverLocale)) {
                locale = serverLocale;
            } else {
                String langSettings = System.getProperty("microedition.locale");
                if (StringUtils.isNotEmpty(langSettings)) {
                    String language = langSettings.substring(0, 2);
                    String country = AppConfig.getInstance().getString("server.country");
                    if (!StringUtils.isNotEmpty(country)) {
                        country = getDefaultCountry(app);
                    }

                    if (!StringUtils.isNotEmpty(country)) {
                        country = getCountryForLanguage(language);
                    }

                    if (!StringUtils.isNotEmpty(country)) {
                        country = "GB";
                    }

                    locale = language + "-" + country;
                }

                if (!StringUtils.isNotEmpty(locale)) {
                    locale = app.getAppProperty("Default-Locale");
                    if (!StringUtils.isNotEmpty(locale)) {
                        locale = "en-GB";
                    }
                }
            }
        }

        return locale;
    }

    /**
     * Returns null for any language not listed; resolveAppLocale then falls back to GB.
     */
    private static String getCountryForLanguage(String language) {
        if (language.equals("de")) {
            return "DE";
        } else if (language.equals("en")) {
            return "GB";
        } else if (language.equals("fr")) {
            return "FR";
        } else if (language.equals("pt")) {
            return "PT";
        } else if (language.equals("du")) {
            return "DE";
        } else if (language.equals("tu")) {
            return "DE";
        } else if (language.equals("ro")) {
            return "RO";
        } else if (language.equals("es")) {
            return "ES";
        } else if (language.equals("it")) {
            return "IT";
        } else if (language.equals("el")) {
            return "GR";
        } else if (language.equals("nl")) {
            return "NL";
        } else {
            return language.equals("sl") ? "SI" : null;
        }
    }

    /**
     * Returns the text after the first '-' (char 45) of Default-Locale, so "en-GB" gives "GB";
     * returns null when the property is absent or has no hyphen.
     */
    private static String getDefaultCountry(MIDlet app) {
        String localeAppProperty = app.getAppProperty("Default-Locale");
        String defaultCountry = null;
        if (localeAppProperty != null && localeAppProperty.indexOf(45) != -1) {
            defaultCountry = localeAppProperty.substring(localeAppProperty.indexOf(45) + 1);
        }

        return defaultCountry;
    }

    /**
     * Replaces every {0}, {1} and so on with the matching argument, one index at a time; a null
     * args array returns the message unchanged. For "Hi {0}, {0}" with [Bob], the hit at 3 gives
     * "Hi Bob, {0}", then the search resumes at 6 and finds 8, giving "Hi Bob, Bob". Text inserted
     * for an earlier index is scanned again for later ones, so an argument containing {1} is
     * replaced on the next pass.
     */
    public static String formatMessage(String message, String[] args) {
        if (args == null) {
            return message;
        } else {
            String templateString = message;
            StringBuffer resultBuffer = new StringBuffer();

            for(int i = 0; i < args.length; ++i) {
                String target = "{" + i + "}";

                // Searching resumes after the inserted argument, so its own text is not rescanned.
                for(int index = templateString.indexOf(target); index > -1; index = templateString.indexOf(target, index + String.valueOf(args[i]).length())) {
                    resultBuffer.append(templateString.substring(0, index));
                    resultBuffer.append(args[i]);
                    resultBuffer.append(templateString.substring(index + target.length()));
                    templateString = resultBuffer.toString();
                    resultBuffer.delete(0, resultBuffer.length());
                }
            }

            return templateString;
        }
    }

    /**
     * Without a table the placeholder from getTextSafe comes back unchanged, as it contains no
     * {0}.
     */
    public static String getFormattedText(int id, String arg) {
        String[] argsList = new String[]{arg};
        String message = getTextSafe(id);
        return formatMessage(message, argsList);
    }

    /**
     * Reloads only when the config holds a non-empty server.locale that differs from the current
     * locale.
     */
    private static void onServerLocaleChanged(AppConfig config) {
        String newServerLocale = config.getString("server.locale");
        if (StringUtils.isNotEmpty(newServerLocale) && !newServerLocale.equals(locale)) {
            loadLocale(newServerLocale);
        }

    }

    /**
     * Only type 901 is handled, with the AppConfig arriving as data; every other type is ignored.
     */
    public final void onEvent(int type, Flag eventType, Object sender, Object data) {
        switch (type) {
            case 901:
                onServerLocaleChanged((AppConfig)data);
            default:
        }
    }

    private static void storeErrorTable(String locale, String version, LocalizedStrings table) {
        try {
            // The old record is detached first so that, if creating the new one throws, the table
            // is left with no record rather than a stale one; the failure is swallowed.
            table.fallback = null;
            table.fallback = new RecordResource("error", locale, version);
        } catch (Exception e) {
        }

    }

    private static boolean storeUiTable(String locale, String version, LocalizedStrings table) {
        try {
            // Same as storeErrorTable for the ui type, but reports whether the record was
            // attached; loadLocale uses this to choose the current locale.
            table.fallback = null;
            table.fallback = new RecordResource("ui", locale, version);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reached only through initLocale; registering with AppConfig routes config events to onEvent.
     */
    private LocaleManager() {
        AppConfig.getInstance().addListener(this);
    }

    // True when the offered version is newer than the one stored for the locale.
    private static boolean isUpdateNeeded(String type, String locale, String versionString, String currentVersionString, int id) {
        // For the current locale the cached version string is compared. For another locale, that
        // locale's table is opened, given a record, read at id and closed, and a missing entry
        // counts as 0. A null or unparseable offered version, or an unparseable cached one, means
        // no update: 7 offered over 5 gives true, 5 over 5 gives false.
        try {
            long version = Long.parseLong(versionString);
            long currentVersion;
            if (locale.equals(LocaleManager.locale)) {
                currentVersion = Long.parseLong(currentVersionString);
            } else {
                try {
                    LocalizedStrings table = LocalizedStrings.create(type, locale);
                    if ("ui".equals(type)) {
                        storeUiTable(locale, "0", table);
                    } else {
                        storeErrorTable(locale, "0", table);
                    }
                    String text = table.getText(id, true);
                    table.close();
                    currentVersion = Long.parseLong(text);
                } catch (UiException e) {
                    currentVersion = 0L;
                }
            }

            return currentVersion >= version ? false : true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void handleResourceTag(String content, Messenger messenger) {
        String url = UrlUtil.getParameter(content, "url");
        String type = UrlUtil.getParameter(content, "type");
        String locale = UrlUtil.getParameter(content, "locale");
        String modal = UrlUtil.getParameter(content, "modal");
        // Nothing happens without a locale parameter. Flags are true only for a case-insensitive
        // "true".
        if (locale != null) {
            String version = UrlUtil.getParameter(content, "version");
            String deferred = UrlUtil.getParameter(content, "deferred");
            String flushPageCache = UrlUtil.getParameter(content, "flushPageCache");
            boolean isModal = false;
            boolean isDeferred = false;
            boolean flushPageCacheFlag = false;
            if (modal != null && "true".equalsIgnoreCase(modal)) {
                isModal = true;
            }

            if (deferred != null && "true".equalsIgnoreCase(deferred)) {
                isDeferred = true;
            }

            if (flushPageCache != null && "true".equalsIgnoreCase(flushPageCache)) {
                flushPageCacheFlag = true;
            }

            ConnectionManager connectionManager = (ConnectionManager)CacheManager.getOrCreateCache(1);
            LocaleLoader loader;
            // A ui tag while a ui download is pending falls to the else branch and is dropped
            // there, as is any type other than "ui" or "err"; "err" selects the error tables.
            if ("ui".equals(type) && uiLoader == null) {
                if (!isUpdateNeeded("ui", locale, version, uiVersion, 0)) {
                    return;
                }

                // The loader is registered before the request is submitted, since LocaleLoader
                // ignores responses for loaders that are not registered.
                loader = new LocaleLoader("ui", locale, isDeferred, flushPageCacheFlag, messenger, isModal);
                uiLoader = loader;
            } else {
                if (!"err".equals(type) || errorLoader != null) {
                    return;
                }

                if (!isUpdateNeeded("error", locale, version, errorVersion, 0)) {
                    return;
                }

                loader = new LocaleLoader("error", locale, isDeferred, flushPageCacheFlag, messenger, isModal);
                errorLoader = loader;
            }

            NetRequest request = new NetRequest(url, loader, false, 4);
            request.setAllowTempDownload(false);
            // For a modal download runLaterWith is called before submitting; LocaleLoader calls
            // refreshAfterRequest when the request ends.
            if (isModal) {
                GameMidlet.getInstance().runLaterWith((String)null, (DialogCommandListener)null);
            }

            connectionManager.submit(request);
        }
    }

    /**
     * Package-level access so LocaleLoader can check and clear the pending-download slots; the
     * setters return the value assigned.
     */
    static LocaleLoader getUiLoader() {
        return uiLoader;
    }

    static LocaleLoader getErrorLoader() {
        return errorLoader;
    }

    static LocaleLoader setUiLoader(LocaleLoader loader) {
        return uiLoader = loader;
    }

    static LocaleLoader setErrorLoader(LocaleLoader loader) {
        return errorLoader = loader;
    }
}
