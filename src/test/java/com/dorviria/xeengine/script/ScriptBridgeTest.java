/*
 * ScriptBridge routes calls by handler name and method name to registered objects or classes.
 * These tests check several things: direct answers on the test's own thread, a null answer from
 * another thread whose call runs at the next engine.render(), async replies delivered on render,
 * and lookups that fail or stop after unregistering. setUp clears the registry before registering,
 * and tearDown clears it again, so no registration carries over between tests.
 */
package com.dorviria.xeengine.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorviria.EngineRecorder;
import com.dorviria.xeengine.XE3DEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
    @Rule
    public final EngineRecorder recorder = new EngineRecorder();
    private final XE3DEngine engine = XE3DEngine.getInstance();
    /**
     * Registered under "ui" as an instance, so its non-static methods are the ones reached.
     */
    private final Handler handler = new Handler();

    public static class Handler {
        /**
         * Thread-safe list, since one test calls echo from a second thread while the test thread
         * reads it.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        public String echo(String message) {
            heard.add(message);
            return "echo:" + message;
        }

        /**
         * Replies through the callback before returning, so the asserts right after the call can
         * see the effects.
         */
        public void later(String message, ScriptBridge.Callback callback) {
            heard.add(message);
            callback.call("done:" + message);
        }
    }

    /**
     * Registered as a Class under "tools", which lets its static method be called without an
     * instance.
     */
    public static class Tools {
        public static String upper(String message) {
            return message.toUpperCase();
        }
    }

    @Before
    public void setUp() {
        ScriptBridge.unregistAll();
        ScriptBridge.regist(handler, "ui");
        ScriptBridge.regist(Tools.class, "tools");
        // The engine must be running with a window before calls that depend on render().
        engine.runEngine(100, 100);
    }

    @After
    public void tearDown() {
        ScriptBridge.unregistAll();
    }

    @Test
    public void callAnswersOnTheRenderThreadAndQueuesElsewhere() throws Exception {
        assertEquals("echo:hi", ScriptBridge.call("ui", "echo", "hi"));
        assertEquals("HI", ScriptBridge.call("tools", "upper", "hi"));

        // A one-slot array lets the lambda write its result, and the "unset" seed proves that call
        // really returned null.
        String[] offThread = {"unset"};
        Thread other = new Thread(() -> offThread[0] = ScriptBridge.call("ui", "echo", "queued"));
        other.start();
        other.join();
        assertNull(offThread[0]);
        // After join the queued call still has not run, and it only reaches the handler inside
        // render().
        assertEquals(List.of("hi"), handler.heard);
        engine.render();
        assertEquals(List.of("hi", "queued"), handler.heard);
    }

    @Test
    public void callAsyncRepliesOnceToItsCallback() {
        List<String> replies = new CopyOnWriteArrayList<>();
        ScriptBridge.callAsync("ui", "echo", "a", replies::add);
        // callAsync returns before any reply, and the second render() checks that the reply is not
        // delivered twice.
        assertEquals(List.of(), replies);
        engine.render();
        engine.render();
        assertEquals(List.of("echo:a"), replies);
    }

    @Test
    public void luaCallsReachRegisteredHandlersOnly() {
        assertEquals("echo:x", ScriptBridge.luaCallJava("ui", "echo", "x"));
        // An unknown method or handler name yields null rather than an exception.
        assertNull("unknown method", ScriptBridge.luaCallJava("ui", "missing", "x"));
        assertNull("unknown handler", ScriptBridge.luaCallJava("nobody", "echo", "x"));

        ScriptBridge.luaCallJavaAsync("ui", "later", "y", 42L);
        assertEquals(List.of("x", "y"), handler.heard);

        // unregist drops only "ui", so "tools" keeps answering until unregistAll.
        ScriptBridge.unregist("ui");
        assertNull(ScriptBridge.luaCallJava("ui", "echo", "x"));
        assertEquals("Z", ScriptBridge.luaCallJava("tools", "upper", "z"));
        ScriptBridge.unregistAll();
        assertNull(ScriptBridge.luaCallJava("tools", "upper", "z"));
    }
}
