/*
 * Draws frames that arrive on a SurfaceTexture through projectionRenderer, multiplying the
 * caller's view-projection matrix by the rotation held in rotationMatrix. a() must run first, with
 * a current GL context: it creates the texture and the SurfaceTexture whose callback sets
 * frameAvailable. Per-frame calls to a(long, long, o) and a(long, float[]) feed timestamps,
 * projections and orientation samples into queues. The draw call a(float[], int) reads those
 * queues back by the texture's timestamp whenever a new frame is latched. b() empties the
 * timestamp and orientation queues and schedules a rotation reset.
 */
package com.google.android.exoplayer2.ui.a;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.android.exoplayer2.m.z;
import com.google.android.exoplayer2.o;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

class c implements com.google.android.exoplayer2.n.a.a, com.google.android.exoplayer2.n.f {

    /**
     * Set by the SurfaceTexture callback and cleared by compareAndSet in the draw call, so several
     * frames signalled between two draws lead to a single updateTexImage.
     */
    private final AtomicBoolean frameAvailable;
    private final AtomicBoolean resetRotation;
    private final b projectionRenderer;
    private final com.google.android.exoplayer2.n.a.c orientationQueue = new com.google.android.exoplayer2.n.a.c();
    private final z<Long> sampleTimestampQueue = new z<>();
    private final z<com.google.android.exoplayer2.n.a.d> projectionQueue = new z<>();

    private final float[] rotationMatrix;
    private final float[] mvpMatrix;
    private byte[] lastProjectionData;
    /**
     * Volatile, so a value written by a(int) is visible to a later setProjection call on any
     * thread.
     */
    private volatile int defaultStereoMode = 0;
    /**
     * Starting at -1 means the first setProjection call always queues a projection, unless the
     * resolved stereo mode is itself -1.
     */
    private int lastStereoMode = -1;

    private SurfaceTexture surfaceTexture;
    private int textureId;

    public c() {
        frameAvailable = new AtomicBoolean();
        resetRotation = new AtomicBoolean(true);
        projectionRenderer = new b();
        rotationMatrix = new float[16];
        mvpMatrix = new float[16];
    }

    private void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable.set(true);
    }

    private void setProjection(byte[] metadata, int stereoMode, long timestamp) {
        byte[] oldData = lastProjectionData;
        int oldStereoMode = lastStereoMode;
        lastProjectionData = metadata;
        // A stereo mode of -1 falls back to the value last set through a(int).
        lastStereoMode = stereoMode == -1 ? defaultStereoMode : stereoMode;
        // A projection is queued only when the stereo mode or the metadata bytes change, so
        // repeated formats add nothing.
        if (oldStereoMode != lastStereoMode || !Arrays.equals(oldData, lastProjectionData)) {
            com.google.android.exoplayer2.n.a.d frame = null;
            if (lastProjectionData != null) {
                frame = com.google.android.exoplayer2.n.a.e.a(lastProjectionData, lastStereoMode);
            }
            if (frame == null || !b.a(frame)) {
                // No metadata or unsupported.
                frame = com.google.android.exoplayer2.n.a.d.a(lastStereoMode);
            }
            // The projection is queued under the release time, so it takes effect when the draw
            // call latches the frame carrying that timestamp.
            projectionQueue.a(timestamp, frame);
        }
    }

    /**
     * Needs a current GL context. It sets the clear colour, initialises projectionRenderer and
     * allocates textureId, then wraps that texture in the returned SurfaceTexture.
     */
    public SurfaceTexture a() {
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1);
        a.a();
        projectionRenderer.a();
        a.a();

        textureId = a.b();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(texture -> onFrameAvailable(texture));

        return surfaceTexture;
    }

    /**
     * Only formats handled afterwards that carry stereo mode -1 pick this up; projections already
     * queued keep their mode.
     */
    public void a(int stereoMode) {
        this.defaultStereoMode = stereoMode;
    }

    @Override
    public void a(long presentationTimeUs, long releaseTimeNs, o format) {
        sampleTimestampQueue.a(releaseTimeNs, presentationTimeUs);
        setProjection(format.r, format.q, releaseTimeNs);
    }

    @Override
    public void a(long timeUs, float[] rotation) {
        orientationQueue.a(timeUs, rotation);
    }

    /**
     * Each call clears and draws once. Queue lookups happen only when a new frame was signalled,
     * so otherwise the previous rotation and projection are drawn again.
     */
    public void a(float[] vpMatrix, int renderingGuideMode) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        a.a();
        if (frameAvailable.compareAndSet(true, false)) {
            com.google.android.exoplayer2.m.a.a(surfaceTexture).updateTexImage();
            a.a();

            // rotationMatrix is reset to identity once after construction or b(), before any
            // orientation sample is applied.
            if (resetRotation.compareAndSet(true, false)) {
                Matrix.setIdentityM(rotationMatrix, 0);
            }

            // sampleTimestampQueue and projectionQueue were filled keyed by release time, so the
            // texture timestamp serves as the lookup key for both.
            long frameTimestampNs = surfaceTexture.getTimestamp();
            // With no entry for this timestamp, rotationMatrix keeps its previous value.
            Long frameTimeUs = sampleTimestampQueue.b(frameTimestampNs);
            if (frameTimeUs != null) {
                orientationQueue.a(rotationMatrix, frameTimeUs);
            }

            com.google.android.exoplayer2.n.a.d projection = projectionQueue.a(frameTimestampNs);
            if (projection != null) {
                projectionRenderer.b(projection);
            }
        }

        // Runs on every draw, even without a new frame, reusing the last rotationMatrix.
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, rotationMatrix, 0);
        projectionRenderer.a(textureId, mvpMatrix, renderingGuideMode);
    }

    @Override
    public void b() {
        sampleTimestampQueue.a();
        orientationQueue.a();
        resetRotation.set(true);
    }
}
