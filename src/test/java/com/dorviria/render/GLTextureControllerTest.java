/*
 * Tests GLTextureController on a GLTextureViewContainer, with EngineRecorder logging each scene
 * call. The GL renderer is taken from the container's first child and driven by hand. The tests
 * expect a created surface to start the engine and load the scene under a generated id, frames
 * uploaded before then to be replayed after the load, and a lost surface to stop the engine. A new
 * surface is expected to load the scene again and replay the frames held in between.
 */
package com.dorviria.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorviria.EngineRecorder;
import com.dorviria.listener.ISurfaceListener;
import com.dorviria.widget.GLTextureView;
import com.dorviria.widget.GLTextureViewContainer;
import com.dorviria.xeengine.XE3DEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLTextureControllerTest {
    private final List<String> surface = new ArrayList<>();
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();


    /**
     * Fixes the internal and library paths and returns the given scene path, so each test picks
     * its scene; the second test passes an empty path and expects no load until setScenePath.
     */
    private static GLTextureController controller(GLTextureViewContainer container, String scenePath) {
        return new GLTextureController(container) {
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
    public void textureViewStartsTheEngineAndReplaysFramesPerTrack() {
        GLTextureViewContainer container = new GLTextureViewContainer(RuntimeEnvironment.getApplication());
        GLTextureController controller = controller(container, "scenes/face");
        controller.setSurfaceListener(new ISurfaceListener() {
            @Override
            public void onSurfaceCreated() {
                surface.add("created");
            }

            @Override
            public void onSurfaceDestroyed() {
                surface.add("destroyed");
            }
        });
        controller.add();
        assertTrue(controller.isAddedTextureView());
        // Two frames are uploaded before any surface exists, track 2 first and then an untracked
        // one; the expected calls replay the untracked frame as track 1, ahead of track 2, so
        // replay does not follow upload order.
        controller.uploadRelationLocationWithTrackId(2, new float[]{2, 2, 2, 2});
        controller.uploadRelationLocation(new float[]{1, 1, 1, 1});

        GLTextureView.Renderer gl = ReflectionHelpers.getField(container.getChildAt(0), "mRenderer");
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 200, 300);
        gl.onDrawFrame(null);
        assertTrue(engine.isRunning());
        assertEquals(300, engine.getWindow().getHeight());
        // The scene id is generated, so it is read back from the first call, "load scenes/face
        // <id>", where it is the third space-separated word.
        String sceneId = EngineRecorder.calls.get(0).split(" ")[2];
        assertEquals(List.of("load scenes/face " + sceneId, "track 1 " + sceneId, "track 2 " + sceneId,
                "render " + sceneId), EngineRecorder.calls);

        // The tick is expected at index 4, right after load, two tracks and render; setScenePath
        // then loads the new scene at index 5 with no unload recorded between them.
        controller.tickTimeLineAndFrameSequence(1000);
        controller.setScenePath("scenes/hat");
        assertEquals("tick " + sceneId, EngineRecorder.calls.get(4));
        assertTrue(EngineRecorder.calls.get(5).startsWith("load scenes/hat "));

        // The container leaves its parent and comes back: the surface goes and a new one comes.
        gl.onDestroyed();
        // Once the surface is destroyed, the engine is expected to stop; the track 3 frame
        // uploaded while it is stopped is held and replayed after the next load.
        assertFalse(engine.isRunning());
        controller.uploadRelationLocationWithTrackId(3, new float[]{3, 3, 3, 3});
        gl.onSurfaceCreated(null, null);
        assertTrue(engine.isRunning());
        // The reload uses scenes/face, the path getScenePath returns, not the scenes/hat set
        // earlier; its id is read again from index 6.
        String nextId = EngineRecorder.calls.get(6).split(" ")[2];
        assertEquals(List.of("load scenes/face " + nextId, "track 3 " + nextId),
                EngineRecorder.calls.subList(6, 8));

        // remove detaches the texture view; the engine is checked as stopped only after the
        // surface is destroyed, and the listener log then holds one created/destroyed pair per
        // surface.
        controller.remove();
        assertFalse(controller.isAddedTextureView());
        gl.onDestroyed();
        assertFalse(engine.isRunning());
        assertEquals(List.of("created", "destroyed", "created", "destroyed"), surface);
    }

    @Test
    public void aSceneSetAfterTheSurfaceTakesTheFramesThatFollow() {
        GLTextureViewContainer container = new GLTextureViewContainer(RuntimeEnvironment.getApplication());
        // With an empty scene path, creating the surface records no load, so the load made by
        // setScenePath is the first call and the track 4 frame uploaded afterwards goes to that
        // scene's id.
        GLTextureController controller = controller(container, "");
        controller.add();
        GLTextureView.Renderer gl = ReflectionHelpers.getField(container.getChildAt(0), "mRenderer");
        gl.onSurfaceCreated(null, null);
        controller.setScenePath("scenes/hat");
        controller.uploadRelationLocationWithTrackId(4, new float[]{4, 4, 4, 4});
        String sceneId = EngineRecorder.calls.get(0).split(" ")[2];
        assertEquals(List.of("load scenes/hat " + sceneId, "track 4 " + sceneId), EngineRecorder.calls);
    }
}
