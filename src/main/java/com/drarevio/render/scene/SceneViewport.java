/*
 * Stores the latest viewport width and height, starting at 1 by 1, and passes the new size with
 * the held scene to SceneResizer's onResize.
 */
package com.drarevio.render.scene;

public final class SceneViewport extends SceneResizer {
  
  /**
   * Current viewport width.
   */
  protected int width = 1;
  
  /**
   * Current viewport height.
   */
  protected int height = 1;
  protected RenderScene scene;
  
  
  public SceneViewport( RenderScene _scene ) {
    this.scene = _scene;
  }

  public void resize( final int w, final int h ) {
    
    this.width = w;
    this.height = h;
    super.onResize( scene, w, h );
  }

}
