/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.ui.a;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.android.exoplayer2.n.a.d;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A plain projection renderer: it draws the video texture on one quad through the view-projection
 * matrix, taking the eye's half of the frame for stereo video. It draws nothing until a projection
 * is set. Each draw is logged (tag ProjectionRenderer) with the stereo mode and matrix it was given.
 */
final class b {
    private static final String VERTEX_SHADER = "uniform mat4 uMvp; uniform vec4 uCrop;"
            + " attribute vec4 aPosition; attribute vec2 aTex; varying vec2 vTex;"
            + " void main() { gl_Position = uMvp * aPosition; vTex = uCrop.xy + aTex * uCrop.zw; }";
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; uniform samplerExternalOES uTexture; varying vec2 vTex;"
            + " void main() { gl_FragColor = texture2D(uTexture, vTex); }";
    /** x, y, z, u, v of a quad one unit in front of the viewer. */
    private static final float[] QUAD = {-1, -1, -1, 0, 1, 1, -1, -1, 1, 1, -1, 1, -1, 0, 0, 1, 1, -1, 1, 0};

    private final FloatBuffer vertices = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private int program;
    d projection = null;

    /** True for the stereo modes this renderer can split: mono, top-bottom and left-right. */
    static boolean a(d projection) {
        // Only the stereo mode is checked here, while ExoPlayer's check also looks at the
        // projection's meshes.
        return projection.a >= 0 && projection.a <= 2;
    }

    void a() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        a.a();
    }

    void b(d projection) {
        if (a(projection)) this.projection = projection;
    }

    /** eye: 0 both or left, 1 left, 2 right. */
    void a(int texture, float[] mvp, int eye) {
        if (projection == null) {
            Log.d("ProjectionRenderer", "no projection yet: nothing drawn");
            return;
        }
        // This log runs on every drawn frame, and ExoPlayer's renderer writes no such log.
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < 4; row++) {
            rows.append(row == 0 ? "" : " | ").append(String.format(java.util.Locale.ROOT, "%6.3f %6.3f %6.3f %6.3f",
                    mvp[row], mvp[4 + row], mvp[8 + row], mvp[12 + row]));
        }
        Log.d("ProjectionRenderer", "draw texture " + texture + ", eye " + eye + ", stereo mode " + projection.a
                + ", mvp rows [" + rows + "]");
        float[] crop = {0, 0, 1, 1};
        if (projection.a == 1) {
            crop[3] = 0.5f;
            crop[1] = eye == 2 ? 0.5f : 0;
        } else if (projection.a == 2) {
            crop[2] = 0.5f;
            crop[0] = eye == 2 ? 0.5f : 0;
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uCrop"), 1, crop, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices);
        vertices.position(3);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        a.a();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
