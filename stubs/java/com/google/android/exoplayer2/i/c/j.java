/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.i.c;

/** Playlist and transport-stream sources: here one is read from its Uri like any other source. */
public final class j {
    public static class a extends com.google.android.exoplayer2.i.j.a {
        /**
         * No playlist is parsed here, while ExoPlayer loads its segments.
         */
        public a(com.google.android.exoplayer2.l.o factory) {
            super(factory);
        }
    }
}
