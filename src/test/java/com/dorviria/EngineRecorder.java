package com.dorviria;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XESceneFilterManager;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test rule that records what the engine is asked to render and which scene calls it gets (the
 * calls still go on to the engine), and that stops the engine before and after each test.
 */
public final class EngineRecorder extends ExternalResource {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    protected void before() {
        reset();
    }

    @Override
    protected void after() {
        reset();
    }

    /** Puts recording parts into the engine once, ends it if it runs and forgets what was recorded. */
    private static void reset() {
        XE3DEngine engine = XE3DEngine.getInstance();
        if (!(engine.getDirector() instanceof Director)) {
            ReflectionHelpers.setField(engine, "director", new Director());
            ReflectionHelpers.setField(engine, "sceneFilterManager", new Scenes());
        }
        engine.endEngine();
        engine.clearEvent();
        engine.setOnThisFrameFinishCallback(null);
        calls.clear();
    }

    /** A touch event with pointers given as id, x, y triples. */
    public static MotionEvent touch(int action, float... pointers) {
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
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
