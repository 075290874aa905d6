/*
 * Hands scene commands to native code through the engine's event queue instead of calling native
 * code directly. Each public method except getActorLocationFrame wraps its native call in a
 * Runnable passed to XE3DEngine.queueEvent, so the call runs whenever that queue is drained, in
 * the order queued. The Runnables capture the caller's arguments by reference, so a float array is
 * the caller's own array when the task runs, not a copy. getActorLocationFrame is the exception
 * and calls native code at once on the caller's thread.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;

public class XESceneFilterManager {

    public void loadSceneWithId(final String scenePath,final String sceneID){
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeLoadSceneWithId(scenePath,sceneID);
            }
        });
    }

    public void setFrontCamera(final boolean front){
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeRotateCamera(front);
            }
        });
    }

    public void setBeginRecord(final boolean recording){
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeEnabledRecoreding(recording);
            }
        });
    }


    public void unloadScene(final String sceneID){
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUnloadScene(sceneID);
            }
        });
    }

    /**
     * 传入当前帧每个关键点的坐标(一维数组)
     * @param rFrame
     * @param sceneID
     */
    public void updateRelationLocation(final float[] rFrame,final String sceneID) {
        // A null array or one shorter than four floats is dropped here and nothing is queued. An
        // array of exactly four passes.
        if (rFrame == null || rFrame.length < 4) {
            return;
        }
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUpdateRelationLocationFrame(rFrame,sceneID);
            }
        });
    }

    /**
     * 传入当前帧每个关键点的坐标(一维数组)
     * @param rFrame
     * @param sceneID
     */
    public void updateRelationLocationWithTrackId(final int trackid,final float[] rFrame,final String sceneID) {
        // Same guard as updateRelationLocation, applied before the track id is used.
        if (rFrame == null || rFrame.length < 4) {
            return;
        }
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUpdateRelationLocationFrameWithTrackId(trackid,rFrame,sceneID);
            }
        });
    }

    /**
     * 通知引擎当前音频播放的时间（以s为单位，带小数点）
     *
     * @param position
     */
    public void tickTimeLineAndFrameSequence(final float position,final int index,final String sceneID) {
        // There is no range check on position or index; both go to native code as given.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeTickTimeLineAndFrameSequence(position,index,sceneID);
            }
        });
    }
    /**
     * Runs synchronously on the caller's thread without queueing, so its result does not wait for
     * work still in the event queue.
     */
    public float[] getActorLocationFrame(String bonepointName){
        return nativeGetActorLocationFrame(bonepointName);
    }


    private native void nativeLoadSceneWithId(String scenePath,String sceneID);
    private native void nativeUnloadScene(String sceneID);
    private native void nativeRotateCamera(boolean isFront);
    private native void nativeEnabledRecoreding(boolean enable);
    private native void nativeUpdateRelationLocationFrame(float[] rFrame,String sceneID);
    private native void nativeUpdateRelationLocationFrameWithTrackId(int trackid,float[] rFrame,String sceneID);
    private native void nativeTickTimeLineAndFrameSequence(float position,int index,String sceneID);

    private native float[] nativeGetActorLocationFrame(String bonepointName);

}
