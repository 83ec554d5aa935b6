/*
 * Factory interface that each ResourceCache calls on a miss, passing the key.
 */
package com.drarevio.render.scene;

/**
 * Builds a new, unloaded resource for a cache key.
 */
public interface TextureProvider {

  public TextureSource getTexture( int key ) throws TextureException;
}
