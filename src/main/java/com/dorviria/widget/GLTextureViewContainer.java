/*
 * Creates and removes a GLTextureView on demand and forwards its GL-thread callbacks, without the
 * GL10 and config arguments, to the current IGLRender and ISurfaceListener. Adding the view lets
 * TextureView create its SurfaceTexture and start the GL thread. Removing it detaches the view,
 * after which TextureView reports the SurfaceTexture destroyed and the thread ends through
 * onStopRender and onSurfaceDestroyed.
 */
package com.dorviria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorviria.listener.ISurfaceListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Holds at most one GLTextureView, whose GL thread drives the render set with setGLRender and
 * tells the surface listener when its surface comes and goes.
 */
public class GLTextureViewContainer extends FrameLayout {
    private GLTextureView mGLTextureView;
    private GLTextureView.IGLRender mGLRender;
    private ISurfaceListener mSurfaceListener;

    public GLTextureViewContainer(Context context) {
        this(context, null);
    }

    public GLTextureViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A second add while the view is in does nothing.
     */
    public void add() {
        if (mGLTextureView != null) {
            return;
        }
        mGLTextureView = new GLTextureView(getContext());
        mGLTextureView.setEGLContextClientVersion(2);
        mGLTextureView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // A non-opaque TextureView lets the views behind it show through wherever the drawn alpha
        // is below 1.
        mGLTextureView.setOpaque(false);
        // The renderer is set before the view is added, since the GL thread copies it when the
        // SurfaceTexture becomes available.
        mGLTextureView.setRenderer(new ContainerRenderer());
        addView(mGLTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void remove() {
        if (mGLTextureView != null) {
            removeView(mGLTextureView);
            mGLTextureView = null;
        }
    }

    /**
     * This is read again on the GL thread at each callback, so a render set or cleared later takes
     * effect from the next callback, and null skips the callbacks.
     */
    public void setGLRender(GLTextureView.IGLRender render) {
        mGLRender = render;
    }

    public void requestRender() {
        if (mGLTextureView != null) {
            mGLTextureView.requestRender();
        }
    }

    public void setSurfaceListener(ISurfaceListener listener) {
        mSurfaceListener = listener;
    }

    private class ContainerRenderer implements GLTextureView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // The render is told before the listener, both on creation and on destruction.
            if (mGLRender != null) {
                mGLRender.onSurfaceCreated();
            }
            if (mSurfaceListener != null) {
                mSurfaceListener.onSurfaceCreated();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (mGLRender != null) {
                mGLRender.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mGLRender != null) {
                mGLRender.onDrawFrame();
            }
        }

        @Override
        public void onDestroyed() {
            if (mGLRender != null) {
                mGLRender.onStopRender();
            }
            if (mSurfaceListener != null) {
                mSurfaceListener.onSurfaceDestroyed();
            }
        }
    }
}
