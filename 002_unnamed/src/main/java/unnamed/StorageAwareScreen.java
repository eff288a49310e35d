/*
 * Extends the midlet with storage handling and a startup action queue. After clearCache registers
 * for the storage root added and removed notices, onNotification turns them into dialogs shown on
 * the UI thread. onStartup builds content and then opens queued startup actions one at a time
 * through pageController. Dialog state lives in four flags and one dialog reference; the anonymous
 * Runnables read and write them through the static accessors, and onTerminate clears them.
 */
package unnamed;

import java.util.Hashtable;

public abstract class StorageAwareScreen extends GameMidlet implements Committable, EventFilter {
    public Messenger pageController;
    private ObjectVector pendingActions;
    private boolean rootDialogShown;
    private boolean updatePending;
    private boolean removeDialogShown;
    private DialogForm dialog;
    public volatile boolean storageChanged;

    public final void clearCache() {
        EventBus bus = EventBus.getInstance();
        bus.addListener(this, "mobile.toolbox.StorageUtil.rootAdded");
        bus.addListener(this, "mobile.toolbox.StorageUtil.rootRemoved");
        super.clearCache();
    }

    public final void onStartup() {
        buildContent();
        flushActions();
    }

    public final AppFrameView createLoop() {
        return new MenuItemState();
    }

    public void onTerminate() {
        // Clears every dialog flag so that each dialog can be shown again.
        this.storageChanged = false;
        this.updatePending = false;
        this.rootDialogShown = false;
        this.removeDialogShown = false;
        this.dialog = null;
        if (this.pageController != null) {
            this.pageController.shutdown(true);
        }
    }

    public final void syncStatus() {
        super.gameLoop.setFrame(this.pageController.getChild());
    }

    public abstract void buildContent();

    public final void queueAction(String action) {
        if (this.pendingActions == null) {
            this.pendingActions = new ObjectVector();
        }
        // Actions are kept in order. The list is created on first use, and flushActions sets it
        // back to null once its last action is opened.
        this.pendingActions.add(action);
    }

    private void runNextAction() {
        if (this.pendingActions == null || this.pendingActions.isEmpty()) {
            return;
        }
        this.pendingActions.removeAt(0);
        flushActions();
    }

    public final void flushActions() {
        if (this.pendingActions == null || this.pendingActions.isEmpty()) {
            return;
        }
        // Example: with the queue [A, B], flushActions opens A and keeps both. A startupActionDone
        // removes A and opens B. Because B was the only one left, the list is dropped, so the next
        // done finds nothing to run.
        String nextAction = (String)this.pendingActions.get(0);
        this.pageController.openUrl(nextAction);
        if (this.pendingActions != null && this.pendingActions.count == 1) {
            this.pendingActions.clear();
            this.pendingActions = null;
        }
    }

    public final boolean accept(Messenger source, ActionKey key) {
        // Only the startupActionDone key is consumed, and it advances the queue.
        if ("rn1://startupActionDone".equals(key.key)) {
            runNextAction();
            return true;
        }
        return false;
    }

    public void onNotification(String name, Object data, Object arg) {
        if (name == "mobile.toolbox.StorageUtil.rootAdded") {
            onRootAdded();
        } else {
            Hashtable userData;
            Boolean inUse;
            // A removal matters only when the notice's data table holds an inuse value of true;
            // the casts require data to be a Hashtable with a Boolean under that key.
            if (name == "mobile.toolbox.StorageUtil.rootRemoved" && (inUse = (Boolean)(userData = (Hashtable)data).get("inuse")).booleanValue()) {
                onRootRemoved();
            }
        }
    }

