/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.l;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the data behind a Uri: http(s) with this factory's user agent and the Cookie and Referer
 * of {@link p} when they are set, and local files by path.
 */
public class o {
    private final String userAgent;

    public o(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    public InputStream a(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return new FileInputStream(uri.getPath());
        }
        // Only file paths and http(s) open here, while ExoPlayer's default data source also opens
        // content, asset and raw resource Uris.
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IOException("Unsupported scheme: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", userAgent);
        if (p.a_5 != null && !p.a_5.isEmpty()) connection.setRequestProperty("Cookie", p.a_5);
        if (p.b != null && !p.b.isEmpty()) connection.setRequestProperty("Referer", p.b);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection.getInputStream();
    }
}
