/*
 * load may be called again on an instance that is already loaded, as ResourceCache.loadAll does.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.io.IOException;

/**
 * A GL resource that a ResourceCache loads into the current context and releases again.
 */
public interface TextureSource {

  public void load( Resources r ) throws IOException;

  public void release();
}
