/*
 * Loads the engine's native libraries when the class is initialized and exposes one lazily created
 * engine object that forwards calls to an XEDirector and an XESceneFilterManager. Rendering,
 * scene-loading, window and touch methods check isRunning first and do nothing, or return false or
 * null, until runEngine has succeeded. The expected order is init, optionally setLibraryPath,
 * runEngine, then per-frame and input calls, and finally endEngine. Static flags record whether
 * the optional AR and Lua libraries loaded; runEngine attaches the Lua script engine only when its
 * library is present, and endEngine detaches it.
 */
package com.dorviria.xeengine;

import android.content.Context;
import android.os.Build;

import com.dorviria.test.Logger;
import com.dorviria.widget.XUIEditBoxHelper;
import com.dorviria.xeengine.ar.ARCore;
import com.dorviria.xeengine.audio.AudioEngine;
import com.dorviria.xeengine.event.XEvent;
import com.dorviria.xeengine.lua.XELuaEngine;
import com.dorviria.xeengine.sensor.XESensorHelper;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XEFace;
import com.dorviria.xeengine.xnative.XEMessageManager;
import com.dorviria.xeengine.xnative.XESceneFilterManager;
import com.dorviria.xeengine.xnative.XEScriptEngineManager;
import com.dorviria.xeengine.xnative.XESystemEventDispatcher;
import com.dorviria.xeengine.xnative.XEWindow;

public class XE3DEngine {
    public static final String XENGINE_TAG = "[XENGINE]";

    /**
     * Set once the matching optional library loads, from the static block or from
     * loadAREngine/loadLuaEngine, so a library is not loaded twice.
     */
    private static boolean isAREngineLoaded = false;
    private static boolean isLuaEngineLoaded = false;

    static {
        // this library is loaded by default
        try {
            // The shared C++ runtime is loaded before the engine library; catching Error as well
            // as Exception also catches link failures, so class initialization completes even when
            // a library is missing and the failure is only logged.
            System.loadLibrary("c++_shared");
            System.loadLibrary("xeengine");

        } catch (Exception e) {
            Logger.e("XE3DEngine load xeengine error:", e);
        } catch (Error err) {
            Logger.e("XE3DEngine load xeengine error:", err);
        }

        // the AR engine is optional; a load failure is only logged
        try {
            // AR libraries are attempted only on API level 24 (N) or later; on older devices the
            // flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                System.loadLibrary("arcore_sdk_c");
                System.loadLibrary("arengine");
                isAREngineLoaded = true;
                // Calling getInstance here creates the singleton during this class's own static
                // initialization, so the director exists in time to register the AR module.
                getInstance().director.registerARModule(ARCore.getInstance());
            }
        } catch (Exception e) {
            Logger.e("XE3DEngine load arengine error:", e);
        } catch (Error err) {
            Logger.e("XE3DEngine load arengine error:", err);
        }

