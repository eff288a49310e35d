package unnamed;

import com.sprintpcs.util.SystemEventListener;

public final class BluetoothKeyListener extends DeviceProfile implements SystemEventListener {
    private GameMidlet uiThread;

    public BluetoothKeyListener() {
        this.uiThread = GameMidlet.getInstance();
        // Registration happens in the constructor, so events can arrive as soon as the object
        // exists.
        com.sprintpcs.util.System.addSystemListener(this);
    }

    @Override
    public void systemEvent(String type, String keyName) {
        String action = null;

        if (!type.startsWith("sprint.device.bluetooth")) {
            return;
        }

        // determine action from key name and event type
        if ("KEY_BT_VOL_UP".equals(keyName)) {
            // A repeat gives the repeat action, a release gives nothing, and any other event
            // suffix gives a single step.
            if (type.endsWith("keyRepeated")) {
                action = "com.altarel.mobile.media.action.volume.up.repeat";
            } else if (!type.endsWith("keyReleased")) {
                action = "com.altarel.mobile.media.action.volume.up";
            }
        } else if ("KEY_BT_VOL_DOWN".equals(keyName)) {
            if (type.endsWith("keyRepeated")) {
                action = "com.altarel.mobile.media.action.volume.down.repeat";
            } else if (!type.endsWith("keyReleased")) {
                action = "com.altarel.mobile.media.action.volume.down";
            }
        } else if (type.endsWith("keyReleased")) {
            if ("KEY_BT_PLAY_PAUSE".equals(keyName)) {
                action = "com.altarel.mobile.media.action.play.pause";
            } else if ("KEY_BT_RIGHT".equals(keyName)) {
                action = "com.altarel.mobile.media.action.skip.forward";
            } else if ("KEY_BT_LEFT".equals(keyName)) {
                action = "com.altarel.mobile.media.action.skip.backward";
            }
        }

        if (action != null) {
            final String act = action;
            // The action is copied into the Runnable's own field, and the dispatch is deferred to
            // the UI thread with a null command chain.
            this.uiThread.runOnUi(new Runnable() {
                private final String action;
                private final BluetoothKeyListener owner;

                {
                    this.owner = BluetoothKeyListener.this;
                    this.action = act;
                }

                public final void run() {
                    getUiThread(owner).dispatchKey(this.action, (CommandChain) null);
                }
            });
        }
    }

    private static String getProtectedProperty(String key) {
        try {
            return com.sprintpcs.util.System.getProtectedProperty(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public final String getNai() {
        String protectedNai;
        if ((protectedNai = getProtectedProperty("sprint.user.nai")) != null) {
            return protectedNai;
        }
        return super.getNai();
    }

    /**
     * Static accessor that the Runnable uses to reach the UI host.
     */
    public static GameMidlet getUiThread(BluetoothKeyListener self) {
        return self.uiThread;
    }
}
