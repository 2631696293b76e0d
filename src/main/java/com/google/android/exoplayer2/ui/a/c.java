package com.google.android.exoplayer2.ui.a;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.android.exoplayer2.m.z;
import com.google.android.exoplayer2.o;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Any thread may raise the new-frame flag, but all GL work happens in the draw call on the thread
 * that created the texture.
 */
class c implements com.google.android.exoplayer2.n.a.a, com.google.android.exoplayer2.n.f {

    private final AtomicBoolean a_4;
    private final AtomicBoolean b_3;
    private final b c;
    private final com.google.android.exoplayer2.n.a.c d_3 = new com.google.android.exoplayer2.n.a.c();
    private final z<Long> e_3 = new z<>();
    private final z<com.google.android.exoplayer2.n.a.d> f = new z<>();

    private final float[] g;
    private final float[] h;
    private byte[] m;
    private volatile int k = 0;
    private int l = -1;

    private SurfaceTexture j;
    private int i;

    public c() {
        a_4 = new AtomicBoolean();
        b_3 = new AtomicBoolean(true);
        c = new b();
        g = new float[16];
        h = new float[16];
    }

    /**
     * Runs from the frame-available listener. It only raises a flag; the image is latched later in
     * the draw call.
     */
    private void a(SurfaceTexture surfaceTexture) {
        a_4.set(true);
    }

    private void a(byte[] metadata, int rotation, long timestamp) {
        byte[] oldData = m;
        int oldRotation = l;
        m = metadata;
        // A rotation of -1 falls back to the value last set through a(int).
        l = rotation == -1 ? k : rotation;
        // A projection is queued only when the rotation or the metadata bytes change, so repeated
        // formats add nothing.
        if (oldRotation != l || !Arrays.equals(oldData, m)) {
            com.google.android.exoplayer2.n.a.d frame = null;
            if (m != null) {
                frame = com.google.android.exoplayer2.n.a.e.a(m, l);
            }
            if (frame == null || !b.a(frame)) {
                // No metadata or unsupported.
                frame = com.google.android.exoplayer2.n.a.d.a(l);
            }
            f.a(timestamp, frame);
        }
    }

    public SurfaceTexture a() {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1);
        a.a();
        c.a();
        a.a();

        i = a.b();
        j = new SurfaceTexture(i);
        j.setOnFrameAvailableListener(surfaceTexture -> c.this.a(surfaceTexture));

        return j;
    }

    public void a(int rotation) {
        this.k = rotation;
    }

    @Override
    public void a(long presentationTimeUs, long releaseTimeNs, o format) {
        e_3.a(releaseTimeNs, presentationTimeUs);
        a(format.r, format.q, releaseTimeNs);
    }

    @Override
    public void a(long timeUs, float[] rotation) {
        d_3.a(timeUs, rotation);
    }

    public void a(float[] vpMatrix, int renderingGuideMode) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        a.a();
        // compareAndSet clears the flag, so each available frame is latched once even if draws
        // outnumber frames.
        if (a_4.compareAndSet(true, false)) {
            com.google.android.exoplayer2.m.a.a(j).updateTexImage();
            a.a();

            // g is reset to identity once after construction or b(), before any orientation sample
            // is applied.
            if (b_3.compareAndSet(true, false)) {
                Matrix.setIdentityM(g, 0);
            }

            // e_3 and f were filled keyed by release time, so the texture timestamp serves as the
            // lookup key for both.
            long frameTimestampNs = j.getTimestamp();
            Long frameTimeUs = e_3.b(frameTimestampNs);
            if (frameTimeUs != null) {
                d_3.a(g, frameTimeUs);
            }

            com.google.android.exoplayer2.n.a.d projection = f.a(frameTimestampNs);
            if (projection != null) {
                c.b(projection);
            }
        }

        // Runs on every draw, even without a new frame, reusing the last g.
        Matrix.multiplyMM(h, 0, vpMatrix, 0, g, 0);
        c.a(i, h, renderingGuideMode);
    }

    @Override
    public void b() {
        e_3.a();
        d_3.a();
        b_3.set(true);
    }
}
