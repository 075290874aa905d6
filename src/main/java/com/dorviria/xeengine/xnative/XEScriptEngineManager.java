/*
 * Keeps one instance, created on the first getInstance call, that installs a script engine's
 * native handle in native code. removeScriptEngine tells native code to drop the current engine,
 * then calls clearNative on the Java object.
 */
package com.dorviria.xeengine.xnative;

public class XEScriptEngineManager {

    /**
     * Stays null until the first getInstance call; there is no locking around its creation.
     */
    static XEScriptEngineManager scriptEngineManager;


    public static XEScriptEngineManager getInstance(){
        if(scriptEngineManager == null){
            scriptEngineManager = new XEScriptEngineManager();
        }
        return scriptEngineManager;
    }

    public void setScriptEngine(XEScriptEngine scriptEngine){
        nativeSetScriptEngine(scriptEngine.getNative());
    }


    public void removeScriptEngine(XEScriptEngine scriptEngine){
        nativeRemoveScriptEngine();
        scriptEngine.clearNative();
    }




    private native void nativeSetScriptEngine(long nativePtr);

    private native void nativeRemoveScriptEngine();



}
