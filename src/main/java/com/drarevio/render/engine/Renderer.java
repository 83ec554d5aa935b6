/*
 * Contract every renderer meets, with small nested types: a requester the renderer can ask to
 * redraw or to render continuously, view components that take an apply call, and a host holding
 * update callbacks.
 */
package com.drarevio.render.engine;

import android.content.res.Resources;

import com.drarevio.render.scene.RenderScene;

import java.util.ArrayList;

public interface Renderer {
    
    public interface RenderRequester {
        public void requestRender();
        public void setRenderContinously(boolean enable);
    }
    
    public interface ViewComponent {
        public void apply(int seconds, boolean animating);
    }
    
    
    public static class RendererHost { 
        
        public interface RendererCallback {
            public void onUpdate();
        }
        
        public ArrayList<RendererCallback> callbacks = new ArrayList<RendererCallback>();
        
        public final void notifyCallbacks() {
            // size is re-read on each step, so a callback added during onUpdate also runs in the
            // same pass.
            for(int i = 0; i < this.callbacks.size(); ++i)
                callbacks.get(i).onUpdate();
        }

		public final void addCallback(RendererCallback update) {
			// The new callback runs at once, along with every earlier one.
			this.callbacks.add(update); this.notifyCallbacks();
		}

    }
    
	public void resize(int width, int height);
	public void setRequester(RenderRequester requester);
	public void setInputEvent(RenderThread.InputEvent inputEvent);
	public void init(RenderScene scene, RenderScene overlay, Resources resources, ArrayList<ViewComponent> components, RendererHost host);
	public void dispose();
	public void start();
	public void render();
}
