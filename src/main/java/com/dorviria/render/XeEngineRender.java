/*
 * Drives the engine directly on the caller's GL thread. The first onSurfaceChanged sets the
 * library path, starts the engine at that size and reports onPrepared; every call then resizes the
 * engine and forwards the size. Draw calls render the default scene or a given scene id.
 */
package com.dorviria.render;

import android.content.Context;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.XeRenderViewController;

public class XeEngineRender implements  IXeInnerRender {

    private XeRenderViewController.OnPreparedCallback mXeSurfaceCallback;
    private boolean isPrepared;
    private String mRootPath;

    public XeEngineRender(XeRenderViewController.OnPreparedCallback xeSurfaceCallback) {
        mXeSurfaceCallback = xeSurfaceCallback;
    }

    @Override
    public void init(Context context, String libPath) {
        // Only stored here; it reaches the engine when the engine starts in onSurfaceChanged.
        mRootPath = libPath;
        XE3DEngine.getInstance().init(context);
    }

    @Override
    public void onSurfacePrepared() {

    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // isPrepared makes start-up run once per instance; onDestroyed does not reset it, so a
        // later surface change only resizes.
        if (!isPrepared) {
            XE3DEngine.getInstance().setLibraryPath(mRootPath);
            XE3DEngine.getInstance().runEngine(width, height);
            XE3DEngine.getInstance().clearBackground();
            if (mXeSurfaceCallback != null) {
                mXeSurfaceCallback.onPrepared();
            }
            isPrepared = true;

        }
        XE3DEngine.getInstance().resizeWindow(width, height);
        if (mXeSurfaceCallback != null) {
            mXeSurfaceCallback.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame() {
        XE3DEngine.getInstance().render();
    }

    @Override
    public void onDrawFrame(String sceneId) {
        XE3DEngine.getInstance().render(sceneId);
    }

    @Override
    public void onDestroyed() {
        XE3DEngine.getInstance().endEngine();
        if (mXeSurfaceCallback != null) {
            mXeSurfaceCallback.onDestroyed();
        }

    }


}
