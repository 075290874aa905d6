/*
 * Makes an off-screen render target: activateFrameBuffer builds an RGBA texture and a frame buffer
 * that draws into it and leaves that frame buffer bound, so later draws on this context land in
 * the texture, and destroyBuffer deletes both. The getters return the one-element handle arrays,
 * with the GL name at index 0.
 */
package com.dorviria.gl;

import android.opengl.GLES20;

/**
 * A frame buffer with one RGBA colour texture, on the calling thread's current GL context.
 */
public class GLFrameBuffer {
    private int mWidth;
    private int mHeight;
    private int[] mFrameBuffer;
    private int[] mTextureOut;

    /**
     * The size given here is replaced by the one passed to activateFrameBuffer, and no GL object
     * exists until that call.
     */
    public GLFrameBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Creates the frame buffer and its width x height texture, and leaves the frame buffer bound.
     */
    public void activateFrameBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mTextureOut = new int[1];
        GLES20.glGenTextures(1, mTextureOut, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureOut[0]);
        // Null data allocates width x height texels with undefined content, at 4 bytes per texel,
        // e.g. 8,294,400 bytes for 1920 x 1080.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping to edge and a filter that needs no mipmaps keep the texture complete in OpenGL
        // ES 2 even when a side is not a power of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        mFrameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTextureOut[0], 0);
    }

    public int[] getFrameBuffer() {
        return mFrameBuffer;
    }

    public int[] getTextureOut() {
        return mTextureOut;
    }

    /**
     * After this, getFrameBuffer and getTextureOut give null.
     */
    public void destroyBuffer() {
        // The null checks make a second call, or a call before activateFrameBuffer, do nothing.
        if (mFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            mFrameBuffer = null;
        }
        if (mTextureOut != null) {
            GLES20.glDeleteTextures(1, mTextureOut, 0);
            mTextureOut = null;
        }
    }
}
