/*
 * Runs one scripted sequence against renderer c and prints each step, so a reader can follow what
 * was latched at each draw. frame(...) queues a format carrying the projection box, queues an
 * optional orientation sample, then sets DecoderTexture.frameTimeNs and fires the frame-available
 * event. draw() calls the renderer with a fixed perspective matrix. The static timestamp is the
 * only state the example shares with the shadowed texture, so it must be set before the event is
 * posted.
 */
package com.google.android.exoplayer2.ui.a;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Looper;

import com.google.android.exoplayer2.o;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Host glue, not app code: an example that plays the part of the player library's spherical video
 * view, the caller of the 360° frame renderer c, which nothing in the app creates. It drives c as
 * a GL view would and, after each draw, shows what c handed on: the texture's frame latch (logged
 * by the texture below) and the stereo mode and matrix the renderer stand-in b was given (logged
 * by b). Run it through ./example-360, which starts it through the launcher's main; mvn test does
 * not run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SphericalViewExample.DecoderTexture.class)
public class SphericalViewExample {
    /** A spherical video box (sv3d) holding a projection box (proj) that names an equirectangular one (equi). */
    private static final byte[] EQUIRECTANGULAR = {0, 0, 0, 24, 's', 'v', '3', 'd', 0, 0, 0, 16, 'p', 'r', 'o', 'j', 0, 0, 0, 8, 'e', 'q', 'u', 'i'};

    /** The video texture as the decoder fills it: a frame has its release time, and updateTexImage latches it. */
    @Implements(SurfaceTexture.class)
    public static class DecoderTexture {
        /**
         * Static so that arrives() can set it before posting. The shadow's log and getTimestamp
         * both read it, so each latch reports the release time of the last frame posted.
         */
        static long frameTimeNs;

        @Implementation
        protected void updateTexImage() {
            android.util.Log.d("SurfaceTexture", "updateTexImage: frame released at " + frameTimeNs + " ns latched");
        }

        @Implementation
        protected long getTimestamp() {
            return frameTimeNs;
        }
    }

    private final float[] viewProjection = new float[16];
    private c renderer;
    private SurfaceTexture texture;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the lines from the shadow and from b, to
        // standard output between the say() and draw: lines.
        ShadowLog.stream = System.out;
        // A 90° field of view, aspect 1, near plane 0.1 and far plane 100; every draw is handed
        // this same matrix.
        Matrix.perspectiveM(viewProjection, 0, 90, 1, 0.1f, 100);

        say("surface created; default stereo mode 0 (mono)");
        renderer = new c();
        texture = renderer.a();
        renderer.a(0);
        draw();

        say("frame 1: top-bottom stereo (1) with projection metadata, head turned 90 degrees about z");
        // Release times are the presentation time plus 1 ms, in nanoseconds: 0 µs gives 1,000,000
        // ns, 33,333 µs gives 34,333,000 ns, and 5,000,000 µs gives 5,001,000,000 ns.
        frame(0, 1_000_000L, 1, aboutZ(90));
        draw();
        say("no new frame");
        // A second draw with no frame posted since the first, so its output can be compared with
        // the draw above.
        draw();

        say("frame 2: left-right stereo (2) with projection metadata, head turned 180 degrees about z");
        frame(33_333, 34_333_000L, 2, aboutZ(180));
        draw();

        say("frame 3: the same format again, head turned 45 degrees about x");
        // Samples are axis-angle in radians, so (π/4, 0, 0) is 45° about x.
        frame(66_666, 67_666_000L, 2, new float[]{(float) Math.toRadians(45), 0, 0});
        draw();

        say("seek: b(), then frame 4 with the same format and no orientation sample");
        // b() runs before frame 4 is queued, and frame 4 queues no orientation, so the orientation
        // this draw reports follows from the jump alone.
        renderer.b();
        frame(5_000_000, 5_001_000_000L, 2, null);
        draw();
    }

    /** The player's calls for one frame: its format, an axis-angle orientation sample (or none), then the frame on the texture. */
    private void frame(long presentationUs, long releaseNs, int stereoMode, float[] orientation) throws Exception {
        renderer.a(presentationUs, releaseNs, format(stereoMode));
        // A null orientation means no sample is queued for this frame.
        if (orientation != null) renderer.a(presentationUs, orientation);
        arrives(releaseNs);
    }

    private static float[] aboutZ(float degrees) {
        return new float[]{0, 0, (float) Math.toRadians(degrees)};
    }

    private static o format(int stereoMode) {
        o format = o.a(null, "video/avc", 0, null);
        format.q = stereoMode;
        // Every format carries the same projection box, so two frames with the same stereo mode
        // have identical format metadata.
        format.r = EQUIRECTANGULAR;
        return format;
    }

    /** What the platform does when the decoder hands the texture a frame: the frame-available callback. */
    private void arrives(long releaseNs) throws Exception {
        // Set before posting, so that when the renderer latches this frame the shadow reports this
        // frame's release time.
        DecoderTexture.frameTimeNs = releaseNs;
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(texture));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void draw() {
        System.out.println("draw:");
        renderer.a(viewProjection, 0);
    }

    private void say(String step) {
        System.out.println();
        System.out.println("== " + step);
    }
}
