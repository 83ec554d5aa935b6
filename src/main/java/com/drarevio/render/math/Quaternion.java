/*
 * Stores a rotation as four doubles that default to the identity rotation, and set copies all four
 * from another quaternion.
 */
package com.drarevio.render.math;

/**
 * Rotation quaternion: values are x, y, z (vector part) and w (scalar part).
 */
public final class Quaternion {

  public double[] values = { 0.0, 0.0, 0.0, 1.0 };

  public void set( Quaternion q ) {
    System.arraycopy( q.values, 0, values, 0, 4 );
  }
}
