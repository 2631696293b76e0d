/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.i.c;

import android.net.Uri;

/** A playlist or transport-stream source. */
public class j extends com.google.android.exoplayer2.i.j {
    private j(com.google.android.exoplayer2.l.o factory, Uri uri) {
        super(factory, uri);
    }

    public static class a {
        private final com.google.android.exoplayer2.l.o factory;

        public a(com.google.android.exoplayer2.l.o factory) {
            this.factory = factory;
        }

        public j a(Uri uri) {
            return new j(factory, uri);
        }
    }
}
