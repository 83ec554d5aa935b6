/*
 * Supplies the one renderer a RendererController creates and initialises when built.
 */
package com.drarevio.render.engine;

public interface RendererFactory {
    public Renderer create();
}
