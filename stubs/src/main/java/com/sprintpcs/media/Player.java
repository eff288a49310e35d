/*
 * Stand-in for the handset's one sound output (com.sprintpcs.media.Player), which neither
 * MicroEmulator nor Maven Central has. It plays a Clip through the phone's JSR 135 sound device
 * (javax.microedition.media), one clip at a time: a new play ends the one before.
 */
package com.sprintpcs.media;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public class Player {
    private static javax.microedition.media.Player current;

    /** Plays clip 1 + repeat times; a negative repeat plays it until stop. */
    public static synchronized void play(Clip clip, int repeat) {
        stop();
        try {
            current = Manager.createPlayer(new ByteArrayInputStream(clip.data), clip.type);
            current.realize();
            current.prefetch();
            if (repeat != 0) {
                current.setLoopCount(repeat < 0 ? -1 : repeat + 1);
            }
            current.start();
        } catch (Exception e) {
            stop();
        }
    }

    public static synchronized void stop() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    /** Halts the clip where it is, for resume. */
    public static synchronized void pause() {
        try {
            if (current != null) {
                current.stop();
            }
        } catch (Exception e) {
        }
    }

    public static synchronized void resume() {
        try {
            if (current != null) {
                current.start();
            }
        } catch (Exception e) {
        }
    }
}
