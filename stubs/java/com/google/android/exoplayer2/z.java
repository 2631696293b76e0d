/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2;

public interface z {
    /** Player events. */
    interface a {
        /** A seek was carried out. */
        void a();

        void a(i_2 error);

        void a(boolean isLoading);

        /** States: 1 idle, 2 buffering, 3 ready, 4 ended. */
        void a(boolean playWhenReady, int playbackState);
    }
}
