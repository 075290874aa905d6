/*
 * XeRenderViewController drives an XeRenderView, and the config decides which child is attached
 * and which render is used. XeViewConfig.obtain() gives a GLTextureView with XeEngineRender. A
 * config with mRootPath set gives a GLSurfaceView with XeSharedEngineRender and the view's surface
 * context factory. The tests fetch the GL renderer by reflection and call its surface lifecycle by
 * hand with null GL objects, so no real GL thread runs. They then check the engine window, scene
 * loads and renders logged in EngineRecorder.calls, touch forwarding, and the callback order
 * through to destruction.
 */
package com.dorviria.xeview;

import static com.dorviria.EngineRecorder.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.dorviria.EngineRecorder;
import com.dorviria.render.XeEngineRender;
import com.dorviria.render.XeSharedEngineRender;
import com.dorviria.widget.GLTextureView;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XeRenderViewTest {
    /**
     * Prepared-callback events in the order they fire: "prepared", then "WxH", then "destroyed".
     */
    private final List<String> prepared = new ArrayList<>();
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();
    private XeRenderView view;
    private XeRenderViewController controller;

    @Before
    public void setUp() {
        // A fresh view is bound for each test so that child views from one test never leak into
        // another.
        view = new XeRenderView(RuntimeEnvironment.getApplication());
        controller = new XeRenderViewController();
        controller.bindView(view);
    }

    /**
     * config must be set before prepare, since prepare uses it to pick the child view and render.
     */
    private void prepare(XeViewConfig config) {
        controller.config(config);
        controller.prepare(new XeRenderViewController.OnPreparedCallback() {
            @Override
            public void onPrepared() {
                prepared.add("prepared");
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                prepared.add(width + "x" + height);
            }

            @Override
            public void onDestroyed() {
                prepared.add("destroyed");
            }
        });
    }

    @Test
    public void textureViewRendersTheEngineAndItsScenesAndTakesTouches() {
        prepare(XeViewConfig.obtain());
        assertSame(view.mGLTextureView, view.getChildAt(0));
        assertTrue(ReflectionHelpers.getField(controller, "mXeInnerRender") instanceof XeEngineRender);
        GLTextureView.Renderer gl = ReflectionHelpers.getField(view.mGLTextureView, "mRenderer");

        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 320, 480);
        // onPrepared fires before onSurfaceChanged, and the surface size is pushed to the engine
        // window.
        assertEquals(List.of("prepared", "320x480"), prepared);
        XEWindow window = engine.getWindow();
        assertEquals(320, window.getWidth());
        assertEquals(480, window.getHeight());

        // Loads are only logged once frames are drawn, and each is logged with a key made of the
        // path plus digits.
        controller.loadScene("scenes/a");
        controller.loadScene("scenes/b");
        gl.onDrawFrame(null);
        gl.onDrawFrame(null);
        List<String> calls = EngineRecorder.calls;
        assertTrue(calls.get(0), calls.get(0).matches("load scenes/a scenes/a\\d+"));
        assertTrue(calls.get(1), calls.get(1).matches("load scenes/b scenes/b\\d+"));
        // If the second load was "load scenes/b scenes/b7", split(" ")[2] is "scenes/b7", so the
        // last call must be "render scenes/b7".
        assertEquals("render " + calls.get(1).split(" ")[2], calls.get(calls.size() - 1));

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 12, 34));
        // Touch coordinates reach the window only when a frame is drawn.
        gl.onDrawFrame(null);
        assertEquals(12, window.getMouseX());
        assertEquals(34, window.getMouseY());

        // Two pointers, at (50,60) and (15,35), are forwarded, and the mouse ends at the first
        // pointer's x of 50.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 50, 60, 0, 15, 35));
        gl.onDrawFrame(null);
        assertEquals("all pointers go, the first one first", 50, window.getMouseX());
        // Pointer index 1 is packed into the action bits, so this marks the second pointer as
        // lifted.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1, 50, 60, 0, 15, 35));
        gl.onDrawFrame(null);
        assertEquals("only the lifted pointer ends", 15, window.getMouseX());
        // With multi-touch off, only pointer 0 at (16,36) is forwarded.
        view.setMultipleTouchEnabled(false);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 51, 61, 0, 16, 36));
        gl.onDrawFrame(null);
        assertEquals("only pointer 0 goes", 16, window.getMouseX());

        // Disabling touch also disables the view, so the down at (90,90) is dropped and x stays
        // 16.
        view.setTouchEnable(false);
        assertFalse(view.isEnabled());
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 90, 90));
        gl.onDrawFrame(null);
        assertEquals(16, window.getMouseX());

        controller.onPause();
        controller.onResume();
        // Pause and resume must not stop the engine, while onDestroyed stops it and fires the
        // destroyed callback last.
        gl.onDestroyed();
        assertFalse(engine.isRunning());
        assertEquals("destroyed", prepared.get(prepared.size() - 1));
    }

    @Test
    public void configChoosesTheSurfaceViewAndSharedRenderWithTheSharedContext() {
        // With a null shared context, the surface view still gets the view's own mSurfaceFactory.
        view.setSurfaceSharedContext(null);
        XeViewConfig config = new XeViewConfig();
        config.mRootPath = "/data/xe";
        prepare(config);
        assertSame(view.mGLSurfaceView, view.getChildAt(0));
        assertTrue(ReflectionHelpers.getField(controller, "mXeInnerRender") instanceof XeSharedEngineRender);
        assertSame(view.mSurfaceFactory, ReflectionHelpers.getField(view.mGLSurfaceView, "mEGLContextFactory"));
        GLSurfaceView surfaceView = view.mGLSurfaceView;

        // Preparing again swaps the children: the texture view replaces the surface view, which is
        // detached, and one child remains.
        view.setTextureSharedCotnext(null);
        prepare(XeViewConfig.obtain());
        assertEquals(1, view.getChildCount());
        assertSame(view.mGLTextureView, view.getChildAt(0));
        assertSame(view.mTextureFactory, ReflectionHelpers.getField(view.mGLTextureView, "mContextFactory"));
        assertTrue(surfaceView.getParent() == null);
    }
}
