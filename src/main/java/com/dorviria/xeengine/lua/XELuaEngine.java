package com.dorviria.xeengine.lua;

import com.dorviria.xeengine.xnative.XEScriptEngine;

/**
 * The script engine of the Lua library, attached to the engine while it runs.
 */
public class XELuaEngine extends XEScriptEngine {

    private static class HOLDER {
        private static final XELuaEngine sInstance = new XELuaEngine();
    }

    public static XELuaEngine getInstance() {
        return HOLDER.sInstance;
    }

    private XELuaEngine() {
    }

    @Override
    protected long createNative() {
        return nativeCreate();
    }

    @Override
    protected void destroyNative(long nativePtr) {
        nativeDestroy(nativePtr);
    }

    private native long nativeCreate();
    private native void nativeDestroy(long nativePtr);
}
