/*
 * Wraps an EngineRender for a RenderViewContainer. It builds the render at construction from the
 * subclass's path getters, then forwards lifecycle, location, tick and scene calls to it, skipping
 * each call while the render is null.
 */
package com.dorviria.render;

import com.dorviria.widget.RenderViewContainer;

public abstract class RenderController {
    private RenderViewContainer container;
    private EngineRender render;

    public RenderController(RenderViewContainer container) {
        this.container = container;
        // The abstract path getters run from this constructor, so subclass fields assigned in
        // their own constructors are not yet set.
        init();
    }

    private void init() {
        render = new EngineRender(container.getContext(),
                getInternalPath(), getLibraryPath(), getScenePath());
        container.setRender(render);
    }


    public void onPause() {
        if (container != null) {
            // The container is paused before the render ends the engine.
            container.onPause();
        }
        if (render != null) {
            render.onPause();
        }
    }

    public void onResume() {
        // Only the container resumes; the engine is set up again when the next surface is created.
        if (container != null) {
            container.onResume();
        }
    }

    public void onDestroy() {
        if (render != null) {
            render.onDestroy();
        }
    }

    public void uploadRelationLocation(float[] frame) {
        if (render != null) {
            render.uploadRelationLocation(frame);
        }
    }

    public void tickTimeLineAndFrameSequence(long timestamp) {
        if (render != null) {
            render.tickTimeLineAndFrameSequence(timestamp);
        }
    }

    public void setScenePath(String scenePath) {
        if (render != null) {
            render.setScenePath(scenePath);
        }
    }

    public abstract String getInternalPath();

    public abstract String getLibraryPath();

    public abstract String getScenePath();
}
