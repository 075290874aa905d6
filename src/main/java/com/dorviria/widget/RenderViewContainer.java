/*
 * Wraps a new GLSurfaceView for each renderer given and forwards the host's pause and resume to
 * it; both do nothing until setRender has run.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the GLSurfaceView that draws a renderer, and hands it the host's pause and resume.
 */
public class RenderViewContainer extends FrameLayout {
    private GLSurfaceView mGLSurfaceView;

    public RenderViewContainer(Context context) {
        this(context, null);
    }

    public RenderViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new renderer replaces the GLSurfaceView of an earlier one.
     */
    public void setRender(GLSurfaceView.Renderer renderer) {
        // removeAllViews drops every child of this layout, not only an earlier GLSurfaceView.
        removeAllViews();
        mGLSurfaceView = new GLSurfaceView(getContext());
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // The version and config are set before setRenderer, as GLSurfaceView requires, and
        // setRenderer starts its render thread.
        mGLSurfaceView.setRenderer(renderer);
        addView(mGLSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onPause() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
    }

    public void onResume() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
    }
}
