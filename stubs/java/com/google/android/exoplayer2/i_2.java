/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2;

/** A playback failure. */
public final class i_2 extends Exception {
    public i_2(String message, Throwable cause) {
        super(message, cause);
    }
}
