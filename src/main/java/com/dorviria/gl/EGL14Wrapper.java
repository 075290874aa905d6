/*
 * Makes an OpenGL ES 2 context with a 1 by 1 pbuffer on the default EGL display, optionally
 * sharing objects with a given context, and makes it current on the calling thread.
 * createDummyScreenEgl must run first; makeCurrent rebinds the same context and surface later, and
 * releaseEgl unbinds and destroys them.
 */
package com.dorviria.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An OpenGL ES 2 context on a small off-screen surface, sharing its objects with another context.
 * All calls are for the thread that renders with it.
 */
public class EGL14Wrapper {
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    public void createDummyScreenEgl(EGLContext shared) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes into version[0] and the minor into version[1] of the same array.
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        }
        int[] configSpec = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one config is asked for, and a call that succeeds yet matches none leaves
        // numConfigs[0] at 0, which is treated as a failure too.
        if (!EGL14.eglChooseConfig(mDisplay, configSpec, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());
        }
        int[] contextSpec = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // A null shared context means the new context shares objects with no other context.
        mContext = EGL14.eglCreateContext(mDisplay, configs[0],
                shared == null ? EGL14.EGL_NO_CONTEXT : shared, contextSpec, 0);
        int[] surfaceSpec = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceSpec, 0);
        if (mContext == EGL14.EGL_NO_CONTEXT || mSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("EGL context or surface failed: " + EGL14.eglGetError());
        }
        // Every failure above throws before this point, so the context is made current only when
        // display, config, context and surface all succeeded.
        makeCurrent();
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    /**
     * The display stays initialised, since other contexts of this process use it.
     */
    public void releaseEgl() {
        // Unbinding first means neither the surface nor the context is current on this thread when
        // they are destroyed.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglReleaseThread();
        mSurface = EGL14.EGL_NO_SURFACE;
        mContext = EGL14.EGL_NO_CONTEXT;
    }
}
