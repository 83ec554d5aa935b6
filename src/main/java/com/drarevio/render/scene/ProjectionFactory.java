/*
 * Queues a camera update for an Animator, pooled like the other commands. create copies both
 * 16-float matrices into arrays the command owns, and apply copies them again into the animator's
 * own arrays. The command therefore never shares an array with the producer or with the animator.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sets an animator's view and projection matrices.
 */
public final class ProjectionFactory extends DrawCommand {

  private static final ConcurrentLinkedQueue<ProjectionFactory> pool =
      new ConcurrentLinkedQueue<ProjectionFactory>();

  private Animator animator = null;
  private float[] viewMatrix = new float[ 16 ];
  private float[] projectionMatrix = new float[ 16 ];

  public static ProjectionFactory obtain() {
    ProjectionFactory command = pool.poll();
    return command != null ? command : new ProjectionFactory();
  }

  /**
   * Both matrices are copied, so the caller may reuse them.
   */
  public ProjectionFactory create( Animator animator, float[] viewMatrix, float[] projectionMatrix ) {
    this.animator = animator;
    System.arraycopy( viewMatrix, 0, this.viewMatrix, 0, 16 );
    System.arraycopy( projectionMatrix, 0, this.projectionMatrix, 0, 16 );
    return this;
  }

  @Override
  public void apply( Resources r ) {
    System.arraycopy( viewMatrix, 0, animator.viewMatrix, 0, 16 );
    System.arraycopy( projectionMatrix, 0, animator.projectionMatrix, 0, 16 );
  }

  @Override
  public void recycle() {
    // Only the animator reference is cleared. The matrix arrays are kept for the next create,
    // which overwrites all 16 values of each.
    animator = null;
    pool.offer( this );
  }
}
