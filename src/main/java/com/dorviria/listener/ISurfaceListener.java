package com.dorviria.listener;

/**
 * Told, on the GL thread, when the engine's surface is created and when it is destroyed.
 */
public interface ISurfaceListener {
    void onSurfaceCreated();

    void onSurfaceDestroyed();
}