        // the lua engine is optional; a load failure is only logged
        try {
            System.loadLibrary("luaengine");
            isLuaEngineLoaded = true;
        } catch (Exception e) {
            Logger.e("XE3DEngine load luaengine error:", e);
        } catch (Error err) {
            Logger.e("XE3DEngine load luaengine error:", err);
        }
    }

    /**
     * Retry path for the AR libraries; unlike the static block it does not catch, so a load
     * failure reaches the caller, and below API 24 it returns without loading and leaves the flag
     * false.
     */
    public static void loadAREngine() {
        if(isAREngineLoaded) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            System.loadLibrary("arcore_sdk_c");
            System.loadLibrary("arengine");
            getInstance().director.registerARModule(ARCore.getInstance());
            isAREngineLoaded = true;
        }
    }

    /**
     * Retry path for the Lua library; a load failure propagates to the caller and the flag stays
     * false.
     */
    public static void loadLuaEngine() {
        if(isLuaEngineLoaded) {
            return;
        }
        System.loadLibrary("luaengine");
        isLuaEngineLoaded = true;
    }

    /**
     * Holder class: the JVM initializes it, and so builds the single engine, on first use of
     * getInstance, once and without explicit locking.
     */
    private static class HOLDER {
        private static final XE3DEngine sInstance = new XE3DEngine();
    }

    public static XE3DEngine getInstance() {
        return HOLDER.sInstance;
    }

    private XE3DEngine() {
        director = new XEDirector();
        sceneFilterManager = new XESceneFilterManager();
    }

    public XEDirector getDirector() {
        return director;
    }

    /**
     * Keeps only the application context so no shorter-lived context is held; the sensor helper
     * receives the context exactly as passed, and a null context throws here.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        XESensorHelper.init(context);
    }

    public void setLibraryPath(String libraryPath) {
        director.configlibraryPath(libraryPath);
    }

    /**
     * Delegates with a width and height of zero.
     */
    public synchronized boolean runEngine() {
        return runEngine(0, 0);
    }

    /**
     * Synchronized so concurrent callers cannot both start the director; once running it returns
     * true without calling run again.
     */
    public synchronized boolean runEngine(int width, int height) {
        if (isRunning())
            return true;
        boolean result = director.run(width, height);
        // The Lua script engine is attached only after a successful start and only if its library
        // loaded.
        if (result && isLuaEngineLoaded) {
            XEScriptEngineManager.getInstance().setScriptEngine(XELuaEngine.getInstance());
        }
        return result;
    }

    public boolean isRunning() {
        return director.isRunning();
    }

    public void queueEvent(Runnable runnable) {
        // Order 1 is the default priority passed to the director's queue.
        queueEvent(runnable, 1);
    }

    public void queueEvent(Runnable runnable, int order) {
        // Null runnables are dropped rather than queued.
        if (runnable == null)
            return;

        director.queueEvent(runnable, order);
    }

    public void setOnThisFrameFinishCallback(XEDirector.OnThisFrameRenderedCallback callback) {
        if (director != null) {
            director.setOnThisFrameFinishCallback(callback);
        }
    }

    public void sendEvent(XEvent event) {
        director.sendEvent(event);
    }

    public void clearEvent() {
        if (director != null) {
            director.clearEvent();
        }
    }

    public void clearBackground() {
        if (isRunning())
            director.clearBackground();
    }

    public void enableClearColor(boolean isEnable) {
        if (isRunning()) {
            director.enableClearColor(isEnable);
        }
    }

    public void render() {
        if (isRunning())
            director.render();
    }

    public void render(String fboName) {
        if (isRunning())
            director.render(fboName);
    }

    public void resizeWindow(int width, int height) {
        if (isRunning())
            director.resizeWindow(width, height);
    }

    /**
     * Sensors, the director and the Lua script engine are torn down only when running, but the
     * edit box helper is released on every call, even if the engine never started.
     */
    public void endEngine() {
        if (isRunning()) {
            XESensorHelper.release();
            director.end();
            if (isLuaEngineLoaded) {
                XEScriptEngineManager.getInstance().removeScriptEngine(XELuaEngine.getInstance());
            }
        }
        XUIEditBoxHelper.release();
    }


    public void loadSceneWithId(String modelResourceDir, String sceneId) {
        if (isRunning())
            sceneFilterManager.loadSceneWithId(modelResourceDir, sceneId);
    }

    public void rorateCamera(boolean isFrontCamera) {
        if (isRunning()) {
            // Resets the face-lost flag before switching cameras so tracking state from the
            // previous camera does not carry over.
            XEFace.hasFaceLost = false;
            sceneFilterManager.setFrontCamera(isFrontCamera);
        }
    }

    public void enableRecording(boolean isRecording) {
        if (isRunning()) {
            sceneFilterManager.setBeginRecord(isRecording);
        }
    }

    public void unloadScene(String sceneId) {
        if (isRunning())
            sceneFilterManager.unloadScene(sceneId);
    }

    /**
     * This and the next three methods do not check isRunning and forward straight to the scene
     * filter manager.
     */
    public void updateRelationLocation(float[] matrix, String sceneId) {
        sceneFilterManager.updateRelationLocation(matrix, sceneId);
    }

    public void updateRelationLocationWithTrackId(int trackId, float[] matrix, String sceneId) {
        sceneFilterManager.updateRelationLocationWithTrackId(trackId, matrix, sceneId);
    }

    public void tickTimeLineAndFrameSequence(float deltaTime, int trackingCount, String sceneId) {
        sceneFilterManager.tickTimeLineAndFrameSequence(deltaTime, trackingCount, sceneId);
    }

    public float[] getActorLocationFrame(String framePointName) {
        return sceneFilterManager.getActorLocationFrame(framePointName);
    }

    public XEWindow getWindow() {
        if (isRunning()) {
            return director.getWindow();
        }
        return null;
    }

    /**
     * Each touch entry point returns early, and touchHitTest returns false, when the engine is
     * stopped or has no window; count and the arrays are passed on unchanged.
     */
    public boolean touchHitTest(float x, float y) {
        if (!isRunning())
            return false;
        XEWindow window = director.getWindow();
        if (window == null)
            return false;

        return window.handleTouchHitTest(x, y);
    }

    public void touchesBegin(int count, int[] ids, float[] xs, float[] ys) {
        if (!isRunning())
            return;
        XEWindow window = director.getWindow();
        if (window == null)
            return;

        window.handleTouchesBegin(count, ids, xs, ys);
    }

    public void touchesMoved(int count, int[] ids, float[] xs, float[] ys) {
        if (!isRunning())
            return;
        XEWindow window = director.getWindow();
        if (window == null)
            return;

        window.handleTouchesMove(count, ids, xs, ys);
    }

    public void touchesEnded(int count, int[] ids, float[] xs, float[] ys) {
        if (!isRunning())
            return;
        XEWindow window = director.getWindow();
        if (window == null)
            return;

        window.handleTouchesEnd(count, ids, xs, ys);
    }

    public void touchesCancelled(int count, int[] ids, float[] xs, float[] ys) {
        if (!isRunning())
            return;
        XEWindow window = director.getWindow();
        if (window == null)
            return;

        window.handleTouchesCancel(count, ids, xs, ys);
    }

    public void dispatchMessage(String messageName) {
        director.dispatchMessage(messageName);
    }

    public void registerMessageSendListener(XEMessageManager.IMessageSendListener iMessageSendListener) {
        director.registerMessageSendListener(iMessageSendListener);
    }

    public void unRegisterMessageSendListener(XEMessageManager.IMessageSendListener iMessageSendListener) {
        director.unRegisterMessageSendListener(iMessageSendListener);
    }

    /**
     * Kept only for compatibility: configEsPath does nothing, and configResourcePath ignores its
     * esPath argument.
     */
    @Deprecated
    public static void configEsPath(String esPath) {

    }

    @Deprecated
    public void configResourcePath(String esPath, String libraryPath) {
        director.configlibraryPath(libraryPath);
    }

    @Deprecated
    public void configlibraryPath(String libraryPath) {
        director.configlibraryPath(libraryPath);
    }

    @Deprecated
    public void uploadRelationLocation(float[] relationLocationMatrixValue, String sceneId) {
        updateRelationLocation(relationLocationMatrixValue, sceneId);
    }

    private Context context;
    private XEDirector director;
    private XESceneFilterManager sceneFilterManager;

    public String getLibraryPath() {
        return director.getLibraryPath();
    }

    public boolean arIsActive() {
        return director.arIsActive();
    }

    public void activeARSupport(boolean active, boolean lightEstimationEnable) {
        director.activeARSupport(active, lightEstimationEnable);
    }

    public Context getContext() {
        return context;
    }

    /**
     * These lifecycle hooks run whether or not the engine is running, moving audio between
     * foreground and background and notifying the system event dispatcher.
     */
    public void onResume() {
        AudioEngine.onEnterForeground();
        XESystemEventDispatcher.callResume();
    }

    public void onPause() {
        AudioEngine.onEnterBackground();
        XESystemEventDispatcher.callPause();
    }
}
