/*
 * Drives the shared XE3DEngine singleton from a GLSurfaceView renderer. On the first surface
 * creation it sets the resource paths, starts the engine, clears the background and loads the
 * scene under a fresh id; each draw then renders that id. A location frame uploaded before the
 * scene is marked loaded is held and replayed once after the load. onPause and onDestroy end the
 * engine and clear isCreate, so the next surface creation repeats the whole setup.
 */
package com.dorviria.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.dorviria.xeengine.XE3DEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRender implements GLSurfaceView.Renderer {
    private String internalPath;
    private String libraryPath;
    private String scenePath;

    /**
     * Guards engine setup so it runs once per surface creation; onPause and onDestroy clear it.
     */
    private boolean isCreate;
    /**
     * Once true, location frames go straight to the engine instead of being held.
     */
    private boolean isLoadScene;
    private String sceneId;
    /**
     * Holds only the latest early frame; a second upload before load replaces the first.
     */
    private float[] frame;

    public EngineRender(Context context, String internalPath, String libraryPath, String scenePath) {
        this.internalPath = internalPath;
        this.libraryPath = libraryPath;
        this.scenePath = scenePath;
        XE3DEngine.getInstance().init(context);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (!isCreate) {
            isCreate = true;
            XE3DEngine.getInstance().configResourcePath(internalPath, libraryPath);
            XE3DEngine.getInstance().runEngine();
            XE3DEngine.getInstance().clearBackground();
            if (!TextUtils.isEmpty(scenePath)) {
                isLoadScene = true;
                // The id is current millis plus the library path, e.g. millis 1234 and path "lib"
                // give "1234_lib", so each load gets a distinct id.
                sceneId = System.currentTimeMillis() + "_" + libraryPath;
                XE3DEngine.getInstance().loadSceneWithId(scenePath, sceneId);
                // A frame uploaded before the scene loaded was held in frame and is applied here
                // once, against the new sceneId.
                if (frame != null) {
                    XE3DEngine.getInstance().uploadRelationLocation(frame, sceneId);
                    frame = null;
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        XE3DEngine.getInstance().resizeWindow(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        gl10.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // With no scene id yet, only the clear color is set and nothing is rendered.
        if (!TextUtils.isEmpty(sceneId)) {
            XE3DEngine.getInstance().render(sceneId);
        }
    }

    public void onPause() {
        isCreate = false;
        XE3DEngine.getInstance().endEngine();
    }

    public void onDestroy() {
        isCreate = false;
        XE3DEngine.getInstance().endEngine();
    }

    public void uploadRelationLocation(float[] frame) {
        if (isLoadScene) {
            XE3DEngine.getInstance().uploadRelationLocation(frame, sceneId);
        } else {
            this.frame = frame;
        }
    }

    public void setScenePath(String scenePath) {
        if (!TextUtils.isEmpty(scenePath) && !TextUtils.equals(scenePath, this.scenePath)) {
            this.scenePath = scenePath;
            // A changed path always gets a new id, so render and tick switch to the new scene.
            sceneId = System.currentTimeMillis() + "_" + libraryPath;
            XE3DEngine.getInstance().loadSceneWithId(this.scenePath, sceneId);
            // The engine loads the scene only while it runs; from then on frames go to it.
            if (XE3DEngine.getInstance().isRunning()) {
                isLoadScene = true;
            }
        }
    }

    public void tickTimeLineAndFrameSequence(long timestamp) {
        // Ticking is skipped until a scene id exists.
        if (!TextUtils.isEmpty(sceneId)) {
            XE3DEngine.getInstance()
                    .tickTimeLineAndFrameSequence(timestamp, 0, sceneId);
        }
    }
}
