/*
 * Abstract renderer base that keeps the scenes, component list, requester, input event and host it
 * is given, and leaves dispose, start and render to subclasses. init builds a viewport over the
 * overlay scene. It then appends to the overlay's current list what ProjectionFactory creates from
 * the overlay's animator and a new Projection's matrices. resize forwards to that viewport, so
 * init must run before resize.
 */
package com.drarevio.render.engine;

import android.content.res.Resources;

import com.drarevio.render.math.Projection;
import com.drarevio.render.scene.ProjectionFactory;
import com.drarevio.render.scene.RenderScene;
import com.drarevio.render.scene.SceneViewport;

import java.util.ArrayList;

public abstract class GlRenderer implements Renderer {

	protected ArrayList<ViewComponent> components = null;
	protected Renderer.RenderRequester surfaceView = null;
	/**
	 * Holds the input event from setInputEvent; the RendererHost passed to init is kept in config.
	 */
	protected RenderThread.InputEvent host = null;
	protected SceneViewport viewport = null;
	protected Renderer.RendererHost config = null;
	protected RenderScene scene = null;
	protected RenderScene overlay = null;

	@Override
	public void resize(int width, int height) {
		viewport.resize(width, height);
	}

	@Override
	public final void setRequester(RenderRequester requester) {
		this.surfaceView = requester;
	}

	@Override
	public void setInputEvent(RenderThread.InputEvent inputEvent) {
		this.host = inputEvent;
	}

	@Override
	public void init(RenderScene scene, RenderScene overlay, Resources resources, ArrayList<ViewComponent> components, RendererHost host) {
		this.scene = scene;
		this.overlay = overlay;
		this.components = components;
		this.config = host;

		viewport = new SceneViewport(overlay);
		Projection projection = new Projection();
		overlay.getCurrentList().add(ProjectionFactory.obtain().create(overlay.animator, projection.viewMatrix, projection.projectionMatrix));
	}
	
}
