/*
 * Example host activity: it sets an XeRenderView as its whole layout, binds an
 * XeRenderViewController to it, configures the controller and prepares it, and loads the glasses
 * scene from the prepared callback. The activity's resume and pause are passed on to the
 * controller, so the controller follows the activity's lifecycle.
 */
package com.dorviria.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorviria.xeview.XeRenderView;
import com.dorviria.xeview.XeRenderViewController;
import com.dorviria.xeview.XeViewConfig;

/**
 * The example host app: an XeRenderView as its layout, driven by an XeRenderViewController, that
 * loads a scene once the engine is prepared.
 */
public class ExampleActivity extends Activity {
    public static final String SCENE_PATH = "/sdcard/3dface/scenes/glasses";

    /**
     * Package-private so that ExampleRun can reach the view and take the GL renderer out of its
     * first child.
     */
    XeRenderView renderView;
    private final XeRenderViewController controller = new XeRenderViewController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        renderView = new XeRenderView(this);
        setContentView(renderView);
        controller.bindView(renderView);
        controller.config(XeViewConfig.obtain());
        // The scene is loaded only from onPrepared, so loadScene never runs before preparation has
        // finished; the size and destroy callbacks do nothing here.
        controller.prepare(new XeRenderViewController.OnPreparedCallback() {
            @Override
            public void onPrepared() {
                controller.loadScene(SCENE_PATH);
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
            }

            @Override
            public void onDestroyed() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        // The controller is paused before super.onPause, the reverse of onResume, where super runs
        // first.
        controller.onPause();
        super.onPause();
    }
}
