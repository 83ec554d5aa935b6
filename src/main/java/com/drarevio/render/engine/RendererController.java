/*
 * Creates a renderer from the factory when constructed and initialises it with both scenes, the
 * resources, the host and the controller's own component list. Because that list object is shared,
 * later addComponent and removeComponent calls change what the renderer holds. setRequester also
 * forwards the requester to the renderer.
 */
package com.drarevio.render.engine;

import android.content.res.Resources;

import com.drarevio.render.scene.RenderScene;

import java.util.ArrayList;

public final class RendererController {

    private RendererFactory factory = null;
    
    public Renderer renderer = null;

	private int state = -1;
	private RenderScene scene = null;
	private RenderScene overlay = null;
    protected int width = 1, height = 1;
    protected Renderer.RendererHost host = null;
    protected ArrayList<Renderer.ViewComponent> components = new ArrayList<Renderer.ViewComponent>();
    protected Renderer.RenderRequester requester = null;
    protected Resources resources;

    public RendererController(RenderScene scene, RenderScene overlay, Resources resources, RendererFactory factory, Renderer.RendererHost host) {
        this.scene = scene;
        this.overlay = overlay;
        this.resources = resources;
        this.factory = factory;
        this.host = host;        
        // create must not return null, since init is called on the result straight away.
        this.renderer = factory.create();
        this.renderer.init(scene, overlay, resources, components, host);
        // requester is still null at this point, so the renderer holds null until setRequester is
        // called.
        this.renderer.setRequester(this.requester);
    }

    public final void setSize(int width, int height) {
        this.width = width; this.height = height;      
    }

    public final void setRequester(Renderer.RenderRequester requester) {
        this.requester = requester;
        if (this.renderer != null)
            this.renderer.setRequester(this.requester);
    }

    public final void addComponent(Renderer.ViewComponent component) {
        this.components.add(component);
    }

    public final void removeComponent(Renderer.ViewComponent component) {
        this.components.remove(component);
    }
}
