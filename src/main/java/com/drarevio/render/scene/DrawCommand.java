/*
 * Defines the two steps in the life of a pooled scene edit: apply on the GL thread with the app's
 * resources, then recycle.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.io.IOException;

/**
 * A deferred scene edit: built on the producer thread, applied on the GL thread, then recycled
 * into its class's pool.
 */
public abstract class DrawCommand {

  public abstract void apply( Resources r ) throws IOException;

  public abstract void recycle();
}
