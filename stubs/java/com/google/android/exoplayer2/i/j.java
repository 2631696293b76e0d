/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.i;

import android.net.Uri;

import com.google.android.exoplayer2.i_2;

import java.io.IOException;
import java.io.InputStream;

/** A source read from one Uri through a data source factory. */
public class j extends a_2 {
    private final com.google.android.exoplayer2.l.o factory;
    private final Uri uri;

    protected j(com.google.android.exoplayer2.l.o factory, Uri uri) {
        this.factory = factory;
        this.uri = uri;
    }

    @Override
    public void a() throws i_2 {
        // Only one byte is read and no container is parsed, so a file ExoPlayer could not extract
        // still succeeds here.
        try (InputStream input = factory.a(uri)) {
            if (input.read() < 0) throw new i_2("No data: " + uri, null);
        } catch (IOException e) {
            throw new i_2("Cannot open " + uri, e);
        }
    }

    public static class a {
        private final com.google.android.exoplayer2.l.o factory;

        public a(com.google.android.exoplayer2.l.o factory) {
            this.factory = factory;
        }

        public j a(Uri uri) {
            return new j(factory, uri);
        }
    }
}