    public final void onRootAdded() {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                // Shown only once: after this dialog, or after a root removal, further added
                // notices are ignored. Any open storage dialog is dismissed first.
                if (isRootDialogShown(StorageAwareScreen.this)) {
                    return;
                }
                setRootDialogShown(StorageAwareScreen.this, true);
                if (getDialog(StorageAwareScreen.this) != null) {
                    getDialog(StorageAwareScreen.this).dismiss();
                    setDialog(StorageAwareScreen.this, null);
                }
                UiFactory resources = StorageAwareScreen.this.resources;
                DialogForm.create(resources.getSoftKeyName(-27), 1, resources.getSoftKeyName(-28), resources.getSoftKeyName(-8), null);
            }
        });
    }

    public final void onRootRemoved() {
        // The flag and the platform flush take effect at once on the calling thread; the dialog
        // waits for the UI thread.
        this.storageChanged = true;
        CacheManager.flushPlatform(true);
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                if (isRemoveDialogShown(StorageAwareScreen.this)) {
                    return;
                }
                // Setting all three flags here suppresses later added and update dialogs. This
                // dialog's button then calls resumeScreen, which calls terminate.
                setRemoveDialogShown(StorageAwareScreen.this, true);
                setUpdatePending(StorageAwareScreen.this, true);
                setRootDialogShown(StorageAwareScreen.this, true);
                notifyStorageChanged(StorageAwareScreen.this);
                UiFactory resources = StorageAwareScreen.this.resources;
                DialogForm.create(resources.getSoftKeyName(-29), 4, resources.getSoftKeyName(-30), resources.getSoftKeyName(-7), new DialogCommandListener() {
                    public final void handle(DialogForm alert, int index, Object key) {
                        alert.dismiss();
                        resumeScreen(StorageAwareScreen.this);
                    }
                });
            }
        });
    }

    public final void scheduleUpdate() {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                // The pending flag lets only the first request show the storage dialog.
                if (isUpdatePending(StorageAwareScreen.this)) {
                    return;
                }
                setUpdatePending(StorageAwareScreen.this, true);
                showStorageDialog();
            }
        });
    }

    public final synchronized void showStorageDialog() {
        GameMidlet.getInstance().runOnUi(new Runnable() {
            public final void run() {
                UiFactory resources = StorageAwareScreen.this.resources;
                // Allows at most one storage dialog at a time. Its button clears the reference so
                // another can be shown, and onRootAdded dismisses it.
                if (getDialog(StorageAwareScreen.this) != null) {
                    return;
                }
                setDialog(StorageAwareScreen.this, DialogForm.create(resources.getSoftKeyName(-31), 1, resources.getSoftKeyName(-32), resources.getSoftKeyName(-8), new DialogCommandListener() {
                    public final void handle(DialogForm alert, int index, Object data) {
                        alert.dismiss();
                        setDialog(StorageAwareScreen.this, null);
                    }
                }));
            }
        });
    }

    /**
     * These static accessors give the anonymous Runnables and listeners access to the instance's
     * private state.
     */
    public static boolean isRootDialogShown(StorageAwareScreen instance) {
        return instance.rootDialogShown;
    }

    public static boolean setRootDialogShown(StorageAwareScreen instance, boolean value) {
        instance.rootDialogShown = value;
        return value;
    }

    public static DialogForm getDialog(StorageAwareScreen instance) {
        return instance.dialog;
    }

    public static DialogForm setDialog(StorageAwareScreen instance, DialogForm dialog) {
        instance.dialog = dialog;
        return dialog;
    }

    public static boolean isRemoveDialogShown(StorageAwareScreen instance) {
        return instance.removeDialogShown;
    }

    public static boolean setRemoveDialogShown(StorageAwareScreen instance, boolean value) {
        instance.removeDialogShown = value;
        return value;
    }

    public static boolean setUpdatePending(StorageAwareScreen instance, boolean value) {
        instance.updatePending = value;
        return value;
    }

    public static void notifyStorageChanged(StorageAwareScreen instance) {
        ((GameMidlet)instance).releaseSplash();
    }

    public static void resumeScreen(StorageAwareScreen instance) {
        ((GameMidlet)instance).terminate();
    }

    public static boolean isUpdatePending(StorageAwareScreen instance) {
        return instance.updatePending;
    }
}
