/*
 * Stand-in for the handset vendor's launch API, which neither MicroEmulator nor Maven Central has.
 * The launch URL (and its media type) are given as the system properties muglet.uri and
 * muglet.type; without muglet.uri the application was not launched through a URL. With it, the
 * phone has no JSR 211 (javax.microedition.content.Registry.getRegistry fails).
 */
package com.sprintpcs.util;

public final class Muglet {
    private final String uri;
    private final String mediaType;

    private Muglet(String uri, String mediaType) {
        this.uri = uri;
        this.mediaType = mediaType;
    }

    public static Muglet getMuglet() {
        String uri = java.lang.System.getProperty("muglet.uri");
        return uri == null ? null : new Muglet(uri, java.lang.System.getProperty("muglet.type"));
    }

    public String getURI() {
        return uri;
    }

    public String getMediaType() {
        return mediaType;
    }
}
