/*
 * Queues a visibility change for a node, pooled like the other commands.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows or hides a node and its subtree.
 */
public final class EffectFactory extends DrawCommand {

  private static final ConcurrentLinkedQueue<EffectFactory> pool =
      new ConcurrentLinkedQueue<EffectFactory>();

  private SceneNode node = null;
  private boolean visible = false;

  public static EffectFactory obtain() {
    EffectFactory command = pool.poll();
    return command != null ? command : new EffectFactory();
  }

  public EffectFactory create( SceneNode node, boolean visible ) {
    this.node = node;
    this.visible = visible;
    return this;
  }

  @Override
  public void apply( Resources r ) throws IOException {
    // The order is fixed: set the flag, load the components with the resources, then apply
    // visibility to the subtree. The same three steps run for both show and hide.
    node.setEnabled( visible );
    node.loadComponents( r );
    node.applyVisibility();
  }

  @Override
  public void recycle() {
    // Clearing the node keeps a pooled command from holding the subtree.
    node = null;
    pool.offer( this );
  }
}
