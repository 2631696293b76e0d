/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2;

/** A track format. */
public final class o {
    /** Stereo mode, -1 when the stream gives none. */
    public int q = -1;
    /** Projection metadata, null when the stream gives none. */
    public byte[] r = null;

    /** A text track format; nothing reads these values, so none is kept. */
    public static o a(String id, String mimeType, int selectionFlags, String language) {
        return new o();
    }
}
