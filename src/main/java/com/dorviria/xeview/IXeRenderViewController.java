package com.dorviria.xeview;

/**
 * Lifecycle calls for a render view controller. The implementation needs bindView before config,
 * and config before prepare.
 */
public interface IXeRenderViewController {

    void bindView(XeRenderView view);

    void config(XeViewConfig config);

    void prepare(XeRenderViewController.OnPreparedCallback callback);

    void loadScene(String scenePath);

    void onResume();

    void onPause();
}
