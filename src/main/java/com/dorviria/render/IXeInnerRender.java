/*
 * Declares an inner engine renderer's lifecycle: init with context and library path, surface
 * events, and drawing, optionally by scene id.
 */
package com.dorviria.render;

import android.content.Context;

/**
 * Description:
 *      引擎内部渲染器
 */
public interface IXeInnerRender {

    void init(Context appContext, String libraryPath);

    void onSurfacePrepared();

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();

    void onDestroyed();

    void onDrawFrame(String sceneId);
}
