/*
 * Hosts the game engine in a GL surface. It sets up an OpenGL ES 2 renderer and runs start, end,
 * pause and resume on the GL thread through queueEvent. It also turns Android touch events into
 * begin, move, end and cancel calls on the engine window. Starting needs both a surface and a
 * controller; a start requested before the surface exists is held in a flag and replayed by the
 * renderer's onSurfaceCreated. The gameStarted flag gates pause, resume and end, which are ignored
 * until a start completes. Each frame renders the engine and, when shot() asked for it, reads the
 * frame back into a bitmap for the controller.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XESystemEventDispatcher;
import com.dorviria.xeengine.xnative.XEWindow;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameSurfaceView extends GLSurfaceView implements IGameView{
    /**
     * Supplies the resource path at start and receives the start and screenshot callbacks, both
     * invoked on the GL thread.
     */
    private IGameController gameController;

    public void setGameController(IGameController callback) {
        this.gameController = callback;
    }

    public GameSurfaceView(Context context) {
        super(context);
        init();
    }

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private boolean mMultipleTouchEnabled = true;
    private boolean bgTransparent = false;
    private boolean shouldShotAfterRender = false;

    /**
     * The engine is initialised before any GL setup. The client version and config chooser must be
     * set before setRenderer, which GLSurfaceView allows only once. The 8-bit alpha channel in the
     * config is what lets a transparent holder format show through.
     */
    private void init() {
        XE3DEngine.getInstance().init(getContext());
        setEGLContextClientVersion(2);
        setFocusableInTouchMode(true);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setZOrderOnTop(true);
        setRenderer(new GameRender());
    }

    public void setBackgroundTransparent(boolean transparent) {
        bgTransparent = transparent;
        if (bgTransparent) {
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        } else {
            getHolder().setFormat(PixelFormat.OPAQUE);
        }
    }

    private boolean gameStarted = false;
    /**
     * isSurfaceCreated and shouldStartAfterSurfaceCreated are touched only on the GL thread, by
     * engineStartGame and onSurfaceCreated.
     */
    private boolean isSurfaceCreated = false;
    private boolean shouldStartAfterSurfaceCreated = false;

    /**
     * The start runs on the GL thread. If the surface does not exist yet, the start is deferred
     * and replayed once, from the next onSurfaceCreated.
     */
    public void startGame() {
        if(!gameStarted) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    engineStartGame();
                }
            });
        }
    }

    /**
     * Runs only on the GL thread. With a null controller it returns without starting and without
     * deferring, so the start is lost until startGame is called again.
     */
    private void engineStartGame(){
        // A second startGame queued before the first ran finds the game started.
        if(gameStarted){
            return;
        }
        if(!isSurfaceCreated){
            shouldStartAfterSurfaceCreated = true;
            return;
        }

        if(gameController != null) {
            Logger.p("startGame");
            XE3DEngine.getInstance().setLibraryPath(gameController.getGameResPath());
            // The engine is sized from the view's current width and height; onSurfaceChanged and
            // every frame resize it again later.
            XE3DEngine.getInstance().runEngine(getWidth(), getHeight());
            XE3DEngine.getInstance().clearBackground();
            gameController.onGameStart();
            // gameStarted is set only after the engine runs, and it gates endGame, pauseGame and
            // resumeGame. endGame clears it, so a later startGame starts the game again.
            gameStarted = true;
        }
    }


    /**
     * The flag is cleared at once on the calling thread, before endEngine runs. Pause and resume
     * calls made after this are dropped even while the end is still queued.
     */
    public void endGame() {
        if(gameStarted) {
            gameStarted = false;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    XE3DEngine.getInstance().endEngine();
                }
            });
        }
    }

    /**
     * Forwarded only while a game is started; calls made before a start completes are dropped, not
     * queued for later.
     */
    public void pauseGame() {
        if(gameStarted) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    XESystemEventDispatcher.callPause();
                }
            });
        }
    }

    /**
     * As with pauseGame, nothing is queued unless a start has completed.
     */
    public void resumeGame() {
        if(gameStarted) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    XESystemEventDispatcher.callResume();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Pointer data is copied into arrays here because the runnables run later on the GL
        // thread, after the MotionEvent may have been recycled.
        int pointerNumber = e.getPointerCount();
        int[] ids = new int[pointerNumber];
        float[] xs = new float[pointerNumber];
        float[] ys = new float[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = e.getPointerId(i);
            xs[i] = e.getX(i);
            ys[i] = e.getY(i);
        }

        final XE3DEngine engine = XE3DEngine.getInstance();
        final XEWindow window = engine.getWindow();
        // With no engine window the event is still consumed, so the view keeps receiving the
        // gesture while nothing is forwarded.
        if (window == null) {
            return true;
        }

        // ACTION_MASK strips the pointer index bits, e.g. 0x0105 becomes ACTION_POINTER_DOWN (5).
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesBegin(pointerNumber, ids, xs, ys);
                    }
                });

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The shift extracts the pointer index, e.g. action 0x0105 gives index 1. In
                // single-touch mode only index 0 is forwarded, carrying every pointer's data.
                int indexPointerDown = e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (!isMultipleTouchEnabled() && indexPointerDown != 0) {
                    break;
                }
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesBegin(pointerNumber, ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isMultipleTouchEnabled()) {
                    // Single-touch mode: forward only the primary pointer
                    for (int i = 0; i < pointerNumber; i++) {
                        if (ids[i] == 0) {
                            int[] idsMove = {0};
                            float[] xsMove = {xs[i]};
                            float[] ysMove = {ys[i]};
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    window.handleTouchesMove(1, idsMove, xsMove, ysMove);
                                }
                            });
                            return true;
                        }
                    }
                    // Reached when pointer id 0 is not in the event, e.g. after the first finger
                    // lifted while a second stays down; the move is consumed without forwarding.
                    return true;
                } else {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            window.handleTouchesMove(pointerNumber, ids, xs, ys);
                        }
                    });
                }

                break;

            // The last finger up ends every pointer still in the event.
            case MotionEvent.ACTION_UP:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesEnd(pointerNumber, ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Action 0x0106 gives index 1 here; ids, xs and ys are indexed by that same
                // pointer index, not by pointer id.
                int indexPointUp = e.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (!isMultipleTouchEnabled() && indexPointUp != 0) {
                    break;
                }
                // Only the lifted pointer ends; the others stay down.
                int[] idsUp = {ids[indexPointUp]};
                float[] xsUp = {xs[indexPointUp]};
                float[] ysUp = {ys[indexPointUp]};
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        window.handleTouchesEnd(1, idsUp, xsUp, ysUp);
                    }
                });
                break;

            case MotionEvent.ACTION_CANCEL:
                // In single-touch mode a cancel is sent only for pointer id 0. In multi-touch mode
                // it is sent for all pointers.
                if (!isMultipleTouchEnabled()) {
                    for (int i = 0; i < pointerNumber; i++) {
                        if (ids[i] == 0) {
                            int[] idsCancel = {0};
                            float[] xsCancel = {xs[i]};
                            float[] ysCancel = {ys[i]};
                            queueEvent(new Runnable() {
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
                    queueEvent(new Runnable() {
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

        // Returning true claims the touch sequence, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }

    /**
     * Read on each touch event, so a change applies from the next event.
     */
    public void setMultipleTouchEnabled(boolean enabled) {
        mMultipleTouchEnabled = enabled;
    }

    public boolean isMultipleTouchEnabled() {
        return mMultipleTouchEnabled;
    }

    /**
     * Only sets a flag; the capture happens after the next rendered frame, on the GL thread.
     */
    public void shot() {
        shouldShotAfterRender = true;
    }

    private class GameRender implements Renderer{
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread, so the replay below starts the game on the same thread as a
            // queued start.
            isSurfaceCreated = true;
            if(shouldStartAfterSurfaceCreated){
                shouldStartAfterSurfaceCreated = false;
                engineStartGame();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            XE3DEngine.getInstance().resizeWindow(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The window is resized to the view's size every frame, not only in onSurfaceChanged.
            XE3DEngine.getInstance().resizeWindow(getWidth(), getHeight());
            XE3DEngine.getInstance().render();
            if (shouldShotAfterRender) {
                // The flag is cleared before the size check, so a request made while the view has
                // zero size is dropped rather than retried.
                shouldShotAfterRender = false;
                int screenshotWidth = getWidth();
                int screenshotHeight = getHeight();
                if (screenshotWidth == 0 || screenshotHeight == 0) return;

                // Four bytes per RGBA pixel; a 1080 by 1920 view needs 1080 * 1920 * 4 = 8,294,400
                // bytes.
                ByteBuffer pixelBuffer = ByteBuffer.allocate(screenshotWidth * screenshotHeight * 4);
                pixelBuffer.position(0);
                GLES20.glReadPixels(0, 0, screenshotWidth, screenshotHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
                Bitmap bmp = Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(pixelBuffer);
                // GL rows start at the bottom, so flip vertically
                Matrix matrix = new Matrix();
                // Scaling y by -1 mirrors rows top to bottom, and createBitmap places the
                // transformed result in a bitmap of the same size.
                matrix.postScale(1, -1);
                matrix.postRotate(0);
                Bitmap bitmap = Bitmap.createBitmap(bmp, 0, 0, screenshotWidth, screenshotHeight, matrix, true);

                // Delivered on the GL thread, not the UI thread.
                gameController.onShot(bitmap);
            }
        }
    }
}
