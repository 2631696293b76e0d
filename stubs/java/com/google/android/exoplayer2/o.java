/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2;

/** A track format. */
public final class o {
    public final String a;
    public final String b;
    public final int c;
    public final String d;
    /** Stereo mode, -1 when the stream gives none. */
    public int q = -1;
    /** Projection metadata, null when the stream gives none. */
    public byte[] r = null;

    private o(String id, String mimeType, int selectionFlags, String language) {
        a = id;
        b = mimeType;
        c = selectionFlags;
        d = language;
    }

    /** A text track format. */
    public static o a(String id, String mimeType, int selectionFlags, String language) {
        return new o(id, mimeType, selectionFlags, language);
    }
}
