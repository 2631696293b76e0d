/*
 * Checks, by reflection on the renderer's private fields, that a queued format and orientation
 * take effect only at the first draw after a frame arrives on the texture, and only once. Each
 * test gets the texture from the renderer, queues calls, fires the platform's frame-available
 * event, and draws with an identity view matrix. It then reads the projection held by
 * projectionRenderer and a copy of rotationMatrix. The helpers share no state, and every test
 * builds its own renderer.
 */
package com.google.android.exoplayer2.ui.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Looper;

import com.google.android.exoplayer2.n.a.d;
import com.google.android.exoplayer2.o;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FrameRendererTest {
    /**
     * Both stay identity: IDENTITY is the orientation expected after a jump, and VIEW is the
     * matrix every draw receives.
     */
    private static final float[] IDENTITY = new float[16];
    private static final float[] VIEW = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
        Matrix.setIdentityM(VIEW, 0);
    }

    /** What the platform does when the decoder hands the texture a frame. */
    private static void frameArrives(SurfaceTexture texture) throws Exception {
        // postEventFromNative is private, so reflection is needed to reach it. It queues the
        // frame-available callback on the main looper, and idle() runs that callback before the
        // test draws.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(texture));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(c renderer, String name) throws Exception {
        Field field = c.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(renderer);
    }

    private static d projection(c renderer) throws Exception {
        return ((b) field(renderer, "projectionRenderer")).projection;
    }

    private static float[] orientation(c renderer) throws Exception {
        // Cloned so that a later draw cannot change a matrix already read for an assertion.
        return ((float[]) field(renderer, "rotationMatrix")).clone();
    }

    private static o format(int stereoMode) {
        o format = o.a(null, "video/avc", 0, null);
        // The tests use q as the stereo mode they later expect to read back as projection(...).a.
        format.q = stereoMode;
        return format;
    }

    /**
     * The tests expect the axis-angle samples (0, 0, π/2) and (0, 0, π) to latch as rotationZ(90)
     * and rotationZ(180).
     */
    private static float[] rotationZ(float degrees) {
        float[] matrix = new float[16];
        Matrix.setRotateM(matrix, 0, degrees, 0, 0, 1);
        return matrix;
    }

    @Test
    public void latchesEachFramesProjectionAndOrientationOnce() throws Exception {
        c renderer = new c();
        SurfaceTexture texture = renderer.a();
        renderer.a(0L, 0L, format(2));
        // An axis-angle sample of π/2 about z, which the draw below should latch within 1e-5 of
        // rotationZ(90).
        renderer.a(0L, new float[]{0, 0, (float) Math.PI / 2});
        frameArrives(texture);
        renderer.a(VIEW, 0);
        assertEquals(2, projection(renderer).a);
        assertArrayEquals(rotationZ(90), orientation(renderer), 1e-5f);

        // A second format and orientation are queued with no frame after them, so the next draw
        // must still show mode 2 and 90°.
        renderer.a(0L, 0L, format(1));
        renderer.a(0L, new float[]{0, 0, (float) Math.PI});
        renderer.a(VIEW, 0);   // no new frame: nothing is latched
        assertEquals(2, projection(renderer).a);
        assertArrayEquals(rotationZ(90), orientation(renderer), 1e-5f);
        frameArrives(texture);
        renderer.a(VIEW, 0);
        assertEquals(1, projection(renderer).a);
        assertArrayEquals(rotationZ(180), orientation(renderer), 1e-5f);

        renderer.b();   // a jump: queued orientations are dropped and the next frame starts from identity
        // This sample is queued between two jumps and is dropped by the second, so the test
        // expects exact identity, with zero tolerance.
        renderer.a(0L, new float[]{0, 0, 1});
        renderer.b();
        frameArrives(texture);
        renderer.a(VIEW, 0);
        assertArrayEquals(IDENTITY, orientation(renderer), 0f);
    }

    @Test
    public void onlyAChangedFormatQueuesAProjectionAndMinusOneTakesTheDefault() throws Exception {
        c renderer = new c();
        SurfaceTexture texture = renderer.a();
        // The default mode given here is what a format carrying -1 resolves to, so the first draw
        // expects mode 1.
        renderer.a(1);
        renderer.a(0L, 0L, format(-1));
        frameArrives(texture);
        renderer.a(VIEW, 0);
        d first = projection(renderer);
        assertEquals(1, first.a);

        renderer.a(0L, 0L, format(-1));   // same stereo mode and metadata: nothing new
        frameArrives(texture);
        renderer.a(VIEW, 0);
        // assertSame, rather than comparing the mode, shows that the repeated format queued no new
        // projection object.
        assertSame(first, projection(renderer));

        renderer.a(0L, 0L, format(0));
        frameArrives(texture);
        renderer.a(VIEW, 0);
        // Changing the mode from -1 to 0 must queue a fresh projection object whose mode is 0.
        assertNotSame(first, projection(renderer));
        assertEquals(0, projection(renderer).a);
    }
}
