/*
 * Stand-in for the handset vendor's system class, which neither MicroEmulator nor Maven Central
 * has. It keeps the system event listeners, hands them the events put to postSystemEvent (the
 * device's keys, e.g. a headset's), and answers protected properties from system properties.
 */
package com.sprintpcs.util;

import java.util.Vector;

public final class System {
    private static final Vector LISTENERS = new Vector();

    private System() {
    }

    public static void addSystemListener(SystemEventListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.addElement(listener);
        }
    }

    public static String getProtectedProperty(String key) {
        return java.lang.System.getProperty(key);
    }

    /** The device side: a system event such as ("sprint.device.bluetooth.keyReleased", "KEY_BT_RIGHT"). */
    public static void postSystemEvent(String type, String value) {
        for (int i = 0; i < LISTENERS.size(); i++) {
            ((SystemEventListener) LISTENERS.elementAt(i)).systemEvent(type, value);
        }
    }
}
