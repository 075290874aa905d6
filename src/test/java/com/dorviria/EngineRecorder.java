package com.dorviria;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XESceneFilterManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records, for the tests, what the engine is asked to render and which scene calls it gets; the
 * calls still go on to the engine.
 */
public final class EngineRecorder {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /** Puts recording parts into the engine once, ends it if it runs and forgets what was recorded. */
    public static XE3DEngine reset() {
        XE3DEngine engine = XE3DEngine.getInstance();
        if (!(engine.getDirector() instanceof Director)) {
            ReflectionHelpers.setField(engine, "director", new Director());
            ReflectionHelpers.setField(engine, "sceneFilterManager", new Scenes());
        }
        engine.endEngine();
        engine.clearEvent();
        engine.setOnThisFrameFinishCallback(null);
        calls.clear();
        return engine;
    }

    private static class Director extends XEDirector {
        @Override
        public void render() {
            super.render();
            calls.add("render");
        }

        @Override
        public void render(String fboName) {
            super.render(fboName);
            calls.add("render " + fboName);
        }
    }

    private static class Scenes extends XESceneFilterManager {
        @Override
        public void loadSceneWithId(String scenePath, String sceneID) {
            calls.add("load " + scenePath + " " + sceneID);
            super.loadSceneWithId(scenePath, sceneID);
        }

        @Override
        public void unloadScene(String sceneID) {
            calls.add("unload " + sceneID);
            super.unloadScene(sceneID);
        }

        @Override
        public void updateRelationLocationWithTrackId(int trackid, float[] rFrame, String sceneID) {
            calls.add("track " + trackid + " " + sceneID);
            super.updateRelationLocationWithTrackId(trackid, rFrame, sceneID);
        }

        @Override
        public void tickTimeLineAndFrameSequence(float position, int index, String sceneID) {
            calls.add("tick " + sceneID);
            super.tickTimeLineAndFrameSequence(position, index, sceneID);
        }
    }
}
