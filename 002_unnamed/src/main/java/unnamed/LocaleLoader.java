/*
 * Handles the network response for one downloaded ui or error text table started by
 * LocaleManager.handleResourceTag, and installs it only when its version is newer than the stored
 * one. A loader acts only while LocaleManager still holds it as the ui or error loader. On a
 * response it reads the body into a RecordResource, then posts a task to the UI thread that
 * compares versions, attaches and stores the record, may reload the locale and notifies the
 * listener. Each path that ends a registered request clears the loader's slot so another download
 * of that type can start.
 */
package unnamed;

import java.io.InputStream;

public final class LocaleLoader implements ResponseListener {
    private String locale;
    /**
     * When true the new table is stored but LocaleManager.loadLocale is not called afterwards.
     */
    private boolean deferred;
    /**
     * Passed on to the listener's onResourcesUpdated after a successful update.
     */
    private boolean flushPageCache;
    private Messenger listener;
    private String type;
    /**
     * Always 0 here; used as the id of the entry holding the version text in both the downloaded
     * and the stored table.
     */
    private int retries;
    private boolean modal;

    LocaleLoader(String type, String locale, boolean deferred, boolean flushPageCache, Messenger listener, boolean modal) {
        this.locale = locale;
        this.deferred = deferred;
        this.flushPageCache = flushPageCache;
        this.listener = listener;
        this.type = type;
        this.retries = 0;
        this.modal = modal;
    }

    /**
     * Called when a request ends through onError, a failed body read or the end of the UI task;
     * handleResourceTag calls runLaterWith before submitting a modal request.
     */
    private void refreshIfModal() {
        if (this.modal) {
            GameMidlet.getInstance().refreshAfterRequest();
        }

    }

    public final void onResponse(NetRequest netRequest, InputStream dataStm) {
        // A response for a loader that was replaced or cleared is dropped without touching any
        // state.
        if (this == LocaleManager.getUiLoader() || this == LocaleManager.getErrorLoader()) {
            final RecordResource record;
            try {
                ByteStream bb = netRequest.readContent();
                record = new RecordResource(this.type, this.locale, bb.toByteArrayInputStream());
            } catch (Exception e) {
                // If the body can't be read or parsed, the slot is cleared so a later tag can
                // retry, and a modal wait is released.
                if (this == LocaleManager.getUiLoader()) {
                    LocaleManager.setUiLoader((LocaleLoader)null);
                } else if (this == LocaleManager.getErrorLoader()) {
                    LocaleManager.setErrorLoader((LocaleLoader)null);
                }

                this.refreshIfModal();
                return;
            }

            GameMidlet midlet = GameMidlet.getInstance();
            // Resolved now and captured for the UI task; this app locale, not the loader's own
            // locale, is what gets reloaded.
            final String appLocale = LocaleManager.resolveAppLocale(midlet);
            midlet.runOnUi(new Runnable() {
                private final RecordResource resource;
                private final String localeName;
                private final LocaleLoader owner;

                public final void run() {
                    try {
                        // Both versions come from entry retries (0): a downloaded 5 against a
                        // stored 3 installs the update, while a stored 5 or 6 leaves everything as
                        // is.
                        String newVersionText = (String)this.resource.get(LocaleLoader.getRetries(LocaleLoader.this), true);
                        LocalizedStrings textTable = LocalizedStrings.create(LocaleLoader.getType(LocaleLoader.this), LocaleLoader.getLocaleName(LocaleLoader.this));
                        long newVersion = Long.parseLong(newVersionText);
                        long prevVersion = 0L;

                        try {
                            // A missing or unparseable stored version counts as 0, so any positive
                            // downloaded version wins.
                            String prevVersionText = textTable.getLocalizedText(LocaleLoader.getRetries(LocaleLoader.this), true);
                            prevVersion = Long.parseLong(prevVersionText);
                        } catch (Exception e) {
                        }

                        if (newVersion > prevVersion) {
                            // The downloaded record becomes the table's fallback, is pruned by
                            // that id and persisted, and the table is closed before loadLocale
                            // runs.
                            textTable.fallback = this.resource;
                            textTable.pruneFallback(LocaleLoader.getRetries(LocaleLoader.this));
                            this.resource.store();
                            textTable.close();
                            if (!LocaleLoader.isDeferred(LocaleLoader.this)) {
                                LocaleManager.loadLocale(this.localeName);
                            }

                            if (LocaleLoader.getListener(LocaleLoader.this) != null) {
                                LocaleLoader.getListener(LocaleLoader.this).onResourcesUpdated(LocaleLoader.isFlushPageCache(LocaleLoader.this));
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // Runs even when parsing or storing fails, so this type's slot is freed
                        // and a modal wait released once the task ends.
                        if (this.owner == LocaleManager.getUiLoader()) {
                            LocaleManager.setUiLoader((LocaleLoader)null);
                        } else if (this.owner == LocaleManager.getErrorLoader()) {
                            LocaleManager.setErrorLoader((LocaleLoader)null);
                        }

                        LocaleLoader.finishLoad(LocaleLoader.this);
                    }

                }

                {
                    this.resource = record;
                    this.localeName = appLocale;
                    this.owner = LocaleLoader.this;
                }
            });
        }

    }

    public final void onError(NetRequest netRequest, Exception e) {
        // A failed request frees this type's slot, if it still holds it, and releases a modal
        // wait.
        if (this == LocaleManager.getUiLoader()) {
            LocaleManager.setUiLoader((LocaleLoader)null);
        } else if (this == LocaleManager.getErrorLoader()) {
            LocaleManager.setErrorLoader((LocaleLoader)null);
        }

        this.refreshIfModal();
    }

    /**
     * Static accessors through which the posted UI task reads this loader's fields.
     */
    static int getRetries(LocaleLoader loader) {
        return loader.retries;
    }

    static String getType(LocaleLoader loader) {
        return loader.type;
    }

    static String getLocaleName(LocaleLoader loader) {
        return loader.locale;
    }

    static boolean isDeferred(LocaleLoader loader) {
        return loader.deferred;
    }

    static Messenger getListener(LocaleLoader loader) {
        return loader.listener;
    }

    static boolean isFlushPageCache(LocaleLoader loader) {
        return loader.flushPageCache;
    }

    static void finishLoad(LocaleLoader loader) {
        loader.refreshIfModal();
    }
}
