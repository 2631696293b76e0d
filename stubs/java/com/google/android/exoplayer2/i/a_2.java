/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.i_2;

/** A media source. */
public abstract class a_2 {
    /** Opens every part of the source; throws when a part gives no bytes. */
    public abstract void a() throws i_2;
}
