/*
 * Holds a camera's view and projection as public 16-float column-major arrays, each set to
 * identity by the constructor.
 */
package com.drarevio.render.math;

import android.opengl.Matrix;

/**
 * A camera's view and projection matrices, both identity until set.
 */
public final class Projection {

  public float[] viewMatrix = new float[ 16 ];
  public float[] projectionMatrix = new float[ 16 ];

  public Projection() {
    Matrix.setIdentityM( viewMatrix, 0 );
    Matrix.setIdentityM( projectionMatrix, 0 );
  }
}
