/*
 * Owns the main and overlay scenes and a controller built over them, and forwards requester and
 * component calls to it. The render thread reads these fields on every pass.
 */
package com.drarevio.render.engine;

import android.content.res.Resources;

import com.drarevio.render.scene.RenderScene;

public class ResourceLoader {

	public RenderScene scene = new RenderScene();
    public RenderScene overlay = new RenderScene();
    public RendererController controller = null;
    /**
     * Volatile because shutdown sets it while the render thread polls it.
     */
    public volatile boolean stopped = false;
    
    public ResourceLoader(Resources resources, RendererFactory factory, Renderer.RendererHost host) {
        controller = new RendererController(scene, overlay, resources, factory, host);
    }

    public final void setRequester(Renderer.RenderRequester requester) {
        controller.setRequester(requester);
    }

    public final void addComponent(Renderer.ViewComponent component) {
        controller.addComponent(component);
    }

}
