/*
 * Subclasses override onResize to react; the default ignores the size.
 */
package com.drarevio.render.scene;

/**
 * Base of the scene viewports; told of every new size.
 */
public abstract class SceneResizer {

  protected void onResize( RenderScene scene, int w, int h ) {
  }
}
