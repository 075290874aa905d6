/*
 * Brackets native rendering with Java-side bookkeeping. run and end start and stop the native
 * director and record the window and state, and each render call drains the event queue on the
 * calling thread, then draws natively, then fires the frame callback. Other threads reach the
 * render thread through queueEvent and read state through volatile fields, while the events list
 * has its own lock.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.ar.ARCore;
import com.dorviria.xeengine.event.XEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Java side of the engine's director. The engine's work is native; Java keeps the running
 * state, the library path, the engine window, which thread renders, the frame callback and the
 * event queue. Queued events run on the render thread at the start of the next render, lower order
 * first, and in queueing order within one order.
 */
public class XEDirector {
    /**
     * Volatile so that threads other than the render thread see the effect of run and end at once.
     */
    private volatile boolean running;
    private String libraryPath;
    private volatile XEWindow window;
    private volatile Thread renderThread;
    private volatile OnThisFrameRenderedCallback frameCallback;
    private final List<QueuedEvent> events = new ArrayList<>();

    public void configlibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
        nativeConfigLibraryPath(libraryPath);
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    /**
     * The calling thread becomes the render thread. Returns false when the engine made no window.
     */
    public synchronized boolean run(int width, int height) {
        // A 0 pointer means no window; then nothing here changes and the engine stays not running.
        long windowPtr = nativeRun(width, height);
        if (windowPtr == 0) {
            return false;
        }
        window = new XEWindow(windowPtr);
        renderThread = Thread.currentThread();
        running = true;
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void end() {
        // State is cleared before nativeEnd, so isRunning is already false while the native side
        // shuts down.
        running = false;
        window = null;
        renderThread = null;
        nativeEnd();
    }

    public void render() {
        // Events run before the native frame, so changes they make show in this same frame.
        runEvents();
        nativeRender();
        frameFinished();
    }

    public void render(String fboName) {
        runEvents();
        nativeRenderFbo(fboName);
        frameFinished();
    }

    public void resizeWindow(int width, int height) {
        nativeResizeWindow(width, height);
    }

    public void clearBackground() {
        nativeClearBackground();
    }

    public void enableClearColor(boolean isEnable) {
        nativeEnableClearColor(isEnable);
    }

    public XEWindow getWindow() {
        return window;
    }

    public void queueEvent(Runnable runnable, int order) {
        synchronized (events) {
            // Can be called from any thread; the event runs on whichever thread next calls render.
            events.add(new QueuedEvent(runnable, order));
        }
    }

    public void clearEvent() {
        synchronized (events) {
            // Only events not yet taken by runEvents are dropped, and a batch that is already
            // running still finishes.
            events.clear();
        }
    }

    public void sendEvent(XEvent event) {
        nativeSendEvent(event.name, event.message);
    }

    public void setOnThisFrameFinishCallback(OnThisFrameRenderedCallback callback) {
        frameCallback = callback;
    }

    public void dispatchMessage(String messageName) {
        nativeDispatchMessage(messageName);
    }

    public void registerMessageSendListener(XEMessageManager.IMessageSendListener listener) {
        XEMessageManager.register(listener);
    }

    public void unRegisterMessageSendListener(XEMessageManager.IMessageSendListener listener) {
        XEMessageManager.unRegister(listener);
    }

    public boolean arIsActive() {
        return nativeArIsActive();
    }

    public void activeARSupport(boolean active, boolean lightEstimationEnable) {
        nativeActiveARSupport(active, lightEstimationEnable);
    }

    public void registerARModule(ARCore arModule) {
        nativeRegisterARModule(arModule);
    }

    public boolean isRenderThread() {
        return renderThread == Thread.currentThread();
    }

    /**
     * Events queued while these run wait for the next render. The sort is stable, so events of one
     * order keep their queueing order.
     */
    private void runEvents() {
        // The rendering thread is recorded on every render, so isRenderThread follows it even when
        // render runs on a thread other than the one that called run.
        renderThread = Thread.currentThread();
        List<QueuedEvent> due;
        synchronized (events) {
            // The queue is copied and emptied under the lock and the events run outside it, so a
            // runnable can queue more without blocking. If a runnable throws, the rest of the
            // batch is not run again and render skips this frame's native work.
            due = new ArrayList<>(events);
            events.clear();
        }
        // e.g. events queued as (A, 2), (B, 1), (C, 2) run as B, A, C.
        Collections.sort(due);
        for (QueuedEvent event : due) {
            event.runnable.run();
        }
    }

    private void frameFinished() {
        // The local copy means a callback cleared on another thread between the check and the call
        // cannot lead to a call on null.
        OnThisFrameRenderedCallback callback = frameCallback;
        if (callback != null) {
            callback.onThisFrameRendered();
        }
    }

    public interface OnThisFrameRenderedCallback {
        void onThisFrameRendered();
    }

    private static class QueuedEvent implements Comparable<QueuedEvent> {
        final Runnable runnable;
        final int order;

        QueuedEvent(Runnable runnable, int order) {
            this.runnable = runnable;
            this.order = order;
        }

        @Override
        public int compareTo(QueuedEvent other) {
            // Integer.compare avoids the overflow of subtraction: Integer.MIN_VALUE minus 1 would
            // wrap to a positive number and sort the lower order last.
            return Integer.compare(order, other.order);
        }
    }

    private native void nativeConfigLibraryPath(String libraryPath);
    private native long nativeRun(int width, int height);
    private native void nativeEnd();
    private native void nativeRender();
    private native void nativeRenderFbo(String fboName);
    private native void nativeResizeWindow(int width, int height);
    private native void nativeClearBackground();
    private native void nativeEnableClearColor(boolean isEnable);
    private native void nativeSendEvent(String name, String message);
    private native void nativeDispatchMessage(String messageName);
    private native boolean nativeArIsActive();
    private native void nativeActiveARSupport(boolean active, boolean lightEstimationEnable);
    private native void nativeRegisterARModule(ARCore arModule);
}
