/*
 * Queues a change to a parent-child link for the GL thread, and takes instances from a shared
 * lock-free pool so an edit needs no new object. A producer calls obtain, then create, then hands
 * the command off. apply either calls addChild with the resources or detaches the child, and
 * recycle then returns the command to the pool.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Attaches a child to a parent node, or detaches it.
 */
public final class AttachCommand extends DrawCommand {

  private static final ConcurrentLinkedQueue<AttachCommand> pool =
      new ConcurrentLinkedQueue<AttachCommand>();

  private SceneNode parent = null;
  private SceneNode child = null;
  private boolean attach = false;

  public static AttachCommand obtain() {
    AttachCommand command = pool.poll();
    return command != null ? command : new AttachCommand();
  }

  public AttachCommand create( SceneNode parent, SceneNode child, boolean attach ) {
    this.parent = parent;
    this.child = child;
    this.attach = attach;
    return this;
  }

  @Override
  public void apply( Resources r ) throws IOException {

    if( attach ) {
      parent.addChild( child, r );
    } else {
      // The components are released while the child still has its render state.
      child.releaseComponents();
      // The child is dropped from the parent's list and its parent link is cleared only after its
      // state has been removed.
      child.removeFromState();
      parent.children.remove( child );
      child.setParent( null );
    }
  }

  @Override
  public void recycle() {
    // Clearing both references keeps a pooled command from holding scene nodes. attach is left as
    // it is, because create always sets it.
    parent = null;
    child = null;
    pool.offer( this );
  }
}
