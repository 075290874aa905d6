/*
 * Presents a TextureView that relays touches to the engine's window, queued through the engine's
 * own queueEvent rather than a view-owned GL thread. Pointer handling mirrors the GL surface view.
 * Down and up send every pointer, a secondary up sends only the lifted pointer, and moves and
 * cancels send only pointer id 0 when multi-touch is off. The surface texture callbacks only clear
 * the color and depth buffers of whatever GL context is current on the calling thread; nothing
 * here creates a context or renders. Touch forwarding can be switched off to fall back to plain
 * TextureView handling.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEWindow;

public class MTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Both flags default to true and are read on every touch event, so their setters take effect
     * from the next event.
     */
    private boolean isMultipleTouchEnabled        = true;
    private boolean isTouchModeEnable             = true;

    public MTextureView(Context context) {
        this(context, null);
    }

    public MTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusableInTouchMode(true);
        // The view registers itself, so the four surface callbacks below are its only texture
        // listener.
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // glClear acts on the GL context current on the calling thread; the surface and size
        // arguments are not used.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Nothing keeps the SurfaceTexture for later, so TextureView is told to release it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called each time the texture receives a new frame, and clears again on every call.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With touch mode off, the event goes to TextureView's default handling and nothing
        // reaches the engine.
        if (!isTouchModeEnable) {
            return super.onTouchEvent(e);
        }

        // Copies of the pointer data are taken now because the queued runnables read them later,
        // after the MotionEvent may have been recycled.
        final int pointerNumber = e.getPointerCount();
        final int[] ids = new int[pointerNumber];
        float[] xs = new float[pointerNumber];
        float[] ys = new float[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = e.getPointerId(i);
            xs[i] = e.getX(i);
            ys[i] = e.getY(i);
        }

        final XE3DEngine engine = XE3DEngine.getInstance();
        final XEWindow window = engine.getWindow();
        // With no window yet, the event is consumed and dropped.
        if (window == null) {
            return true;
        }

        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Unlike the GL surface view, touches are queued on the engine, not on a view's GL
                // thread.
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesBegin(pointerNumber, ids, xs, ys);
                    }
                });

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The shift yields the pointer index. In single-touch mode only index 0
                // passes, and it forwards every pointer's data.
                int indexPointerDown = e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (!isMultipleTouchEnabled && indexPointerDown != 0) {
                    break;
                }
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesBegin(pointerNumber, ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isMultipleTouchEnabled) {
                    // Single-touch mode: forward only the primary pointer
                    for (int i = 0; i < pointerNumber; i++) {
                        if (ids[i] == 0) {
                            final int[] idsMove = {0};
                            final float[] xsMove = {xs[i]};
                            final float[] ysMove = {ys[i]};
                            engine.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    window.handleTouchesMove(1, idsMove, xsMove, ysMove);
                                }
                            });
                            return true;
                        }
                    }
                    // Pointer id 0 is absent, e.g. after the first finger lifted with another
                    // still down, so the move is consumed and nothing is sent.
                    return true;
                } else {
                    engine.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            window.handleTouchesMove(pointerNumber, ids, xs, ys);
                        }
                    });
                }

                break;

            // The final finger up ends every pointer in the event.
            case MotionEvent.ACTION_UP:
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesEnd(pointerNumber, ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Action 0x0106 masks to ACTION_POINTER_UP and shifts to index 1; the arrays are
                // indexed by pointer index, not pointer id.
                int indexPointUp = e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (!isMultipleTouchEnabled && indexPointUp != 0) {
                    break;
                }
                // Only the lifted pointer ends; the others stay down.
                final int[] idsUp = {ids[indexPointUp]};
                final float[] xsUp = {xs[indexPointUp]};
                final float[] ysUp = {ys[indexPointUp]};
                engine.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesEnd(1, idsUp, xsUp, ysUp);
                    }
                });
                break;

            case MotionEvent.ACTION_CANCEL:
                // In single-touch mode a cancel goes out only for pointer id 0. Otherwise it goes
                // out for all pointers.
                if (!isMultipleTouchEnabled) {
                    for (int i = 0; i < pointerNumber; i++) {
                        if (ids[i] == 0) {
                            final int[] idsCancel = {0};
                            final float[] xsCancel = {xs[i]};
                            final float[] ysCancel = {ys[i]};
                            engine.queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    window.handleTouchesCancel(1, idsCancel, xsCancel, ysCancel);
                                }
                            });
                            return true;
                        }
                    }
                    return true;
                } else {
                    engine.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            window.handleTouchesCancel(pointerNumber, ids, xs, ys);
                        }
                    });
                }

                break;

            default:
                break;
        }

        // True claims the gesture, so its later events keep coming here.
        return true;
    }

    public void setMultipleTouchEnabled(boolean enabled) {
        isMultipleTouchEnabled = enabled;
    }

    /**
     * Switches between engine forwarding and TextureView's default touch handling, starting with
     * the next event.
     */
    public void setTouchModeEnable(boolean enable) {
        isTouchModeEnable = enable;
    }
}
