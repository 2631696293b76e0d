/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.m;

import android.content.Context;
import android.os.Build;

public final class ad {
    /** The user agent for an application name. */
    public static String a(Context context, String applicationName) {
        // ExoPlayer gives an app version and library tag, not the package name.
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ") " + context.getPackageName();
    }
}
