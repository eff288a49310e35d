/*
 * Stand-in for the handset's sound clip (com.sprintpcs.media.Clip), which neither MicroEmulator
 * nor Maven Central has: encoded sound data with its media type, for com.sprintpcs.media.Player.
 */
package com.sprintpcs.media;

public class Clip {
    final byte[] data;
    final String type;

    /** priority and vibration are kept by the handset; nothing here reads them. */
    public Clip(byte[] data, String type, int priority, int vibration) {
        this.data = data;
        this.type = type;
    }
}
