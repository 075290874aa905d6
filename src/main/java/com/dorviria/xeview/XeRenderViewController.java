/*
 * Connects an XeRenderView to an IXeInnerRender and the XE3DEngine singleton. The call order is
 * bindView (stores the view and inits the engine), then config, then prepare. prepare picks and
 * initialises the inner render, then hands this object to the view as its surface callback.
 * Surface events from the view are forwarded to the inner render. onDrawFrame limits the frame
 * rate and draws using the latest scene id set by loadScene.
 */
package com.dorviria.xeview;

import android.text.TextUtils;

import com.dorviria.render.IXeInnerRender;
import com.dorviria.render.XeEngineRender;
import com.dorviria.render.XeSharedEngineRender;
import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;

public class XeRenderViewController implements IXeRenderViewController, XeRenderView.XeSurfaceCallback {
    private IXeInnerRender mXeInnerRender;
    private XeRenderView mXeRenderView;
    private XeViewConfig mConfig;
    /**
     * Time of the last requestRender, in milliseconds; it starts at 0, so the first frame never
     * sleeps.
     */
    private long mLastRenderTime;
    private String mSceneId;

    @Override
    public void bindView(XeRenderView view) {
        mXeRenderView = view;
        XE3DEngine.getInstance().init(view.getContext());
    }


    @Override
    public void config(XeViewConfig config) {
        mConfig = config;
        mXeRenderView.config(config);
    }

    @Override
    public void prepare(OnPreparedCallback callback) {
        // The shared render is chosen only for RENDER_IMPL_SHARED; any other value gets
        // XeEngineRender.
        if (mConfig.mRenderImpl == XeViewConfig.RENDER_IMPL_SHARED) {
            mXeInnerRender = new XeSharedEngineRender(callback);
        } else {
            mXeInnerRender = new XeEngineRender(callback);
        }

        mXeInnerRender.init(mXeRenderView.getContext(),mConfig.mRootPath);
        // The inner render is created and initialised first, so surface callbacks that reach this
        // object find mXeInnerRender set.
        mXeRenderView.prepare(this);
    }

    @Override
    public void loadScene(final String scenePath) {
        // The id is the path plus the current milliseconds, e.g. "a/b" at 123456 gives
        // "a/b123456". The task loads the id of its own call, even if another call comes first.
        final String sceneId = scenePath+System.currentTimeMillis();
        // Set right away, so the next frame may pass the new id before the queued load has run.
        mSceneId = sceneId;
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                XE3DEngine.getInstance().loadSceneWithId(scenePath,sceneId);
            }
        });
    }

    @Override
    public void onResume() {
        mXeRenderView.onResume();
    }

    @Override
    public void onPause() {
        Logger.d("onPause .....");
        mXeRenderView.onPause();
    }

    @Override
    public void onSurfacePrepared() {
        mXeInnerRender.onSurfacePrepared();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        mXeInnerRender.onSurfaceChanged(width, height);
        Logger.d("onPrepared");
    }

    @Override
    public void onDrawFrame() {
        long now = System.currentTimeMillis();
        // At mFrameRate 30 the interval is 1000/30 = 33 ms: 10 ms after the last render it sleeps
        // 23 ms, and after 40 ms it does not sleep. mFrameRate must be above zero, or the division
        // throws ArithmeticException.
        int interval = 1000 / (mConfig == null ? 30 : mConfig.mFrameRate);
        long renderInterval = now - mLastRenderTime;
        long sleepTime = renderInterval > interval ? 0 : interval - renderInterval;
        if (sleepTime > 0) {
            try {
                // This sleep runs on the GL thread that called onDrawFrame, delaying the frame it
                // is drawing.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                Logger.printStakeTrace(e);
            }
        }
        if (mXeRenderView != null) {
            // The time is taken after the sleep, so the next interval is measured from this
            // request.
            mLastRenderTime = System.currentTimeMillis();
            mXeRenderView.requestRender();
        }

        // Before any loadScene, mSceneId is null and the frame is drawn without a scene id.
        if(TextUtils.isEmpty(mSceneId)){
            mXeInnerRender.onDrawFrame();
        }else{
            mXeInnerRender.onDrawFrame(mSceneId);
        }
        Logger.d("onDrawFrame");
    }

    @Override
    public void onDestroyed() {
        mXeInnerRender.onDestroyed();
        Logger.d("onDestroyed");
    }


    public interface OnPreparedCallback {
        void onPrepared();

        void onSurfaceChanged(int width, int height);

        void onDestroyed();
    }
}
