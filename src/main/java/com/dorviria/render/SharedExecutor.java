/*
 * Runs off-screen render tasks on one GL thread whose EGL context shares objects with the context
 * given to init, or current when startRender runs. render(name) hands a registered task through a
 * one-slot queue and blocks until the thread returns it through a second one-slot queue or five
 * seconds pass. Each task gets its own frame buffer on first render and reports its output texture
 * to its callback. Runnables given to queue run on that thread after each render and before exit.
 * Removing the last task sends an exit command, after which startRender may create a new thread.
 */
package com.dorviria.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.dorviria.gl.EGL14Wrapper;
import com.dorviria.gl.GLFrameBuffer;
import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * 主要完成 添加任务、render、移除任务 三个功能。
 * <p>
 * 一个渲染线程，所有task都在同一个共享环境里执行。mTaskQueue会存在并发问题，调用线程写，渲染线程取，所以使用阻塞队列并且设置容量为1.
 * 调用线程将task放入然后阻塞读取结果，渲染线程执行完这个task后把它作为result放回结果队列。这样既能拿到结果又能保证同步。
 * <p>
 * 每次渲染完成后，queue里面的Runnable全部一次性执行。
 */

@SuppressWarnings("unused")
public class SharedExecutor {

    private static final String TAG = SharedExecutor.class.getName();
    /**
     * Milliseconds that render and remove wait for a result, and that the render thread waits to
     * offer one; a poll that times out returns null.
     */
    private static final int BLOCKING_TIMEOUT = 5000;
    /**
     * Context shared by the render thread; it only takes effect when startRender next creates the
     * thread.
     */
    private EGLContext mEGLContext;
    /**
     * Concurrent queue because any thread may add while the render thread drains it.
     */
    private ConcurrentLinkedQueue<Runnable> mRunnables;
    /**
     * Registered tasks, guarded by mTaskListLock; the list becoming empty is what triggers
     * shutdown.
     */
    private List<TaskWrapper> mTaskWrappers = new ArrayList<>();
    /**
     * Serialises thread creation in startRender with the exit handshake in remove, so no new
     * thread starts while the old one is being stopped.
     */
    private final Object mStartThreadLock = new Object();
    private final Object mTaskListLock = new Object();
    /**
     * Held by render around its put and poll so the isStarted check and the queue operation happen
     * together.
     */
    private final Object mStartFlagLock = new Object();
    /**
     * Null until startRender creates the thread; the thread sets it back to null on exit or frame
     * buffer failure, which lets startRender create another.
     */
    private Thread mRenderThread;

    /**
     * Capacity one: put blocks while a task is still waiting to be taken, so exactly one task is
     * handed over at a time.
     */
    private BlockingQueue<TaskWrapper> mTaskQueue = new ArrayBlockingQueue<>(1);
    private BlockingQueue<TaskWrapper> mResultQueue = new ArrayBlockingQueue<>(1);
    private LazyFilter mLazyFilter;
    /**
     * Set true by the render thread on each loop turn and false on exit or failure; render and
     * remove send nothing while it is false.
     */
    private boolean isStarted;

    private TaskWrapper mCurrentTask;

    private SharedExecutor() {
        mRunnables = new ConcurrentLinkedQueue<>();
    }


    /**
     * The instance is created once, when getInstance first loads this holder class; JVM class
     * initialisation makes concurrent first calls see the same instance.
     */
    private static class Holder {
        private static SharedExecutor sInstance = new SharedExecutor();
    }

    public static SharedExecutor getInstance() {
        return Holder.sInstance;
    }

    public void init(EGLContext eglContext) {
        this.mEGLContext = eglContext;
    }

    /**
     * The runnable runs later on the render thread, after the next render task or at exit; with no
     * task being rendered it waits.
     */
    public void queue(Runnable runnable) {
        mRunnables.add(runnable);
    }

