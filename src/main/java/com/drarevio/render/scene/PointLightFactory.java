/*
 * Queues a transform change for a node: position, rotation and scale, each with its own flag.
 * create copies in position and scale and leaves hasRotation false. The public rotation field and
 * its flag can be set directly afterwards. apply sets only the flagged parts, in the order
 * position, rotation, scale.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import com.drarevio.render.math.Quaternion;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sets a node's position, rotation and scale; only the parts whose flag is set are applied.
 */
public final class PointLightFactory extends DrawCommand {

  private static final ConcurrentLinkedQueue<PointLightFactory> pool =
      new ConcurrentLinkedQueue<PointLightFactory>();

  public SceneNode node = null;
  public boolean hasPosition = false;
  public boolean hasRotation = false;
  public boolean hasScale = false;
  /**
   * These arrays and the quaternion belong to the command and are reused across pool cycles. reset
   * clears only the flags, not their contents.
   */
  public double[] position = new double[ 3 ];
  public double[] scale = new double[ 3 ];
  public Quaternion rotation = new Quaternion();

  public static PointLightFactory obtain() {
    PointLightFactory command = pool.poll();
    return command != null ? command : new PointLightFactory();
  }

  /**
   * Both arrays are copied, so the caller may reuse them.
   */
  public PointLightFactory create( SceneNode node, double[] position, double[] scale ) {
    // Clearing the flags from an earlier use keeps a pooled command from reapplying a stale
    // rotation.
    reset();
    this.node = node;
    hasPosition = true;
    System.arraycopy( position, 0, this.position, 0, 3 );
    hasScale = true;
    System.arraycopy( scale, 0, this.scale, 0, 3 );
    return this;
  }

  public void reset() {
    node = null;
    hasPosition = false;
    hasRotation = false;
    hasScale = false;
  }

  @Override
  public void apply( Resources r ) {
    if( hasPosition )
      node.setPosition( position );
    if( hasRotation )
      node.setRotation( rotation );
    if( hasScale )
      node.setScale( scale );
  }

  @Override
  public void recycle() {
    reset();
    pool.offer( this );
  }
}
