/*
 * Thin wrapper whose methods each call one matching native method directly on the caller's thread
 * and return its result. None of them go through the engine's event queue; callers such as
 * XeRenderView queue the touch calls themselves.
 */
package com.dorviria.xeengine.xnative;

public class XEWindow {
    private long nativePtr;

    public XEWindow(long nativePtr) {
        this.nativePtr = nativePtr;
    }


    public int getWidth() {
        return nativeGetWidth();
    }


    public int getHeight() {
        return nativeGetHeight();
    }

    public boolean isFullScreen() {
        return nativeIsFullScreen();
    }


    public int getMouseX() {
        return nativeGetMouseX();
    }

    public int getMouseY() {
        return nativeGetMouseY();
    }


    public float getScaleX() {
        return nativeGetScaleX();
    }

    public float getScaleY() {
        return nativeGetScaleY();
    }


    /**
     * Sends one point to native code and returns its boolean answer unchanged.
     */
    public boolean handleTouchHitTest(float x , float y){
        return nativeHandleToucheHitTest(x,y);
    }


    /**
     * id, x and y are parallel arrays: index i in each describes one pointer, and num gives how
     * many entries to use. XeRenderView fills them from a MotionEvent.
     */
    public void handleTouchesBegin(int num, int[] id, float[] x, float[] y) {
        nativeHandleTouchesBegin(num,id,x,y);
    }


    public void handleTouchesMove(int num, int[] id, float[] x, float[] y) {
        nativeHandleTouchesMove(num,id,x,y);
    }


    public void handleTouchesEnd(int num, int[] id, float[] x, float[] y) {
        nativeHandleTouchesEnd(num,id,x,y);
    }

    public void handleTouchesCancel(int num, int[] id, float[] x, float[] y) {
        nativeHandleTouchesCancel(num,id,x,y);
    }


    private native int nativeGetWidth();
    private native int nativeGetHeight();
    private native boolean nativeIsFullScreen();
    private native int nativeGetMouseX();
    private native int nativeGetMouseY();
    private native float nativeGetScaleX();
    private native float nativeGetScaleY();
    private native boolean nativeHandleToucheHitTest(float x,float y);
    private native void nativeHandleTouchesBegin(int num, int[] id, float[] x, float[] y);
    private native void nativeHandleTouchesMove(int num, int[] id, float[] x, float[] y);
    private native void nativeHandleTouchesEnd(int num, int[] id, float[] x, float[] y);
    private native void nativeHandleTouchesCancel(int num, int[] id, float[] x, float[] y);




}
