/*
 * Copies a texture onto the current render target by drawing one full-viewport quad with a
 * pass-through shader pair. create compiles and links the program and builds the vertex buffers,
 * draw binds the given texture to unit 0 and draws, and destroy deletes the program; draw needs
 * create to have run on the same context.
 */
package com.dorviria.gl.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture over the whole viewport, on the calling thread's current GL context.
 */
public class LazyFilter {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aCoord;\n" +
            "varying vec2 vCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vCoord = aCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vCoord);\n" +
            "}\n";
    /**
     * Clip-space corners in strip order, two floats each: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates for the same corners, so texture coordinate (0,0) lands at the
     * bottom-left of the viewport.
     */
    private static final float[] COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private int mProgram;
    private int mPositionHandle;
    private int mCoordHandle;
    private int mTextureHandle;
    private FloatBuffer mPositions;
    private FloatBuffer mCoords;

    public void create() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        // The shaders are already attached, so deleting them here only marks them to be freed
        // along with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mCoordHandle = GLES20.glGetAttribLocation(mProgram, "aCoord");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture");
        mPositions = toBuffer(POSITIONS);
        mCoords = toBuffer(COORDS);
    }

    public void draw(int texture) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(mTextureHandle, 0);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositions);
        GLES20.glEnableVertexAttribArray(mCoordHandle);
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mCoords);
        // Four strip vertices make two triangles that together cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disabling the arrays and unbinding the texture afterwards keeps this draw from leaving
        // its state behind for other GL code on the same context.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void destroy() {
        // Only the program is a GL object, since the vertex buffers are Java memory; resetting it
        // to 0 makes a second call do nothing.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float in the platform's byte order, since GL reads the memory as native
        // floats; the 8 values here take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, and position(0) rewinds it so GL reads from the
        // first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