    /**
     * No GL work happens here; the frame buffer is made on first render. The new wrapper's
     * taskFlag is 0, so it is a TYPE_RENDER task.
     */
    public void addRenderTask(String name, int w, int h, OnRenderCallback callback) {
        TaskWrapper wrapper = new TaskWrapper();
        wrapper.callback = callback;
        wrapper.name = name;
        wrapper.mSize = new Point(w, h);
        Logger.d(TAG, "添加任务: ---进入锁前 " + wrapper.toString());
        synchronized (mTaskListLock) {
            Logger.d(TAG,"添加任务: ---进入锁后 " + wrapper.toString());
            mTaskWrappers.add(wrapper);
        }
    }

    /**
     * Creates at most one thread; later calls while it exists only log. Until the thread reaches
     * its loop, render returns at once.
     */
    public void startRender() {
        Logger.d(TAG,"startRender: ---进入锁前" + hashCode() );

        synchronized (mStartThreadLock) {
            Logger.d(TAG,"startRender: ---进入锁后");
            if (mRenderThread == null) {
                if (mEGLContext == null) {
                    mEGLContext = EGL14.eglGetCurrentContext();
                }
                Thread thread = new Thread(new SharedThread(mEGLContext), "XENGINE_RENDER_THREAD");
                Logger.d(TAG,"startRender: -------创建线程-- thread:" + thread.hashCode());
                mRenderThread = thread;
                mRenderThread.start();
            }
            Logger.d(TAG,"startRender: ---创建完毕 thread:" + mRenderThread.hashCode());
        }
    }

    /**
     * The probe carries only a name; TaskWrapper.equals compares names, so indexOf finds the
     * registered task with that name.
     */
    public void removeTask(String name) {
        TaskWrapper taskWrapper = new TaskWrapper();
        taskWrapper.name = name;
        remove(taskWrapper);
    }

