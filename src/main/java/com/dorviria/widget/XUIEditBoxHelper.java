package com.dorviria.widget;

/**
 * Static and not queued. release reaches the engine at once and drops the edit boxes it opened.
 */
public class XUIEditBoxHelper {

    public static void release() {
        nativeRelease();
    }

    private static native void nativeRelease();
}
