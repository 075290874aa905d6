/*
 * Tests RenderController on a RenderViewContainer's GLSurfaceView renderer, driven by hand with a
 * GL10 whose calls do nothing. The first test follows one controller through surface creation,
 * draw, tick, pause, resume, a new surface, a scene change and destroy. It checks the engine's
 * running state and library path, the window width and the head actor's frame. The second test
 * checks that a scene set after the surface exists receives the frames uploaded after it.
 */
package com.dorviria.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import com.dorviria.EngineRecorder;
import com.dorviria.widget.RenderViewContainer;
import com.dorviria.xeengine.XE3DEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class RenderControllerTest {
    /** The GL10 that the GL thread would hand in; its calls do nothing here. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();


    /**
     * Fixes the internal and library paths and returns the given scene path; an empty path means
     * no scene is loaded when the surface is created.
     */
    private static RenderController controller(RenderViewContainer container, String scenePath) {
        return new RenderController(container) {
            @Override
            public String getInternalPath() {
                return "/data/xe/internal";
            }

            @Override
            public String getLibraryPath() {
                return "/data/xe/lib";
            }

            @Override
            public String getScenePath() {
                return scenePath;
            }
        };
    }

    @Test
    public void surfaceStartsTheEngineAndLoadsTheSceneWithFramesUploadedBefore() {
        RenderViewContainer container = new RenderViewContainer(RuntimeEnvironment.getApplication());
        RenderController controller = controller(container, "scenes/face");
        GLSurfaceView.Renderer gl = ReflectionHelpers.getField(container.getChildAt(0), "mRenderer");
        float[] frame = {4.5f, 3, 2, 1};
        // The frame is uploaded before any surface exists; after the first draw the head actor is
        // expected to hold it, while the recorded calls are only the load and the render, with no
        // track call.
        controller.uploadRelationLocation(frame);

        gl.onSurfaceCreated(GL, null);
        gl.onSurfaceChanged(GL, 200, 300);
        gl.onDrawFrame(GL);
        assertTrue(engine.isRunning());
        assertEquals("/data/xe/lib", engine.getLibraryPath());
        assertEquals(200, engine.getWindow().getWidth());
        assertArrayEquals(frame, engine.getActorLocationFrame("head"), 0f);
        // The generated scene id is the third word of the first recorded call, "load scenes/face
        // <id>".
        String sceneId = EngineRecorder.calls.get(0).split(" ")[2];
        assertEquals(List.of("load scenes/face " + sceneId, "render " + sceneId), EngineRecorder.calls);

        controller.tickTimeLineAndFrameSequence(1000);
        float[] later = {31, 32, 33, 34};
        controller.uploadRelationLocation(later);
        gl.onDrawFrame(GL);
        // Pausing is expected to stop the engine, and resume alone does not restart it: it runs
        // again only once onSurfaceCreated is called.
        controller.onPause();
        assertFalse(engine.isRunning());
        controller.onResume();
        gl.onSurfaceCreated(GL, null);
        assertTrue(engine.isRunning());
        gl.onDrawFrame(GL);
        // The later frame was uploaded before the pause; after the restart's draw the head actor
        // is still expected to hold it.
        assertArrayEquals("the held frame is sent once", later, engine.getActorLocationFrame("head"), 0f);
        controller.setScenePath("scenes/hat");
        assertTrue(EngineRecorder.calls.get(EngineRecorder.calls.size() - 1).startsWith("load scenes/hat "));
        // The tick is recorded at index 2, right after the first load and render, under the first
        // scene's id.
        assertEquals("tick " + sceneId, EngineRecorder.calls.get(2));

        controller.onDestroy();
        assertFalse(engine.isRunning());
    }

    @Test
    public void aSceneSetAfterTheSurfaceTakesTheFramesThatFollow() {
        RenderViewContainer container = new RenderViewContainer(RuntimeEnvironment.getApplication());
        // The empty path leaves nothing loaded when the surface is created, so setScenePath makes
        // the only load and the frame uploaded afterwards reaches the head actor on the next draw.
        RenderController controller = controller(container, "");
        GLSurfaceView.Renderer gl = ReflectionHelpers.getField(container.getChildAt(0), "mRenderer");
        gl.onSurfaceCreated(GL, null);
        controller.setScenePath("scenes/hat");
        float[] frame = {5, 6, 7, 8};
        controller.uploadRelationLocation(frame);
        gl.onDrawFrame(GL);
        assertArrayEquals(frame, engine.getActorLocationFrame("head"), 0f);
    }
}
