/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.n.a;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Reads spherical video projection metadata: nested boxes of a 32-bit size and a 4-letter type. */
public final class e {
    /** The projection the metadata names, or null when it names none that is known here. */
    public static d a(byte[] metadata, int stereoMode) {
        return hasEquirectangular(ByteBuffer.wrap(metadata), 0, metadata.length) ? d.a(stereoMode) : null;
    }

    private static boolean hasEquirectangular(ByteBuffer data, int start, int end) {
        int position = start;
        while (position + 8 <= end) {
            int size = data.getInt(position);
            if (size < 8 || size > end - position) return false;
            String type = new String(data.array(), position + 4, 4, StandardCharsets.US_ASCII);
            // Only equirectangular boxes are found, so mesh projections, which ExoPlayer decodes,
            // give null here.
            if (type.equals("equi")) return true;
            // sv3d and proj hold further boxes; the rest are skipped whole.
            if ((type.equals("sv3d") || type.equals("proj"))
                    && hasEquirectangular(data, position + 8, position + size)) {
                return true;
            }
            position += size;
        }
        return false;
    }
}
