package androidx.recyclerview.widget;

import java.net.URI;

/** Resolves a playlist's segment line against the playlist's folder. */
public final class o_2 {
    private o_2() {
    }

    // An absolute segment URL stays as it is; a relative one is taken from the folder base.
    public static String a(String base, String line) {
        return URI.create(base).resolve(line.trim()).toString();
    }
}