    private void remove(TaskWrapper task) {
        Logger.d(TAG, "----移除任务: ---进入锁前 ---" + " name:" + Thread.currentThread().getName() + "-" + Thread.currentThread().toString() + ",name:" + task.name);
        synchronized (mTaskListLock) {
            Logger.d(TAG, "----移除任务: ---进入锁后 ---" + " name:" + Thread.currentThread().getName() + "-" + Thread.currentThread().toString() + ",name:" + task.name);
            if (mTaskWrappers.size() == 0) {
                Logger.d(TAG,"----移除任务: ---执行结束  ---");
                return;
            }
            // indexOf calls task.equals on each element, so a probe with a null name matches
            // nothing.
            int i = mTaskWrappers.indexOf(task);
            if (i != -1) {
                TaskWrapper wrapper = mTaskWrappers.get(i);
                Logger.d(TAG,"----移除任务: ---remove index == " + i + ",name = " + wrapper.name);
                mTaskWrappers.remove(i);
                // The frame buffer lives in the render thread's context, so its destruction is
                // deferred to that thread; on the exit path runTask drains it before EGL is
                // released.
                queue(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG,"----移除任务 in queue: ---frameBuffer.destroyFrameBuffer  ---name:" + wrapper.name);
                        if(wrapper.frameBuffer != null){
                            wrapper.frameBuffer.destroyBuffer();
                        }
                    }
                });
            }

            if (mTaskWrappers.size() == 0) {
                Logger.d(TAG,"----移除任务: ---退出之前 对创建线程进行加锁  ---");
                synchronized (mStartThreadLock) {
                    Logger.d(TAG,"----移除任务: ---任务列表空了，放个退出的指令过去   ---");
                    TaskWrapper exitWrapper = new TaskWrapper();
                    exitWrapper.taskFlag = TaskWrapper.TYPE_EXIT;
                    try {
                        // Without a running loop nothing would take the exit wrapper or answer it,
                        // so the handshake is skipped.
                        if(isStarted){
                            mTaskQueue.put(exitWrapper);
                            Logger.d(TAG,"----移除任务: ---退出的指令已经放过去，先睡一会   ---");
                            TaskWrapper taskWrapper = mResultQueue.poll(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
                            Logger.d(TAG,"----移除任务: ---睡醒了---" + taskWrapper);
                        }
                    } catch (InterruptedException e) {
                        Logger.printStakeTrace(e);
                    }
                }
            }
            Logger.d(TAG, "----移除任务: ---执行结束 线程可以重新创建了 ---name:" + task.name);
        }
    }


    /**
     * True only for a nonzero id that is some task's textureOut, which stays 0 until that task's
     * frame buffer exists.
     */
    public boolean isTextureAvailable(int tex) {
        if (tex == 0) {
            return false;
        }
        synchronized (mTaskListLock) {
            for (TaskWrapper wrapper : mTaskWrappers) {
                if (wrapper.textureOut == tex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds mTaskListLock for the whole round trip, so addRenderTask, remove and
     * isTextureAvailable wait until each matching task has been rendered or timed out.
     */
    public void render(String name) {
        Logger.d(TAG,"renderTask: 刚进来------------thread:" + Thread.currentThread().getName() + "-" + Thread.currentThread().toString() + ",name:" + name);
        if(!isStarted){
            return;
        }
        synchronized (mTaskListLock){
            for (TaskWrapper wrapper : mTaskWrappers) {
                if(wrapper.name.equals(name)){
                    try {
                        Logger.d(TAG,"renderTask: ---准备 put任务-- thread:" + (mRenderThread ==null?"null":mRenderThread.hashCode())+"，taskQueue："+mTaskQueue.hashCode() );
                        synchronized (mStartFlagLock) {
                            if (isStarted) {
                                mTaskQueue.put(wrapper);
                            }
                        }
                        Logger.d(TAG,"renderTask: --- 完成 put --");
                    } catch (InterruptedException e) {
                        Logger.printStakeTrace(e);
                    }

                    //阻塞等待结果，设置超时以免无限等待

                    try {
                        Logger.d(TAG,"renderTask: ---准备 take 结果-- thread:" + (mRenderThread ==null?"null":mRenderThread.hashCode())+"，ResultQueue："+mResultQueue.hashCode());
                        TaskWrapper result;
                        synchronized (mStartFlagLock) {
                            if (isStarted) {
                                // A null result means no answer within BLOCKING_TIMEOUT; the
                                // method returns anyway.
                                result = mResultQueue.poll(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
                                Logger.d(TAG,"renderTask: --- 完成 take 结果-- " + result);
                            }
                        }
                    } catch (InterruptedException e) {
                        Logger.printStakeTrace(e);
                    }
                }
            }
        }
        Logger.d(TAG, "renderTask 完成了: ------------" + name);
    }

    /**
     * Runs on the render thread. The first call per task creates its frame buffer and reports the
     * texture; every call then draws into that buffer and hands the task back so render can
     * return.
     */
    private void executeRenderTask(TaskWrapper currentTask) {
        int width = currentTask.mSize.x;
        int height = currentTask.mSize.y;
        if (currentTask.frameBuffer == null) {
            //创建framebuffer 一次性。
            Logger.d(TAG,"渲染线程： ---  frameBuffer 进行创建  ---");
            GLFrameBuffer frameBuffer = new GLFrameBuffer(width, height);
            currentTask.frameBuffer = frameBuffer;
            frameBuffer.activateFrameBuffer(width, height);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                // Nothing in glRun catches this, so an incomplete frame buffer ends the render
                // thread. Its flags are cleared first: render calls return at once, removing the
                // last task queues no exit, and startRender creates a new thread.
                isStarted = false;
                mRenderThread = null;
                throw new RuntimeException(this + ": Failed to set up render buffer with status " + status + " and error " + GLES20.glGetError());
            }
            int tex_out = frameBuffer.getTextureOut()[0];
            currentTask.textureOut = tex_out;
            //当texture创建完毕的时候才告诉外面，texture ready
            currentTask.callback.onTextureCreated(currentTask.name, tex_out);
        }

        // A result is still sent here so the waiting render call returns at once instead of timing
        // out.
        int[] buffers = currentTask.frameBuffer.getFrameBuffer();
        if(buffers == null){
            try {
                Log.e(TAG, "executeRenderTask: frameBuffer[]==null!!!!!" + currentTask.name);
                mResultQueue.offer(currentTask,BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "executeRenderTask: mResultQueue.put(currentTask) frameBuffer[]==null!!!!!   put 结果 failed");
            }
            return;
        }
        // Rebound each call because tasks of different sizes share this context; a 720x1280 task
        // then a 1080x1920 task each get their own viewport.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffers[0]);
        GLES20.glViewport(0, 0, width, height);

        Logger.mark("alllll");
        Logger.mark("drawTexureIn");
        drawTextureIn(currentTask.callback.getBgTexture(),currentTask.mSize.x,currentTask.mSize.y);
        Logger.check("drawTexureIn");
        Logger.d(TAG,"渲染线程： ---  onRender 开始你的渲染  ---,name:" + mCurrentTask.name);
        Logger.mark("onRender");
        currentTask.callback.onRender(mCurrentTask.name);
        Logger.check("onRender");

        Logger.check("alllll");
        Logger.d(TAG,"渲染线程： ---  onRender 你的表演结束 88  ---");

        try {
            Logger.d(TAG,"渲染线程： ---" + " 塞个结果回去  --- ResultQueue:"+mResultQueue.hashCode() );
            // offer instead of put: if the previous result was never collected, the thread gives
            // up after BLOCKING_TIMEOUT rather than blocking forever.
            mResultQueue.offer(currentTask, BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
            Logger.d(TAG,"渲染线程： --- 塞完结果  ---");
        } catch (InterruptedException e) {
            Log.e(TAG, "executeRenderTask: mResultQueue.put(currentTask)塞个结果failed");
            Logger.printStakeTrace(e);
        }
    }

    /**
     * Draws the background only for a positive id while fewer than two tasks exist; otherwise only
     * the engine's clear colour is switched on. The filter is created here on the render thread on
     * first use.
     */
    private void drawTextureIn(int idBg,int w,int h) {
        //先画背景
        if(idBg>0 && mTaskWrappers.size()<2){
            if(mLazyFilter == null){
                mLazyFilter = new LazyFilter();
                mLazyFilter.create();
            }
            Logger.d(TAG, "drawTextureIn: ---enableClearColor ---");
            XE3DEngine.getInstance().enableClearColor(false);
            Logger.d(TAG, "drawTextureIn: ---draw ---");
            mLazyFilter.draw(idBg);
            Logger.d(TAG, "drawTextureIn: ---背景纹理绘制---");
        }else{
            Logger.d(TAG, "drawTextureIn: ---背景纹理不用绘制---");
            XE3DEngine.getInstance().enableClearColor(true);
        }
    }

    private class SharedThread implements Runnable {
        EGLContext mContext;

        public SharedThread(EGLContext shared) {
            mContext = shared;
        }

        @Override
        public void run() {
            glRun(mContext);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void glRun(EGLContext shared) {
        EGL14Wrapper egl = new EGL14Wrapper();
        egl.createDummyScreenEgl(shared);
        //清空queue
        onGLThreadStart();
        Logger.d(TAG,"渲染线程： ---环境创建完毕，即将进入循环 ");
        LOOP:while (true) {
            //确保当前线程绑定的是这个环境。
            egl.makeCurrent();
            try {
                isStarted = true;
                Logger.d(TAG,"渲染线程： ---准备take任务 thread:" + mRenderThread.hashCode() +"，taskQueue："+mTaskQueue.hashCode());
                mCurrentTask = mTaskQueue.take();
                Logger.d(TAG,"渲染线程： ---完成take任务 name = " + mCurrentTask.name);
            } catch (InterruptedException e) {
                Logger.printStakeTrace(e);
            }

            // Queued runnables run after each render, which is when frame buffer destruction
            // deferred by remove happens.
            if (mCurrentTask.taskFlag == TaskWrapper.TYPE_RENDER) {
                Logger.d(TAG,"渲染线程： --- TYPE_RENDER");
                executeRenderTask(mCurrentTask);
                Logger.d(TAG,"渲染线程： ---  完成渲染  ---");
                runTask();
            } else if (mCurrentTask.taskFlag == TaskWrapper.TYPE_EXIT) {
                Logger.d(TAG,"渲染线程： --- TYPE_EXIT");
                // Runnables run before the context is released, so GL objects they free still
                // belong to a live context.
                runTask();
                isStarted = false;
                onGLThreadDestroy();
                egl.releaseEgl();
                Logger.d(TAG,"渲染线程： ---线程完全退出---");
                mRenderThread = null;

                try {
                    mResultQueue.offer(mCurrentTask,BLOCKING_TIMEOUT,TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "executeRenderTask: mResultQueue.put(currentTask)退出塞结果 failed");
                    Logger.d(TAG,"渲染线程： ---mResultQueue.put 出现问题 TYPE_EXIT-----------------------  ");
                }
                break LOOP;
            }
        }
    }

    /**
     * Keeps polling until the queue is seen empty, so runnables added during the drain also run.
     */
    private void runTask() {
        while (!mRunnables.isEmpty()) {
            mRunnables.poll().run();
        }
    }

    /**
     * A task or result left from a previous thread could otherwise be taken as this thread's first
     * task or answer.
     */
    private void onGLThreadStart() {
        //其他的是不需要清除的，因为都是一直可用的资源。
        mTaskQueue.clear();
        mResultQueue.clear();
    }

    /**
     * Called on the render thread before EGL release; clearing mLazyFilter makes the next thread
     * create a filter in its own context.
     */
    private void onGLThreadDestroy() {

        XE3DEngine.getInstance().endEngine();
        if(mLazyFilter != null){
            mLazyFilter.destroy();
            mLazyFilter = null;
        }
        Logger.d(TAG,"渲染线程： ---onGLThreadDestroy---清空了任务queue跟结果queue");

    }

    public void destroy() {
        mEGLContext = null;
    }

    /**
     * Called on the render thread: onTextureCreated once after the frame buffer is made, then
     * getBgTexture and onRender on every render.
     */
    public interface OnRenderCallback {

        void onTextureCreated(String taskName, int tex);

        /**
         * 在这之前，输出的texture已经可用
         */

        void onRender(String taskName);

        int getBgTexture();
    }


    private class TaskWrapper {
        OnRenderCallback callback;
        public GLFrameBuffer frameBuffer;
        public int textureIn;
        public int textureOut;
        public String name;
        public int taskFlag;
        public static final int TYPE_RENDER = 0;
        public static final int TYPE_EXIT = 1;
        public Point mSize;

        /**
         * Equality is by name when this wrapper has one, else by callback; hashCode uses the same
         * order so the two agree.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            TaskWrapper that = (TaskWrapper) obj;
            if (name != null) {
                return name.equals(that.name);
            }
            return callback != null && callback.equals(that.callback);
        }

        @Override
        public int hashCode() {
            if (name != null) {
                return name.hashCode();
            }
            if (callback != null) {
                return callback.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            return "name:" + name + ",type = " + taskFlag + "-hashCode:" + hashCode();
        }
    }

    /**
     * Reads a w by h RGBA area from the bound frame buffer into a Bitmap and logs the time taken;
     * at four bytes per pixel, 100 by 50 needs 20000 bytes.
     */
    public static void shot(int w, int h) {
        ByteBuffer b = ByteBuffer.allocateDirect(w * h * 4); //其中4为rgba4个通道
        b.position(0);
        long startTime = System.currentTimeMillis();
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, b);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(b);
        Logger.d("shotScreen time--" + (System.currentTimeMillis() - startTime));
    }
}
