/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.l;

/** Request headers that every data source of {@link o} sends while they are set. */
public final class p {
    /** Cookie header. */
    public static String a_5 = null;
    /** Referer header. */
    public static String b = null;
}
