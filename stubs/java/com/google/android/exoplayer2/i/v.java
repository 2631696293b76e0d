/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.i;

import android.net.Uri;

/** A source of one sample of a known format, such as a caption file. */
public class v extends j {
    private v(com.google.android.exoplayer2.l.o factory, Uri uri) {
        super(factory, uri);
    }

    public static class a {
        private final com.google.android.exoplayer2.l.o factory;

        public a(com.google.android.exoplayer2.l.o factory) {
            this.factory = factory;
        }

        /**
         * The format and duration are ignored, and the sample is only checked for one byte, not
         * decoded as captions.
         */
        public v a(Uri uri, com.google.android.exoplayer2.o format, long durationUs) {
            return new v(factory, uri);
        }
    }
}
