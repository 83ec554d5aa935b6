/*
 * Supplies the geometry cache: each key is treated as a raw resource id and gets a new, unloaded
 * Renderable.
 */
package com.drarevio.render.scene;

/**
 * Builds the geometry for a raw mesh resource id.
 */
public final class RenderableFactory implements TextureProvider {

  public static class RenderOption {
  }

  private RenderOption option = null;

  public void setOption( RenderOption option ) {
    this.option = option;
  }

  @Override
  public TextureSource getTexture( int key ) {
    return new Renderable( key );
  }
}
