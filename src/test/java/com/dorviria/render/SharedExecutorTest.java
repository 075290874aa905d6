/*
 * Tests SharedExecutor and XeSharedEngineRender, which run render work on one thread named
 * XENGINE_RENDER_THREAD. That thread takes tasks only once its loop runs, so the tests repeat
 * steps through until. The first test checks that a task gets its texture once and that renders
 * and queued runnables run on that thread. It also checks that removing the last task ends the
 * thread, so a later start makes a new one. The second checks that the shared render prepares and
 * runs the engine on that thread and ends it when destroyed.
 */
package com.dorviria.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.dorviria.EngineRecorder;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.XeRenderViewController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SharedExecutorTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();


    /** The render thread takes tasks only once its loop runs, so steps are repeated until it has. */
    private static void until(Runnable step, BooleanSupplier done) throws InterruptedException {
        // Tries at most 200 times, sleeping 10 ms after each step, so it waits at least about 2000
        // ms before the final assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Records each callback in events and keeps the texture id and the thread onRender ran on;
     * both fields are volatile because the render thread writes them and the test thread reads
     * them.
     */
    private class Task implements SharedExecutor.OnRenderCallback {
        volatile int texture;
        volatile Thread thread;

        @Override
        public void onTextureCreated(String taskName, int tex) {
            events.add("texture " + taskName);
            texture = tex;
        }

        @Override
        public void onRender(String taskName) {
            events.add("render " + taskName);
            thread = Thread.currentThread();
        }

        @Override
        public int getBgTexture() {
            return 0;
        }
    }

    @Test
    public void tasksRenderOnTheSharedThreadUntilTheLastIsRemoved() throws Exception {
        SharedExecutor executor = SharedExecutor.getInstance();
        Task task = new Task();
        // The task is added at 64x32 before the render thread starts; render is then asked again
        // until onRender has run at least once.
        executor.addRenderTask("t", 64, 32, task);
        executor.startRender();
        until(() -> executor.render("t"), () -> task.thread != null);
        assertEquals("XENGINE_RENDER_THREAD", task.thread.getName());
        // The texture handed to the callback must be non-zero and known to the executor as
        // available.
        assertNotEquals(0, task.texture);
        assertTrue(executor.isTextureAvailable(task.texture));

        executor.queue(() -> events.add("queued on " + Thread.currentThread().getName()));
        executor.render("t");
        // The runnable was queued before the second render was asked for, yet the expected last
        // four events put it after that render.
        until(() -> { }, () -> events.get(events.size() - 1).startsWith("queued"));
        assertEquals(List.of("texture t", "render t", "render t", "queued on XENGINE_RENDER_THREAD"),
                events.subList(events.size() - 4, events.size()));
        // However many renders ran, the texture callback is expected once in total for the task.
        assertEquals(1, events.stream().filter(e -> e.startsWith("texture")).count());

        Thread first = task.thread;
        executor.removeTask("t");
        // Removing the last task is expected to free its texture and end the render thread; join
        // waits up to 1000 ms for it to end.
        assertFalse(executor.isTextureAvailable(task.texture));
        first.join(1000);
        assertFalse("the last removal ends the render thread", first.isAlive());

        Task again = new Task();
        executor.addRenderTask("t2", 16, 16, again);
        executor.startRender();
        until(() -> executor.render("t2"), () -> again.thread != null);
        // After the old thread has ended, a new task and startRender must run on a different
        // thread object.
        assertNotSame(first, again.thread);
        executor.removeTask("t2");
    }

    @Test
    public void sharedEngineRenderStartsTheEngineOnTheRenderThread() throws Exception {
        XeSharedEngineRender render = new XeSharedEngineRender(new XeRenderViewController.OnPreparedCallback() {
            @Override
            public void onPrepared() {
                // Records the thread name so the test can check that preparation ran on the render
                // thread.
                events.add("prepared " + Thread.currentThread().getName());
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            @Override
            public void onDestroyed() {
                events.add("destroyed");
            }
        });
        render.init(RuntimeEnvironment.getApplication(), "/data/xe/lib");
        render.onSurfaceChanged(320, 240);
        // Draws are repeated until preparation is reported; the first size change reaches the
        // engine window but is not expected to call onSurfaceChanged, so only the prepared event
        // is expected.
        until(render::onDrawFrame, () -> !events.isEmpty());
        assertEquals(List.of("prepared XENGINE_RENDER_THREAD"), events);
        assertTrue(engine.isRunning());
        assertEquals("/data/xe/lib", engine.getLibraryPath());
        assertEquals(320, engine.getWindow().getWidth());
        assertEquals(240, engine.getWindow().getHeight());

        // The second call with the same 320x240 size is the one expected to report "changed
        // 320x240".
        render.onSurfaceChanged(320, 240);
        render.onDrawFrame("scene-1");
        assertTrue(EngineRecorder.calls.contains("render scene-1"));

        // When onDestroyed returns, the engine is expected to be stopped and "destroyed" to be the
        // last event.
        render.onDestroyed();
        assertFalse("the render thread ended the engine", engine.isRunning());
        assertEquals(List.of("prepared XENGINE_RENDER_THREAD", "changed 320x240", "destroyed"), events);
    }
}
