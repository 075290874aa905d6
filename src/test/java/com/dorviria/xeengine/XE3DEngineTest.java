/*
 * Tests the XE3DEngine singleton, with EngineRecorder logging scene and render calls and stopping
 * the engine before and after each test. The tests check the engine's life from init through
 * runEngine and endEngine, including sensor listeners and the Lua handle. They check that queued
 * events run on the next render in priority order and that scene and touch calls take effect only
 * while the engine runs. They also cover message listeners and AR activation.
 */
package com.dorviria.xeengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.dorviria.EngineRecorder;
import com.dorviria.xeengine.event.XEvent;
import com.dorviria.xeengine.lua.XELuaEngine;
import com.dorviria.xeengine.xnative.XEFace;
import com.dorviria.xeengine.xnative.XEMessageManager;
import com.dorviria.xeengine.xnative.XEWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XE3DEngineTest {
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();


    /**
     * Reads the Lua engine's nativePtr field, which is non-zero while its native handle exists and
     * 0 after clearNative.
     */
    private static long luaHandle() {
        return ReflectionHelpers.getField(XELuaEngine.getInstance(), "nativePtr");
    }

    @Test
    public void engineLife() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        engine.init(context);
        // A second init must not register another sensor listener: one rotation-vector listener is
        // expected.
        engine.init(context);
        assertEquals(1, shadowOf(sensors).getListeners().size());

        engine.setLibraryPath("/data/xe/lib");
        assertEquals("/data/xe/lib", engine.getLibraryPath());
        assertFalse(engine.isRunning());
        // runEngine returns true and makes a window of the given size; it also creates the Lua
        // handle.
        assertTrue(engine.runEngine(320, 480));
        assertTrue(engine.isRunning());
        assertEquals(320, engine.getWindow().getWidth());
        assertEquals(480, engine.getWindow().getHeight());
        long firstHandle = luaHandle();
        assertNotEquals(0, firstHandle);

        engine.resizeWindow(200, 100);
        // A second runEngine while running still returns true but keeps the 200 width set by
        // resizeWindow instead of 640.
        assertTrue("running again does not restart", engine.runEngine(640, 640));
        assertEquals(200, engine.getWindow().getWidth());
        engine.clearBackground();
        engine.enableClearColor(true);
        engine.render();
        engine.render("fbo");
        engine.onPause();
        engine.onResume();

        // endEngine is expected to drop the window, remove the sensor listener and clear the Lua
        // handle to 0.
        engine.endEngine();
        assertFalse(engine.isRunning());
        assertNull(engine.getWindow());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(0, luaHandle());

        // Running again makes a new Lua handle, different from the first one.
        assertTrue(engine.runEngine(10, 10));
        assertNotEquals(0, luaHandle());
        assertNotEquals(firstHandle, luaHandle());
    }

    @Test
    public void eventsRunOnTheRenderThreadAtTheNextFrameByOrder() throws Exception {
        List<String> ran = new ArrayList<>();
        int[] frames = {0};
        // Counts frames, so the test can check that each render finishes exactly one frame.
        engine.setOnThisFrameFinishCallback(() -> frames[0]++);

        // The events are queued from another thread after it starts the engine, and nothing runs
        // until a render; the null event is expected to be ignored.
        Thread other = new Thread(() -> {
            engine.runEngine(100, 100);
            engine.queueEvent(() -> ran.add("late"), 2);
            engine.queueEvent(() -> ran.add("first"), 0);
            engine.queueEvent(() -> ran.add("default " + engine.getDirector().isRenderThread()));
            engine.queueEvent(() -> ran.add("second"), 1);
            engine.queueEvent(null);
        });
        other.start();
        other.join();
        assertTrue(ran.isEmpty());

        engine.render();
        // The events run in priority order 0, 1, 2, with the default one placed after 0 and before
        // 1; it reports that it ran on the render thread.
        assertEquals(List.of("first", "default true", "second", "late"), ran);
        assertEquals(1, frames[0]);

        engine.queueEvent(() -> ran.add("dropped"));
        // clearEvent drops the event queued just before, and sendEvent adds nothing to ran, so the
        // list stays at 4 while a second frame finishes.
        engine.clearEvent();
        engine.sendEvent(new XEvent("tap", "{}"));
        engine.render();
        assertEquals(4, ran.size());
        assertEquals(2, frames[0]);
    }

    @Test
    public void sceneCallsReachTheEngineOnlyWhileItRuns() {
        float[] frame = {1.5f, 2, 3, 4};
        engine.loadSceneWithId("scenes/face", "s1");
        engine.unloadScene("s1");
        // Load and unload made before runEngine never reach the scene manager.
        assertTrue("load and unload are dropped while stopped", EngineRecorder.calls.isEmpty());

        engine.runEngine(100, 100);
        engine.loadSceneWithId("scenes/face", "s1");
        engine.enableRecording(true);
        XEFace.hasFaceLost = true;
        // Turning the camera resets the face-lost flag to false.
        engine.rorateCamera(true);
        assertFalse(XEFace.hasFaceLost);
        engine.tickTimeLineAndFrameSequence(0.5f, 1, "s1");
        engine.updateRelationLocation(frame, "s1");
        // The later three-element array is expected not to replace the four-element frame, and
        // neither frame reaches the head before the next render.
        engine.updateRelationLocation(new float[]{9, 9, 9}, "s1");
        assertFalse("the frame waits for the next render", Arrays.equals(frame, engine.getActorLocationFrame("head")));

        engine.render("s1");
        assertArrayEquals(frame, engine.getActorLocationFrame("head"), 0f);
        // A track-2 frame sent before the unload is still applied on the following render.
        engine.updateRelationLocationWithTrackId(2, new float[]{5, 6, 7, 8}, "s1");
        engine.unloadScene("s1");
        engine.render("s1");
        assertArrayEquals(new float[]{5, 6, 7, 8}, engine.getActorLocationFrame("head"), 0f);
        assertEquals(List.of("load scenes/face s1", "tick s1", "render s1", "track 2 s1", "unload s1", "render s1"),
                EngineRecorder.calls);
    }

    @Test
    public void touchesReachTheWindowOnlyWhileTheEngineRuns() {
        // Before the engine runs, touches do nothing, hit tests return false and there is no
        // window.
        engine.touchesBegin(1, new int[]{0}, new float[]{5}, new float[]{6});
        assertFalse(engine.touchHitTest(5, 6));
        assertNull(engine.getWindow());

        engine.runEngine(100, 200);
        XEWindow window = engine.getWindow();
        // With two pointers beginning, the mouse is expected at the first one, (10, 20).
        engine.touchesBegin(2, new int[]{0, 1}, new float[]{10, 70}, new float[]{20, 80});
        assertEquals(10, window.getMouseX());
        assertEquals(20, window.getMouseY());
        engine.touchesMoved(1, new int[]{0}, new float[]{11}, new float[]{21});
        assertEquals(11, window.getMouseX());
        engine.touchesEnded(1, new int[]{0}, new float[]{12}, new float[]{22});
        assertEquals(12, window.getMouseX());
        engine.touchesCancelled(1, new int[]{0}, new float[]{13}, new float[]{23});
        // A cancelled touch still updates the mouse, here y becomes 23.
        assertEquals(23, window.getMouseY());
        // In the 100x200 window, y 150 is expected to hit and y 250 not to.
        assertTrue(engine.touchHitTest(50, 150));
        assertFalse(engine.touchHitTest(50, 250));
    }

    @Test
    public void messagesReachRegisteredListenersOnly() {
        List<String> heard = new ArrayList<>();
        // Only "hello" is heard, because the listener is removed before "gone" is sent.
        XEMessageManager.IMessageSendListener listener = heard::add;
        engine.registerMessageSendListener(listener);
        engine.dispatchMessage("hello");
        engine.unRegisterMessageSendListener(listener);
        engine.dispatchMessage("gone");
        assertEquals(List.of("hello"), heard);
    }

    @Test
    public void arSupportAndLua() {
        XE3DEngine.loadAREngine();
        XE3DEngine.loadLuaEngine();
        // activeARSupport(true, false) turns AR on and activeARSupport(false, true) turns it off.
        engine.activeARSupport(true, false);
        assertTrue(engine.arIsActive());
        engine.activeARSupport(false, true);
        assertFalse(engine.arIsActive());
    }
}
