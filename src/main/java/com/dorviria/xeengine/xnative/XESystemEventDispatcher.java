/*
 * Static methods that pass app resume and pause straight to native code on the caller's thread.
 */
package com.dorviria.xeengine.xnative;

public class XESystemEventDispatcher {

    public static void callResume(){
        nativeCallResume();
    }
    public static void callPause(){
        nativeCallPause();
    }


    private static native void nativeCallResume();
    private static native void nativeCallPause();
}
