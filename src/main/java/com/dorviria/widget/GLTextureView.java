/*
 * Connects TextureView's surface callbacks, which arrive on the UI thread, to a private render
 * thread. onSurfaceTextureAvailable creates and starts a GLThread that snapshots the view's
 * settings; size changes and requestRender only set flags under the thread's monitor and wake it;
 * and onSurfaceTextureDestroyed blocks until the thread has torn down its EGL objects. The
 * Renderer is called only from that thread.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders on its own GL thread, as GLSurfaceView does on a surface. The thread
 * starts when the SurfaceTexture is available, makes an EGL10 context on it, draws a frame after
 * each size change and each requestRender, and ends, telling the renderer onDestroyed, when the
 * SurfaceTexture goes. The config, client version, factory and renderer are read when it starts.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    // 0x3098 is EGL_CONTEXT_CLIENT_VERSION.
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    /**
     * Red, green, blue, alpha, depth and stencil bit sizes, in that order, as GLThread.run reads
     * them.
     */
    private int[] mConfigSizes = {8, 8, 8, 8, 16, 0};
    private int mClientVersion = 2;
    private EGLContextFactory mContextFactory = new DefaultContextFactory();
    private Renderer mRenderer;
    private GLThread mGLThread;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize,
                                    int depthSize, int stencilSize) {
        mConfigSizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    public void setEGLContextClientVersion(int version) {
        mClientVersion = version;
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        mContextFactory = factory;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Before the surface exists or after it is gone there is no thread and the request is dropped;
     * the local copy keeps the null check and the call on one object.
     */
    public void requestRender() {
        GLThread thread = mGLThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The GLThread's field initialisers copy the renderer, factory, sizes and version now, so
        // setters called later only affect the next surface.
        mGLThread = new GLThread(surface, width, height);
        mGLThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mGLThread != null) {
            mGLThread.onSizeChanged(width, height);
        }
    }

    /**
     * Waits for the GL thread to let go of the SurfaceTexture, which TextureView then releases.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mGLThread != null) {
            // This runs on the UI thread and blocks it until run has returned and the EGL surface
            // on this SurfaceTexture has been destroyed.
            mGLThread.finish();
            mGLThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    /**
     * All calls come on the GL thread, with its context current.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onDestroyed();
    }

    /**
     * The GL-free form of Renderer that GLTextureViewContainer drives; onStopRender comes when the
     * surface goes.
     */
    public interface IGLRender {
        void onStopRender();

        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();
    }

    private class DefaultContextFactory implements EGLContextFactory {
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // This reads the view's mClientVersion at the moment GLThread.run calls it, not the
            // copy the thread took.
            int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, mClientVersion, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        private final Renderer mThreadRenderer = mRenderer;
        private final EGLContextFactory mFactory = mContextFactory;
        private final int[] mSizes = mConfigSizes;
        private final int mVersion = mClientVersion;
        private int mWidth;
        private int mHeight;
        /**
         * Both start true, so the first pass of the loop calls onSurfaceChanged with the initial
         * size and draws a frame without waiting.
         */
        private boolean mSizeChanged = true;
        private boolean mRenderRequested = true;
        private boolean mExit;

        GLThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView-GLThread");
            mSurfaceTexture = surfaceTexture;
            mWidth = width;
            mHeight = height;
        }

        synchronized void requestRender() {
            mRenderRequested = true;
            notifyAll();
        }

        /**
         * Only the latest size is kept, so two changes before the thread wakes give one
         * onSurfaceChanged with the second size.
         */
        synchronized void onSizeChanged(int width, int height) {
            mWidth = width;
            mHeight = height;
            mSizeChanged = true;
            notifyAll();
        }

        void finish() {
            synchronized (this) {
                mExit = true;
                notifyAll();
            }
            try {
                // If the caller is interrupted while waiting, its interrupt flag is set again and
                // finish returns before the thread has ended.
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            // A version of 3 or above asks for an ES 3 renderable config, and anything lower asks
            // for ES 2.
            int[] configSpec = {
                    EGL10.EGL_RED_SIZE, mSizes[0],
                    EGL10.EGL_GREEN_SIZE, mSizes[1],
                    EGL10.EGL_BLUE_SIZE, mSizes[2],
                    EGL10.EGL_ALPHA_SIZE, mSizes[3],
                    EGL10.EGL_DEPTH_SIZE, mSizes[4],
                    EGL10.EGL_STENCIL_SIZE, mSizes[5],
                    EGL10.EGL_RENDERABLE_TYPE, mVersion >= 3 ? EGL_OPENGL_ES3_BIT : EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // This throws before the try block, so in that case the renderer gets neither
            // onSurfaceCreated nor onDestroyed.
            if (!egl.eglChooseConfig(display, configSpec, configs, 1, numConfigs) || numConfigs[0] == 0) {
                throw new IllegalArgumentException("no EGL config matches the config chooser");
            }
            EGLContext context = mFactory.createContext(egl, display, configs[0]);
            EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], mSurfaceTexture, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            GL10 gl = (GL10) context.getGL();
            try {
                mThreadRenderer.onSurfaceCreated(gl, configs[0]);
                while (true) {
                    boolean sizeChanged;
                    int width;
                    int height;
                    synchronized (this) {
                        // Waits until there is an exit, a render request or a size change; several
                        // requestRender calls before one wake-up collapse into a single frame.
                        while (!mExit && !mRenderRequested && !mSizeChanged) {
                            wait();
                        }
                        // Exit wins over pending work, so a frame requested just before finish is
                        // never drawn.
                        if (mExit) {
                            break;
                        }
                        // The flags and size are copied and cleared under the lock and the
                        // renderer runs outside it, so requestRender and onSizeChanged never wait
                        // for a frame; a request that arrives during a frame sets the flag again
                        // and causes one more pass.
                        sizeChanged = mSizeChanged;
                        width = mWidth;
                        height = mHeight;
                        mSizeChanged = false;
                        mRenderRequested = false;
                    }
                    if (sizeChanged) {
                        mThreadRenderer.onSurfaceChanged(gl, width, height);
                    }
                    mThreadRenderer.onDrawFrame(gl);
                    // Swapping after onDrawFrame posts the finished frame to the SurfaceTexture
                    // for TextureView to show.
                    egl.eglSwapBuffers(display, surface);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // onDestroyed runs while the context is still current, so the renderer can still
                // free its GL objects; being in finally, it also runs when onSurfaceCreated or a
                // frame throws.
                mThreadRenderer.onDestroyed();
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                mFactory.destroyContext(egl, display, context);
                egl.eglTerminate(display);
            }
        }
    }
}
