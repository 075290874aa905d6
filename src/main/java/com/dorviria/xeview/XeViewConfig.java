/*
 * Holds rendering settings in public mutable fields, with int codes selecting the view and render
 * implementations.
 */
package com.dorviria.xeview;

public class XeViewConfig {
    public static final int RENDER_VIEW_IMPL_SURFACEVIEW = 0;
    public static final int RENDER_VIEW_IMPL_TEXTUREVIEW = 1;
    public int mRenderViewImpl;

    public static final int RENDER_IMPL_SHARED = 0;
    public static final int RENDER_IMPL_UNSHARED = 1;
    public int mRenderImpl;

    public int mFrameRate = 30;

    public String mRootPath;

    /**
     * Presets unshared rendering, TextureView and 20 fps, overriding the field default of 30;
     * plain construction leaves both codes at 0, meaning SurfaceView and shared rendering.
     */
    public static XeViewConfig obtain() {
        XeViewConfig config = new XeViewConfig();
        config.mRenderImpl = RENDER_IMPL_UNSHARED;
        config.mRenderViewImpl = RENDER_VIEW_IMPL_TEXTUREVIEW;
        config.mRootPath = "/sdcard/3dface";
        config.mFrameRate = 20;
        return config;
    }
}
