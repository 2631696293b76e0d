/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.n.a;

import android.opengl.Matrix;

import com.google.android.exoplayer2.m.z;

/** Orientation samples queued by time, turned into rotation matrices. */
public final class c {
    private final z<float[]> samples = new z<>();

    /** Stores an axis-angle orientation (see {@link a#a(long, float[])}). */
    public void a(long timeUs, float[] rotation) {
        samples.a(timeUs, rotation.clone());
    }

    /**
     * Writes the rotation of the newest sample at or before timeUs into matrix; false when there
     * is none, leaving matrix untouched.
     */
    public boolean a(float[] matrix, long timeUs) {
        float[] rotation = samples.a(timeUs);
        if (rotation == null) return false;
        float angle = Matrix.length(rotation[0], rotation[1], rotation[2]);
        if (angle == 0) {
            Matrix.setIdentityM(matrix, 0);
        } else {
            Matrix.setRotateM(matrix, 0, (float) Math.toDegrees(angle),
                    rotation[0] / angle, rotation[1] / angle, rotation[2] / angle);
        }
        return true;
    }

    public void a() {
        samples.a();
    }
}
