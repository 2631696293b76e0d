/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.n.a;

/** Told of camera orientation samples. */
public interface a {
    /** rotation is an axis-angle vector: its direction is the axis, its length the angle in radians. */
    void a(long timeUs, float[] rotation);

    /** The stream position jumped; queued samples no longer apply. */
    void b();
}
