/*
 * Tests MTextureView's touch handling against a running 100x100 engine. Each touch is expected to
 * reach the window only at the next engine render. Multi-touch sends every pointer and a
 * pointer-up sends only the lifted pointer. With multi-touch off only pointer id 0 is sent, and
 * with touch mode off touches are ignored.
 */
package com.dorviria.widget;

import static com.dorviria.EngineRecorder.touch;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.dorviria.EngineRecorder;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MTextureViewTest {
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();

    @Test
    public void touchesReachTheWindowThroughTheEngineQueue() {
        XE3DEngine engine = XE3DEngine.getInstance();
        engine.runEngine(100, 100);
        XEWindow window = engine.getWindow();
        MTextureView view = new MTextureView(RuntimeEnvironment.getApplication());

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 7, 8));
        // Touches go through the engine's queue, so a render is needed before the window shows
        // them.
        engine.render();
        assertEquals(7, window.getMouseX());
        assertEquals(8, window.getMouseY());

        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 50, 60, 0, 9, 10));
        engine.render();
        // Pointers id 1 at (50, 60) and id 0 at (9, 10) are both sent, and x is expected to be 50,
        // the value of the first listed pointer.
        assertEquals("all pointers go, the first one first", 50, window.getMouseX());
        // Index 1 in the action bits lifts the second listed pointer, id 0 at (9, 10), so x
        // becomes 9.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1, 50, 60, 0, 9, 10));
        engine.render();
        assertEquals("only the lifted pointer ends", 9, window.getMouseX());
        view.setMultipleTouchEnabled(false);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 51, 61, 0, 11, 12));
        engine.render();
        // With multi-touch off, only id 0 at (11, 12) is sent, though it is listed second.
        assertEquals("only pointer 0 goes", 11, window.getMouseX());

        view.setTouchModeEnable(false);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 90, 90));
        engine.render();
        // With touch mode off, the down at (90, 90) is ignored and x stays 11.
        assertEquals(11, window.getMouseX());
    }
}
