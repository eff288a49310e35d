/* Stand-in for the handset vendor's system event interface, which neither MicroEmulator nor Maven Central has. */
package com.sprintpcs.util;

public interface SystemEventListener {
    void systemEvent(String type, String value);
}
