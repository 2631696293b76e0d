/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.i_2;

/** Several sources played together, such as a video and its captions. */
public class o extends a_2 {
    private final a_2[] parts;

    public o(a_2... parts) {
        this.parts = parts;
    }

    @Override
    public void a() throws i_2 {
        for (a_2 part : parts) part.a();
    }
}
