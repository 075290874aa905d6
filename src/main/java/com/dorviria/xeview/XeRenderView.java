/*
 * Hosts either a GLSurfaceView or a GLTextureView, chosen in prepare from the config, and forwards
 * that view's GL renderer events to one XeSurfaceCallback. config must be called before prepare,
 * because prepare reads mConfig without a null check. A shared EGL context factory takes effect
 * only if it is set before prepare, which is when the factory fields are read. Touch input is
 * copied into arrays, and each touch phase is queued on the XE3DEngine event queue as a call on
 * the engine's XEWindow.
 */
package com.dorviria.xeview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.dorviria.test.Logger;
import com.dorviria.widget.GLTextureView;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class XeRenderView extends FrameLayout {
    /**
     * prepare creates only one of these two views, according to mConfig; every method that uses
     * them null-checks both.
     */
    GLSurfaceView mGLSurfaceView;
    GLTextureView mGLTextureView;
    /**
     * While these are null, the GL view uses its default context creation.
     */
    GLTextureView.EGLContextFactory mTextureFactory;
    GLSurfaceView.EGLContextFactory mSurfaceFactory;

    /**
     * Receives surface, frame and destroy events from whichever renderer prepare installed.
     */
    XeSurfaceCallback mXeSurfaceCallback;
    XeViewConfig mConfig;
    /**
     * When false, only the pointer with index 0 (for down and up) or id 0 (for move and cancel)
     * reaches the engine.
     */
    private boolean isMultipleTouchEnabled = true;
    public XeRenderView(Context context) {
        this(context, null);
    }


    public XeRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the view take focus in touch mode; setTouchEnable can turn this off again.
        setFocusableInTouchMode(true);
    }


    public void config(XeViewConfig config) {
        mConfig = config;
    }


    /**
     * Builds a factory whose contexts share GL objects with sharedContext. prepare installs it
     * only when this is called first.
     */
    public void setSurfaceSharedContext(final EGLContext sharedContext) {
        mSurfaceFactory = new GLSurfaceView.EGLContextFactory() {
            private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                // Requests client version 2, matching setEGLContextClientVersion(2) in prepare;
                // EGL_NONE ends the attribute list.
                int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                return egl.eglCreateContext(display, eglConfig, sharedContext, attrib_list);
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display,
                                       EGLContext context) {
                // A failed destroy is only logged, not thrown.
                if (!egl.eglDestroyContext(display, context)) {
                    Log.e("xeview...", "destroyContext: ");
                }
            }
        };
    }


    /**
     * Stores a factory for the texture-view path. As with the surface factory, it is used only if
     * set before prepare.
     */
    public void setTextureSharedCotnext(final EGLContext sharedContext) {
        mTextureFactory = new TextureViewContextFactory(sharedContext);
    }

    /**
     * Creates GL texture-view contexts that share objects with the context given at construction,
     * using the same attributes as the surface-view factory.
     */
    private class TextureViewContextFactory implements GLTextureView.EGLContextFactory {
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        EGLContext mEGLContext;

        public TextureViewContextFactory(final EGLContext sharedContext) {
            mEGLContext = sharedContext;
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            return egl.eglCreateContext(eglDisplay, eglConfig, mEGLContext, attrib_list);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext eglContext) {
            if (!egl.eglDestroyContext(eglDisplay, eglContext)) {
                Log.e("xeview...", "destroyContext: ");
            }
        }
    }

    private boolean isTouchModeEnable = true;//用于控制用户所绑定的事件是否响应引擎区域的触摸

    /**
     * Applies one switch in four places: the view's enabled state, the flag onTouchEvent checks,
     * this view's focusability, and the focusability of whichever GL child exists.
     */
    public void setTouchEnable(boolean enable){
        setEnabled(enable);
        setTouchModeEnable(enable);
        setFocusableInTouchMode(enable);

        if(mGLSurfaceView != null){
            mGLSurfaceView.setFocusableInTouchMode(enable);
        }

        if(mGLTextureView != null){
            mGLTextureView.setFocusableInTouchMode(enable);
        }
    }


    /**
     * removeAllViews drops any GL view from an earlier prepare, so each call builds a fresh child
     * that fills this layout.
     */
    public void prepare(XeSurfaceCallback xeSurfaceCallback) {
        mXeSurfaceCallback = xeSurfaceCallback;
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        removeAllViews();
        if (mConfig.mRenderViewImpl == XeViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW) {
            mGLSurfaceView = new GLSurfaceView(getContext());
            // GLSurfaceView needs client version, config chooser and context factory set before
            // setRenderer. Calling them after setRenderer throws IllegalStateException, so this
            // order must stay.
            mGLSurfaceView.setEGLContextClientVersion(2);
            // Chooses 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
            // stencil.
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // A translucent format, a zero background colour and z-order on top place the surface
            // above the window, with its alpha kept.
            mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            mGLSurfaceView.setBackgroundColor(0);

            mGLSurfaceView.setZOrderOnTop(true);

            // The holder callback exists only to report surface destruction, because
            // GLSurfaceView.Renderer has no destroy method.
            mGLSurfaceView.getHolder().addCallback(new GLSurfaceCallback());
            if (mSurfaceFactory != null) {
                mGLSurfaceView.setEGLContextFactory(mSurfaceFactory);
            }

            mGLSurfaceView.setRenderer(new GLSurfaceRender());

            addView(mGLSurfaceView, layoutParams);
        } else {
            mGLTextureView = new GLTextureView(getContext());
            mGLTextureView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            mGLTextureView.setEGLContextClientVersion(2);
            // A non-opaque texture view lets transparent pixels show what lies beneath.
            mGLTextureView.setOpaque(false);
            if (mTextureFactory != null) {
                mGLTextureView.setEGLContextFactory(mTextureFactory);
            }
            mGLTextureView.setRenderer(new GLTextureRender());
            addView(mGLTextureView, layoutParams);
        }

    }

    /**
     * Asks whichever GL view exists to draw another frame.
     */
    public void requestRender() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.requestRender();
        }
        if (mGLTextureView != null) {
            mGLTextureView.requestRender();
        }
    }

    /**
     * Only the surface view is resumed; the texture view gets no call here or in onPause.
     */
    public void onResume() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
    }

    public void onPause() {
        Logger.d("lcc_onPause");
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
    }

    /**
     * The renderer classes below call these methods from the GL view: onSurfacePrepared when the
     * surface is created, onSurfaceChanged on each size change, onDrawFrame for each frame and
     * onDestroyed when the surface goes away.
     */
    public interface XeSurfaceCallback {

        void onSurfacePrepared();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onDestroyed();
    }


    /**
     * GLSurfaceView calls these methods on its own render thread, so the callback runs there too.
     */
    private class GLSurfaceRender implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfacePrepared();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDrawFrame();
            }
        }
    }

    /**
     * SurfaceHolder callbacks run on the view's UI thread, not the render thread. Only
     * surfaceDestroyed does more than log.
     */
    private class GLSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.d("surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.d("surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.d("surfaceDestroyed");
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDestroyed();
            }
        }
    }

    /**
     * GLTextureView's renderer has its own onDestroyed, so the texture path needs no holder
     * callback.
     */
    private class GLTextureRender implements GLTextureView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfacePrepared();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDrawFrame();
            }
        }

        @Override
        public void onDestroyed() {
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onDestroyed();
            }
        }
    }


    /**
     * When touch mode is off, the event gets the default FrameLayout handling. Otherwise every
     * event is consumed, including those that queue nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isTouchModeEnable){
            return super.onTouchEvent(event);
        }

        // The pointer data is copied out because the MotionEvent is recycled after this method
        // returns, while the queued tasks run later.
        final int pointerNumber = event.getPointerCount();
        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];
        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }

        final XE3DEngine engine = XE3DEngine.getInstance();
        final XEWindow window = engine.getWindow();
        // If the engine has no window yet, the event is consumed and dropped.
        if(window == null){
            return true;
        }

        // On begin and on the last end the whole pointer set goes to the engine; when one of
        // several pointers lifts, only that pointer ends.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                engine.queueEvent(new Runnable(){
                    @Override
                    public void run() {
                        window.handleTouchesBegin(pointerNumber,ids,xs,ys);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_UP:{
                engine.queueEvent(new Runnable(){
                    @Override
                    public void run() {
                        window.handleTouchesEnd(pointerNumber,ids,xs,ys);
                    }
                });
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // Shifting the action leaves the pointer index. For example, action 0x0105 shifted
                // by 8 gives index 1, the second pointer.
                int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // With multi-touch on, a new pointer resends the whole pointer set as a begin,
                // including pointers already down.
                if (!isMultipleTouchEnabled && indexPointerDown != 0) {
                    break;
                }
                engine.queueEvent(new Runnable(){
                    @Override
                    public void run() {
                        window.handleTouchesBegin(pointerNumber,ids,xs,ys);
                    }
                });
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (!isMultipleTouchEnabled && indexPointUp != 0) {
                    break;
                }
                // Only the lifted pointer is ended. For example, with ids {0, 1} and index 1, the
                // engine receives id 1 and its x and y alone.
                final int[] idsUp = {ids[indexPointUp]};
                final float[] xsUp = {xs[indexPointUp]};
                final float[] ysUp = {ys[indexPointUp]};
                engine.queueEvent(new Runnable(){
                    @Override
                    public void run() {
                        window.handleTouchesEnd(idsUp.length,idsUp,xsUp,ysUp);
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // This matches on pointer id 0, not index 0, and queues a move only for that
                // pointer. If id 0 is not present, nothing is queued.
                if (!isMultipleTouchEnabled) {
                    for (int i = 0; i < pointerNumber; i++) {
                        if (ids[i] == 0) {
                            final int[] idsMove = {0};
                            final float[] xsMove = {xs[i]};
                            final float[] ysMove = {ys[i]};
                            engine.queueEvent(new Runnable(){
                                @Override
                                public void run() {

                                    window.handleTouchesMove(idsMove.length,idsMove,xsMove,ysMove);
                                }
                            });
                            return true;
                        }
                    }
                    return true;
                } else {

                    engine.queueEvent(new Runnable(){
                        @Override
                        public void run() {

                            window.handleTouchesMove(pointerNumber,ids,xs,ys);
                        }
                    });
                }
                break;
            // Single-touch mode reports a cancel for pointer id 0, multi-touch mode for all
            // pointers.
            case MotionEvent.ACTION_CANCEL:
                if (!isMultipleTouchEnabled) {
                    for (int i = 0; i < pointerNumber; i++) {
                        if (ids[i] == 0) {
                            final int[] idsCancel = {0};
                            final float[] xsCancel = {xs[i]};
                            final float[] ysCancel = {ys[i]};
                            engine.queueEvent(new Runnable(){
                                @Override
                                public void run() {
                                    window.handleTouchesCancel(idsCancel.length,idsCancel,xsCancel,ysCancel);
                                }
                            });
                            return true;
                        }
                    }
                    return true;
                } else {

                    engine.queueEvent(new Runnable(){
                        @Override
                        public void run() {
                            window.handleTouchesCancel(pointerNumber,ids,xs,ys);
                        }
                    });
                }
                break;
        }
        return true;
    }

    /**
     * Read on every touch event, so a change applies from the next event.
     */
    public void setMultipleTouchEnabled(boolean enabled) {
        this.isMultipleTouchEnabled = enabled;
    }

    /**
     * Sets only the flag onTouchEvent checks, leaving enabled state and focus as they are.
     */
    public void setTouchModeEnable(boolean enable) {
        this.isTouchModeEnable = enable;
    }
}
