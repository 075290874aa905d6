/*
 * Tests GameSurfaceView on its real GL thread, with the renderer's surface callback made by hand.
 * startGame is expected to wait for a surface; once there is one, the engine runs with the game
 * resource path as library path and the view's laid-out size. Touches reach the window through the
 * GL thread, shot yields a bitmap of the view's size on the next draw, and a start right after an
 * end starts again. awaitGLThread makes each check wait for the work queued before it.
 */
package com.dorviria.widget;

import static com.dorviria.EngineRecorder.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.dorviria.EngineRecorder;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameSurfaceViewTest {
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();
    private int started;
    private Bitmap shot;


    /** Returns once the view's GL thread has run everything queued before. */
    private static void awaitGLThread(GLSurfaceView view) throws InterruptedException {
        // The latch is counted down on the GL thread behind the work queued earlier, so its
        // release shows that work has run; the wait fails after 5 seconds.
        CountDownLatch latch = new CountDownLatch(1);
        view.queueEvent(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void gameStartsOnceTheSurfaceExistsAndTakesTouchesAndShots() throws Exception {
        GameSurfaceView view = new GameSurfaceView(RuntimeEnvironment.getApplication());
        // The 320x480 layout is the size the engine window is expected to get once the game
        // starts.
        view.layout(0, 0, 320, 480);
        view.setGameController(new IGameController() {
            @Override
            public String getGameResPath() {
                return "/data/game/res";
            }

            @Override
            public void onGameStart() {
                started++;
            }

            @Override
            public void onShot(Bitmap bitmap) {
                shot = bitmap;
            }
        });
        view.setBackgroundTransparent(true);
        view.startGame();
        awaitGLThread(view);
        // startGame was called with no surface yet, so the engine must still be stopped after the
        // GL thread has caught up.
        assertFalse("no surface yet", engine.isRunning());

        GLSurfaceView.Renderer gl = ReflectionHelpers.getField(view, "mRenderer");
        // Creating the surface by hand is expected to run the deferred start: the engine runs and
        // onGameStart is called once.
        gl.onSurfaceCreated(null, null);
        assertTrue(engine.isRunning());
        assertEquals(1, started);
        assertEquals("/data/game/res", engine.getLibraryPath());
        XEWindow window = engine.getWindow();
        assertEquals(320, window.getWidth());
        assertEquals(480, window.getHeight());

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 7, 8));
        awaitGLThread(view);
        assertEquals(7, window.getMouseX());
        assertEquals(8, window.getMouseY());
        // The pointer index 1 shifted into the action's index bits lifts pointer id 1 at (70, 80),
        // and the mouse x is expected to become 70, not id 0's 7.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 7, 8, 1, 70, 80));
        awaitGLThread(view);
        assertEquals("only the lifted pointer ends", 70, window.getMouseX());
        view.setMultipleTouchEnabled(false);
        // With multi-touch off, the move lists id 1 first and id 0 second, and the expected x of 9
        // is id 0's.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 50, 60, 0, 9, 10));
        awaitGLThread(view);
        assertEquals(9, window.getMouseX());

        // The shot is expected only after the next draw, at the view's full 320x480 size.
        view.shot();
        gl.onDrawFrame(null);
        assertEquals(320, shot.getWidth());
        assertEquals(480, shot.getHeight());

        view.pauseGame();
        view.resumeGame();
        view.endGame();
        awaitGLThread(view);
        assertFalse(engine.isRunning());
        gl.onSurfaceCreated(null, null);
        // After endGame, a new onSurfaceCreated must not start the engine again.
        assertFalse("the deferred start ran on its own surface only", engine.isRunning());

        view.startGame();
        awaitGLThread(view);
        view.endGame();
        view.startGame();
        awaitGLThread(view);
        assertTrue("a start right after an end starts again", engine.isRunning());
        // started reaches 3: once for the first surface and once for each later startGame.
        assertEquals(3, started);
    }
}
