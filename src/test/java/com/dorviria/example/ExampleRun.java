/*
 * Runs ExampleActivity under Robolectric and acts as its GL thread. It takes the renderer out of
 * the view's first child, makes the surface callbacks by hand at 720x1280, draws three frames,
 * sends one touch and draws a fourth frame. It then prints the engine window's size and mouse
 * position, destroys the surface between stopping and destroying the activity, and asserts
 * nothing.
 */
package com.dorviria.example;

import android.view.MotionEvent;

import com.dorviria.widget.GLTextureView;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the example app under Robolectric (the README's example command). It plays the device's
 * part only: the GL thread's surface callbacks, a few frames and one touch on the view.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity app = activity.get();
        // The renderer is read from the mRenderer field so the test can make the surface and draw
        // callbacks itself.
        GLTextureView.Renderer glThread = ReflectionHelpers.getField(app.renderView.getChildAt(0), "mRenderer");

        glThread.onSurfaceCreated(null, null);
        glThread.onSurfaceChanged(null, 720, 1280);
        for (int frame = 0; frame < 3; frame++) {
            glThread.onDrawFrame(null);
        }
        long now = System.currentTimeMillis();
        // The touch at (100, 200) goes in through the view's dispatchTouchEvent, and one more
        // frame is drawn before the window is read, so the engine gets a render after the touch.
        app.renderView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        glThread.onDrawFrame(null);

        XEWindow window = XE3DEngine.getInstance().getWindow();
        System.out.println("[example] engine window " + window.getWidth() + "x" + window.getHeight()
                + ", touch at " + window.getMouseX() + "," + window.getMouseY());
        // The surface is destroyed only after the activity is paused and stopped, and the activity
        // is destroyed last.
        activity.pause().stop();
        glThread.onDestroyed();
        activity.destroy();
    }
}
