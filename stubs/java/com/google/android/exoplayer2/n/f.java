/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.n;

import com.google.android.exoplayer2.o;

/** Told of each video frame about to be released. */
public interface f {
    void a(long presentationTimeUs, long releaseTimeNs, o format);
}
