/*
 * Runs a loop on its own thread that drains queued tasks and then, when the loader is running and
 * its controller has a renderer, syncs the scene and overlay lists and calls render. Other threads
 * queue work through post or the InputEvent wrapper, which run gives to the renderer before
 * looping. shutdown interrupts the thread, clears running and marks the loader stopped, then waits
 * until run sets alive to false. start sets alive before the thread begins, so a shutdown right
 * after start still waits.
 */
package com.drarevio.render.engine;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderThread extends Thread {
    
    /**
     * Both flags are volatile because shutdown and run touch them from different threads.
     */
    private volatile boolean running = true;
    private volatile boolean alive = false;
    public ResourceLoader loader = null;
    InputEvent inputEvent = new InputEvent(this);
    ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    
    public RenderThread(ResourceLoader loader) {
        this.loader = loader;
    }
    
    /**
     * Calling this from a task on the render thread itself would wait forever, since alive only
     * clears when run returns. On a thread that was never started it returns at once.
     */
    public final void shutdown() {
        interrupt();
        loader.stopped = true;
        running = false;
        
        while(alive) {
            try {
                sleep(10);
            } catch (Exception ex) { }
        }
    }

    // Without overwrite a task that is already queued is not added again.
    public final void post(Runnable runnable, boolean overwrite) {
        if (overwrite || !tasks.contains(runnable))
            tasks.add(runnable);
    }
    
    @Override
    public final void run() { 
        ResourceLoader loader = this.loader;
        InputEvent inputEvent = this.inputEvent;
        
        Renderer renderer = loader.controller.renderer;
        if (renderer != null)
            renderer.setInputEvent(inputEvent);
        
        while (running)  {            
            Runnable runnable = tasks.poll();
            while (runnable != null) {
                runnable.run();
                runnable = tasks.poll();
            }
            
            // Re-read after the tasks, so a task that swaps the loader takes effect on this same
            // pass.
            loader = this.loader;
            if (loader.stopped)
                continue;
            
            renderer = loader.controller.renderer;
            if (renderer == null) {
                try {                
                    sleep(10);
                } catch (InterruptedException e) { }
                continue;
            }    
            
            // Waits in 10 ms steps until the scene hands over its current list, or the loader
            // stops. The overlay hands over its list only after the scene has.
            boolean handedOver = loader.scene.finishCurrentList();                                                        
            while (!loader.stopped && !handedOver) {
                try {                    
                    sleep(10);
                } catch (InterruptedException e) { }
                handedOver = loader.scene.finishCurrentList();
            }
            
            // The overlay's result is not checked; render follows once the scene has handed over.
            if (handedOver)
                loader.overlay.finishCurrentList();
            
            if (!loader.stopped && handedOver) {
                renderer.render();
            }
        }
        
        alive = false;     
    }
    
    @Override
    public final void start() {
        alive = true;
        super.start();
    }
    
    /**
     * Lets renderers queue work on this thread. The overwrite flag is passed on unchanged,
     * so true means always add.
     */
    public final class InputEvent {
        private RenderThread thread = null;
        
        protected InputEvent(RenderThread thread) {
            this.thread = thread;
        }

        public final void post(Runnable runnable, boolean overwrite) {
            thread.post(runnable, overwrite);            
        }
    }

}
