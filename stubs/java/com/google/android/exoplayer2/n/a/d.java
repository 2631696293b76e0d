/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.n.a;

/** An equirectangular projection: the whole frame wraps around the viewer. */
public final class d {
    /** Stereo mode: 0 mono, 1 top-bottom, 2 left-right. */
    public final int a;

    private d(int stereoMode) {
        a = stereoMode;
    }

    /**
     * Only the stereo mode is kept, while ExoPlayer's projection also holds meshes.
     */
    public static d a(int stereoMode) {
        return new d(stereoMode);
    }
}
