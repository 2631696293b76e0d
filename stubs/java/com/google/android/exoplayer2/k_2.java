/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2;

import android.content.Context;

/** Makes players. */
public final class k_2 {
    public static ag a(Context context) {
        // The context is ignored here.
        return new ag();
    }
}
