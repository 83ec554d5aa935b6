/*
 * Holds a scene's ever-growing clock and the camera matrices that ProjectionFactory copies in.
 * advance moves the clock forward by each frame's elapsed milliseconds.
 */
package com.drarevio.render.scene;

import android.opengl.Matrix;

/**
 * A scene's clock and camera.
 */
public final class Animator {

  public long time = 0L;
  public float[] viewMatrix = new float[ 16 ];
  public float[] projectionMatrix = new float[ 16 ];

  public Animator() {
    Matrix.setIdentityM( viewMatrix, 0 );
    Matrix.setIdentityM( projectionMatrix, 0 );
  }

  /**
   * Always moves on by at least 1, because a node is recomputed only when its parent's cache time
   * is newer than its own.
   */
  public void advance( long elapsedMs ) {
    // A zero or negative elapsed value, e.g. 0 ms, still adds 1.
    time += Math.max( 1L, elapsedMs );
  }
}
