package utils;

import java.net.URI;

/** Resolves a playlist's segment line against the playlist's folder. */
public final class UrlResolver {
    private UrlResolver() {
    }

    // An absolute segment URL stays as it is; a relative one is taken from the folder base.
    public static String resolve(String base, String line) {
        // For example, base ".../a/list.m3u8" and "seg0.ts" give ".../a/seg0.ts". trim drops
        // spaces or a trailing CR. A malformed base throws IllegalArgumentException.
        return URI.create(base).resolve(line.trim()).toString();
    }
}
