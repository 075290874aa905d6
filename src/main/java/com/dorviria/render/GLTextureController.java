/*
 * Manages the XE3DEngine singleton for a GLTextureView in a container, with paths supplied by
 * subclasses. add() initialises the engine and attaches an inner renderer. When the surface is
 * created, that renderer starts the engine, loads the scene under a new id and replays location
 * frames buffered per track id. Frames that arrive after the load go straight to the engine.
 * remove() and a stopped surface reset the flags, so the next surface repeats the setup.
 */
package com.dorviria.render;

import android.text.TextUtils;

import com.dorviria.listener.ISurfaceListener;
import com.dorviria.widget.GLTextureView;
import com.dorviria.widget.GLTextureViewContainer;
import com.dorviria.xeengine.XE3DEngine;

import java.util.HashMap;
import java.util.Map;

public abstract class GLTextureController {
    private GLTextureViewContainer container;
    private boolean isCreate;
    private boolean isLoadScene;
    private String sceneId;
    /**
     * Frames buffered by track id before load; a later frame for the same id replaces the earlier
     * one, and the map is emptied after replay.
     */
    private Map<Integer, float[]> frames = new HashMap<Integer, float[]>();
    private GLTextureView.IGLRender mRender;

    public GLTextureController(GLTextureViewContainer container) {
        this.container = container;
    }

    public void remove() {
        if (container != null) {
            container.remove();
        }
        isCreate = false;
        isLoadScene = false;
    }

    public boolean isAddedTextureView() {
        // True only while the container holds at least one child view.
        return container != null && container.getChildCount() > 0;
    }

    public void add() {
        XE3DEngine.getInstance().init(container.getContext());
        mRender = new GLRenderImpl();
        if (container != null) {
            container.add();
            container.setGLRender(mRender);
        }
    }


    public void uploadRelationLocation(float[] frame) {
        if (isLoadScene) {
            XE3DEngine.getInstance().updateRelationLocation(frame, sceneId);
        } else {
            // A frame given without a track id is buffered under track id 1, so on replay it goes
            // through the per-track update with that id.
            frames.put(SCENE_MAIN_TRACKID, frame);
        }
    }

    private static final int SCENE_MAIN_TRACKID = 1;

    public void uploadRelationLocationWithTrackId(int trackId, float[] frame) {
        if (isLoadScene) {
            XE3DEngine.getInstance()
                    .updateRelationLocationWithTrackId(trackId, frame, sceneId);
        } else {
            // Buffered until the next surface creation loads a scene and replays it.
            frames.put(trackId, frame);
        }
    }

    public void tickTimeLineAndFrameSequence(long timestamp) {
        if (!TextUtils.isEmpty(sceneId)) {
            XE3DEngine.getInstance()
                    .tickTimeLineAndFrameSequence(timestamp, 0, sceneId);
        }
    }

    public void setScenePath(String scenePath) {
        // The comparison uses getScenePath(), which this method never changes, so a path equal to
        // the subclass's own path is always ignored.
        if (TextUtils.isEmpty(scenePath) || TextUtils.equals(scenePath, getScenePath())) {
            return;
        }
        // A new id is made per change, so draw and tick follow the latest scene even if
        // isLoadScene stays false.
        sceneId = System.currentTimeMillis() + "_" + getLibraryPath();
        XE3DEngine.getInstance()
                .loadSceneWithId(scenePath, sceneId);
        // The engine loads the scene only while it runs; from then on frames go to it.
        if (XE3DEngine.getInstance().isRunning()) {
            isLoadScene = true;
        }
    }

    public abstract String getInternalPath();

    public abstract String getLibraryPath();

    public abstract String getScenePath();

    public void setSurfaceListener(ISurfaceListener l) {
        if (container != null) {
            container.setSurfaceListener(l);
        }
    }

    /**
     * Callbacks from GLTextureView, sharing the controller's flags, scene id and frame buffer.
     */
    private final class GLRenderImpl implements GLTextureView.IGLRender {

        @Override
        public void onStopRender() {
            // The surface is gone: as after remove(), the next surface sets the engine up again.
            isCreate = false;
            isLoadScene = false;
            XE3DEngine.getInstance().endEngine();
        }

        @Override
        public void onSurfaceCreated() {
            if (!isCreate) {
                isCreate = true;
                String libraryPath = getLibraryPath();
                XE3DEngine.getInstance().configResourcePath(getInternalPath(), libraryPath);
                XE3DEngine.getInstance().runEngine();
                XE3DEngine.getInstance().clearBackground();
                // With no scene path, isLoadScene stays false and frames keep buffering until
                // setScenePath loads a scene while the engine runs.
                if (!TextUtils.isEmpty(getScenePath())) {
                    isLoadScene = true;
                    sceneId = System.currentTimeMillis() + "_" + libraryPath;
                    XE3DEngine.getInstance().loadSceneWithId(getScenePath(), sceneId);
                    if (GLTextureController.this.frames != null
                            && GLTextureController.this.frames.size() > 0) {
                        // Each buffered frame is sent against the new sceneId before the buffer is
                        // cleared, so none is replayed twice.
                        for (int trackId : GLTextureController.this.frames.keySet()) {
                            XE3DEngine.getInstance()
                                    .updateRelationLocationWithTrackId(
                                            trackId,
                                            GLTextureController.this.frames.get(trackId),
                                            sceneId);
                        }
                        GLTextureController.this.frames.clear();
                    }
                }
            }
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            XE3DEngine.getInstance().resizeWindow(width, height);
        }

        @Override
        public void onDrawFrame() {
            // Asks the container for another render on every draw, before drawing the current
            // scene.
            container.requestRender();
            if (!TextUtils.isEmpty(sceneId)) {
                XE3DEngine.getInstance().render(sceneId);
            }
        }
    }

}
