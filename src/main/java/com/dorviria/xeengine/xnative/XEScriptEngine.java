package com.dorviria.xeengine.xnative;

/**
 * A script engine as the engine sees it: a native handle, made on first use and non-zero while it
 * exists. After clearNative the next getNative makes a new one.
 */
public abstract class XEScriptEngine {
    private long nativePtr;

    public synchronized long getNative() {
        if (nativePtr == 0) {
            nativePtr = createNative();
        }
        return nativePtr;
    }

    public synchronized void clearNative() {
        if (nativePtr != 0) {
            destroyNative(nativePtr);
            nativePtr = 0;
        }
    }

    protected abstract long createNative();

    protected abstract void destroyNative(long nativePtr);
}
