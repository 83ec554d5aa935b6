/*
 * Queues a texture repeat change for a QuadMesh, pooled like the other commands. apply passes both
 * values to setRepeat, and a 0 reads back there as 1.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sets a mesh's texture repeat.
 */
public final class ScaleCommand extends DrawCommand {

  private static final ConcurrentLinkedQueue<ScaleCommand> pool =
      new ConcurrentLinkedQueue<ScaleCommand>();

  private QuadMesh mesh = null;
  private float repeatX = 1.0f;
  private float repeatY = 1.0f;

  public static ScaleCommand obtain() {
    ScaleCommand command = pool.poll();
    return command != null ? command : new ScaleCommand();
  }

  public ScaleCommand create( QuadMesh mesh, float repeatX, float repeatY ) {
    this.mesh = mesh;
    this.repeatX = repeatX;
    this.repeatY = repeatY;
    return this;
  }

  @Override
  public void apply( Resources r ) {
    mesh.setRepeat( repeatX, repeatY );
  }

  @Override
  public void recycle() {
    // Only the mesh is cleared; create overwrites both repeat values.
    mesh = null;
    pool.offer( this );
  }
}
