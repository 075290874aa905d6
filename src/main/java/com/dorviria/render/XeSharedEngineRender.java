/*
 * Renders the engine into a texture on SharedExecutor's render thread, then draws that texture on
 * the caller's surface with a LazyFilter. The first onSurfaceChanged registers a task for this
 * instance, shares the current context and starts the thread; the engine itself starts in
 * onTextureCreated on the render thread. Each draw call renders the task synchronously, then draws
 * the texture once it exists.
 */
package com.dorviria.render;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.XeRenderViewController;

/**
 *
 * 通过 SharedExecutor 在共享 context 的渲染线程里渲染到纹理，再把共享纹理绘制到当前 surface 上。
 *
 */

@SuppressWarnings("unused")
public class XeSharedEngineRender implements IXeInnerRender {

	private final XeRenderViewController.OnPreparedCallback mXeSurfaceCallback;
	private boolean isPrepared;
	private String mRootPath;
	private LazyFilter mLazyFilter;
	private String mSceneId;
	private int mTextureShare;
	private String mTaskName;
	private SharedExecutor.OnRenderCallback mOnRenderCallback;

	public XeSharedEngineRender(XeRenderViewController.OnPreparedCallback xeSurfaceCallback) {
		mTaskName = this.toString() + hashCode();
		mXeSurfaceCallback = xeSurfaceCallback;
	}

	@Override
	public void init(Context context, String libPath) {
		mRootPath = libPath;
		XE3DEngine.getInstance().init(context);
	}

	public void onSurfacePrepared() {

	}

	@Override
	public void onSurfaceChanged(final int width, final int height) {

		// 首次调用时创建共享渲染任务，纹理创建后启动XE3DEngine
		if (mOnRenderCallback == null) {
			// The surface thread's current context is shared so the texture made on the render
			// thread can be drawn here; it is used only if no render thread exists yet.
			SharedExecutor.getInstance().init(EGL14.eglGetCurrentContext());
			mOnRenderCallback = new SharedExecutor.OnRenderCallback() {

				@Override
				public void onTextureCreated(String taskName, int tex) {
					mTextureShare = tex;
					XE3DEngine.getInstance().setLibraryPath(mRootPath);
					// width and height are those of the first onSurfaceChanged call, captured by
					// this callback.
					XE3DEngine.getInstance().runEngine(width, height);
					XE3DEngine.getInstance().clearBackground();

					if (mXeSurfaceCallback != null) {
						mXeSurfaceCallback.onPrepared();
						// Set only when a callback exists, which lets onSurfaceChanged call it
						// without a null check.
						isPrepared = true;
					}
				}

				@Override
				public void onRender(String taskName) {
					XE3DEngine.getInstance().resizeWindow(width, height);
					if (TextUtils.isEmpty(mSceneId)) {
						XE3DEngine.getInstance().render();
					} else {
						XE3DEngine.getInstance().render(mSceneId);
					}
					// Waits until the engine's drawing is finished, so the texture is complete
					// before render returns and the surface thread samples it.
					GLES20.glFinish();
				}

				@Override
				public int getBgTexture() {
					return 0;
				}
			};
			SharedExecutor.getInstance().addRenderTask(mTaskName, width, height, mOnRenderCallback);
			SharedExecutor.getInstance().startRender();
			mLazyFilter = new LazyFilter();
			mLazyFilter.create();
		}
		if (isPrepared) {
			mXeSurfaceCallback.onSurfaceChanged(width, height);
		}
	}

	@Override
	public void onDrawFrame() {
		mSceneId = null;
		render();
	}

	/**
	 * Blocks until the render thread finishes this task or five seconds pass; before
	 * onTextureCreated the texture id is 0 and nothing is drawn.
	 */
	private void render() {
		SharedExecutor.getInstance().render(mTaskName);
		if (mTextureShare != 0) {
			mLazyFilter.draw(mTextureShare);
		}
	}

	@Override
	public void onDrawFrame(String sceneId) {
		if (!sceneId.equals(mSceneId)) {
			mSceneId = sceneId;
		}
		render();
	}

	@Override
	public void onDestroyed() {
		// If this was the last task, removeTask also stops the render thread.
		SharedExecutor.getInstance().removeTask(mTaskName);
		mOnRenderCallback = null;
		// The next onSurfaceChanged creates a new filter, so this one is released here.
		if (mLazyFilter != null) {
			mLazyFilter.destroy();
			mLazyFilter = null;
		}
		if (mXeSurfaceCallback != null) {
			mXeSurfaceCallback.onDestroyed();
		}
	}


}
