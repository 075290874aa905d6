package com.dorviria.xeengine.audio;

/**
 * Static and not queued. Both calls reach the engine's audio at once on the caller's thread.
 */
public class AudioEngine {

    public static void onEnterForeground() {
        nativeOnEnterForeground();
    }

    public static void onEnterBackground() {
        nativeOnEnterBackground();
    }

    private static native void nativeOnEnterForeground();
    private static native void nativeOnEnterBackground();
}
