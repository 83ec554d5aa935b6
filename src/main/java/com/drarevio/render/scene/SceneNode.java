/*
 * Builds a tree of scene nodes, each holding QuadMesh components and children, and computes each
 * node's world matrix as the parent's matrix times a local matrix made from translation,
 * quaternion rotation and scale. Results are cached by timestamp: updateTree passes each node's
 * cacheTime down, so a child recomputes only when it was never computed or its parent updated more
 * recently. A node is visible only when it and all its ancestors are enabled. A node reaches a
 * RenderScene through its parent; attaching a child registers its components in the scene's
 * parallel lists, loads their resources and writes their visibility flags, in that order.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.Matrix;

import com.drarevio.render.math.Quaternion;

import java.io.IOException;
import java.util.ArrayList;

public class SceneNode {

  /** Identity matrix. */
  protected static final float[] IDENTITY = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
      1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
      1.0f};

  /**
   * Scratch matrices shared by every node, so computeWorldMatrix must not run for two nodes at
   * once.
   */
  private static final float[] scaleTemp = new float[16];
  private static final float[] translateTemp = new float[16];
  private static final float[] scratchMatrix = new float[16];

  static final float[] sharedMatrix = new float[16];

  static final ArrayList<SceneNode> allNodes = new ArrayList<SceneNode>();

  protected RenderScene renderState = null;
  /**
   * True only when this node and every ancestor are enabled.
   */
  private boolean visibleInTree = true;

  boolean enabled = true;
  private double[] position = null;
  private double[] scale = null;
  private Quaternion rotation = null;
  private float[] localTransform = null;
  /**
   * Until a setter is called, the world matrix is a plain copy of the parent's and no
   * localTransform exists.
   */
  private boolean passThrough = true;
  float[] worldMatrix = new float[16];
  /**
   * Time at which the world matrix was last brought up to date; -1 forces a recompute on the next
   * call.
   */
  protected long cacheTime = -1L;
  /**
   * -1 forces localTransform to be rebuilt from position, rotation and scale; otherwise the cached
   * matrix is reused.
   */
  protected long parentTime = -1L;
  protected SceneNode parent = null;
  ArrayList<SceneNode> children = new ArrayList<SceneNode>();
  public ArrayList<QuadMesh> components = new ArrayList<QuadMesh>();
  private boolean resourcesLoaded = false;
  /**
   * When set, children receive this matrix instead of the override passed down from above.
   */
  public float[] overrideMatrix = null;

  public SceneNode() {
    Matrix.setIdentityM(worldMatrix, 0);
  }

  /**
   * Example: a disabled parent with an enabled child gives the child false, and re-enabling the
   * parent restores true through the whole subtree.
   */
  private void updateVisibility() {
    visibleInTree = (parent != null) ? (enabled && parent.visibleInTree) : enabled;

    for (int i = 0; i < children.size(); ++i) {
      children.get(i).updateVisibility();
    }
  }

  /**
   * localTransform is allocated on the first setter call and kept afterwards.
   */
  private void invalidateCache() {
    passThrough = false;
    if (localTransform == null) {
      localTransform = new float[16];
    }
  }

  /**
   * renderables, dirtyFlags and sortedIndices are appended together so their indices stay aligned.
   */
  private void addToState() {
    for (int i = 0; i < components.size(); ++i) {
      final RenderScene state = renderState;
      final QuadMesh component = components.get(i);
      state.renderables.add(component);
      // Starts as the node's own enabled value; applyVisibility later replaces it with
      // visibleInTree.
      state.dirtyFlags.add(component.getNode().enabled);
      // A placeholder entry that keeps this list the same length as renderables; removeFromState
      // removes entries from its end.
      state.sortedIndices.add(1);
      state.sortDirty = true;
    }
    for (int i = 0; i < children.size(); ++i) {
      children.get(i).addToState();
    }
  }

  /**
   * A disabled node returns at once, so its whole subtree keeps its old matrices. Each child gets
   * this node's cacheTime as parentCacheTime, and that value is what triggers the child's
   * recompute.
   */
  public final void updateTree(final long now,
      final float[] parentMatrix,
      final long parentCacheTime,
      final float[] parentOverrideMatrix) {
    
    if (!enabled) return;

    final float[] worldMatrix = computeWorldMatrix(parentMatrix, parentCacheTime, now);
    final float[] useOverride = overrideMatrix != null ? overrideMatrix : parentOverrideMatrix;
    for (int i = 0; i < children.size(); ++i) {
      final SceneNode child = children.get(i);
      child.updateTree(now, worldMatrix, cacheTime, useOverride);
    }
  }

  /**
   * Render state and visibility are refreshed after the parent is stored because both read it;
   * this call does not add the node to the parent's children.
   */
  public final void setParent(final SceneNode parent) {
    this.parent = parent;
    updateRenderState();
    updateVisibility();
  }

  /**
   * The child is registered, loaded and shown only when this node already belongs to a scene, and
   * in that order, because applyVisibility finds components through the indexes that addToState
   * created.
   */
  public final void addChild(final SceneNode child, final Resources res) throws IOException {
    child.setParent(this);
    children.add(child);
    if (renderState != null) {
      child.addToState();
      child.loadComponents(res);
      child.applyVisibility();
    }
  }

  /**
   * Copies q into the node's own Quaternion and resets both times, so the next computeWorldMatrix
   * rebuilds the local matrix.
   */
  public final void setRotation(final Quaternion q) {
    invalidateCache();
    if (rotation == null) {
      rotation = new Quaternion();
    }
    rotation.set(q);
    cacheTime = -1L;
    parentTime = -1L;
  }

  /**
   * Updates visibleInTree for the subtree but not the scene's flags; applyVisibility pushes them.
   */
  public final void setEnabled(final boolean enabled) {
    if (enabled != this.enabled) {
      this.enabled = enabled;
      updateVisibility();
    }
  }

  /**
   * Copies the first three values of v, which must hold at least three.
   */
  public final void setPosition(final double[] v) {
    invalidateCache();
    if (position == null) {
      position = new double[3];
    }
    System.arraycopy(v, 0, position, 0, 3);
    cacheTime = -1L;
    parentTime = -1L;
  }

  /**
   * Example: a node cached at 100 whose parent recomputes at 150 sees parentCache 150 > 100, so it
   * multiplies the parent matrix by its reused localTransform and takes cacheTime 150.
   */
  public final float[] computeWorldMatrix(final float[] parentMatrix,
      final long parentCache,
      final long now) {
    
    if (cacheTime == -1L || parentCache > cacheTime) {
      if (passThrough) {
        System.arraycopy(parentMatrix, 0, worldMatrix, 0, 16);
      }
      else {
        // The local transform is rebuilt only after a setter. Otherwise the cached localTransform
        // is reused and just re-multiplied by the parent.
        if (parentTime == -1L) {
          float[] scaleMatrix = null;
          float[] rotM = null;
          
          if (scale != null) {
            scaleMatrix = scaleTemp;
            Matrix.setIdentityM(scaleMatrix, 0);
            Matrix.scaleM(scaleMatrix,
                0,
                (float)scale[0],
                (float)scale[1],
                (float)scale[2]);
          }
          
          if (rotation != null) {
            rotM = translateTemp;
            // Rotation matrix of a unit quaternion (x, y, z, w), written column-major as
            // android.opengl.Matrix expects, so index 4 is row 0, column 1.
            final float x2 = (float)(rotation.values[0] + rotation.values[0]);
            final float y2 = (float)(rotation.values[1] + rotation.values[1]);
            final float z2 = (float)(rotation.values[2] + rotation.values[2]);
            final float xx = (float)(x2 * rotation.values[0]);
            final float xy = (float)(x2 * rotation.values[1]);
            final float xz = (float)(x2 * rotation.values[2]);
            final float xw = (float)(x2 * rotation.values[3]);
            final float yw = (float)(y2 * rotation.values[3]);
            final float zw = (float)(z2 * rotation.values[3]);
            final float yy = (float)(y2 * rotation.values[1]);
            final float yz = (float)(y2 * rotation.values[2]);
            final float zz = (float)(z2 * rotation.values[2]);
            rotM[0] = 1.0f - yy - zz;
            rotM[4] = xy - zw;
            rotM[8] = xz + yw;
            rotM[12] = 0.0f;
            rotM[1] = xy + zw;
            rotM[5] = 1.0f - xx - zz;
            rotM[9] = yz - xw;
            rotM[13] = 0.0f;
            rotM[2] = xz - yw;
            rotM[6] = xw + yz;
            rotM[10] = 1.0f - xx - yy;
            rotM[14] = 0.0f;
            rotM[3] = 0.0f;
            rotM[7] = 0.0f;
            rotM[11] = 0.0f;
            rotM[15] = 1.0f;
          }
          else if (position != null) {
            // Without a rotation, a position still needs an identity base to hold the translation.
            rotM = translateTemp;
            Matrix.setIdentityM(rotM, 0);
          }
          
          // Translation fills column 3, so the local matrix is T·R·S: scale applies first, then
          // rotation, then translation.
          if (position != null) {
            rotM[12] = (float)position[0];
            rotM[13] = (float)position[1];
            rotM[14] = (float)position[2];
          }
          
          if (scaleMatrix != null && rotM != null) {
            Matrix.multiplyMM(localTransform, 0, rotM, 0, scaleMatrix, 0);
          }
          else if (scaleMatrix != null) {
            System.arraycopy(scaleMatrix, 0, localTransform, 0, 16);
          }
          else {
            // Reached only when scale is null; since a setter has run, rotation or position is
            // set, so rotM is non-null here.
            System.arraycopy(rotM, 0, localTransform, 0, 16);
          }
          
          parentTime = now;
        }
        
        Matrix.multiplyMM(worldMatrix, 0, parentMatrix, 0, localTransform, 0);
      }
      
      // A first computation stamps now; a parent-triggered one adopts the parent's time, so later
      // comparisons use the same clock as the parent.
      if (cacheTime == -1L) {
        cacheTime = now;
      }
      else if (parentCache > cacheTime) {
        cacheTime = parentCache;
      }
    }
    
    return worldMatrix;
  }

  public final void setScale(final double[] v) {
    invalidateCache();
    if (scale == null) {
      scale = new double[3];
    }
    System.arraycopy(v, 0, scale, 0, 3);
    cacheTime = -1L;
    parentTime = -1L;
  }

  /**
   * Does nothing outside a scene or under a hidden ancestor, and then skips the whole subtree.
   * Each node loads its components once, until releaseComponents clears the flag; a
   * TextureException is printed and the node still counts as loaded.
   */
  public final void loadComponents(final Resources res) throws IOException {
    if (renderState == null || !visibleInTree) return;
    
    if (!resourcesLoaded) {
      for (int i = 0; i < components.size(); ++i) {
        final QuadMesh component = components.get(i);
        try {
          component.load(res,
              renderState.programs,
              renderState.geometries,
              renderState.textures);
        }
        catch (final TextureException e) {
          e.printStackTrace();
        }
      }
      resourcesLoaded = true;
    }
    
    for (int i = 0; i < children.size(); ++i) {
      children.get(i).loadComponents(res);
    }
  }

  /**
   * Takes the parent's getRenderState(), which subclasses may override, or null at a root, and
   * pushes the result through the whole subtree.
   */
  protected void updateRenderState() {
    if (parent == null) {
      renderState = null;
    }
    else {
      renderState = parent.getRenderState();
    }
    for (int i = 0; i < children.size(); ++i) {
      children.get(i).updateRenderState();
    }
  }

  protected RenderScene getRenderState() {
    return renderState;
  }

  public final SceneNode getParent() {
    return parent;
  }

  public final long getCacheTime() {
    return cacheTime;
  }

  /**
   * Returns null when the node has no components.
   */
  public final QuadMesh getFirstComponent() {
    return (components.size() > 0) ? components.get(0) : null;
  }

  public final void removeFromState() {
    for (int i = 0; i < components.size(); ++i) {
      final RenderScene state = renderState;
      final QuadMesh component = components.get(i);
      // The flag is removed by index before the component itself, because indexOf would no longer
      // find the component afterwards.
      state.dirtyFlags.remove(state.renderables.indexOf(component));
      state.renderables.remove(component);
      // Drops the last entry so sortedIndices keeps the same length as renderables.
      state.sortedIndices.remove(state.sortedIndices.size() - 1);
      state.sortDirty = true;
    }
    for (int i = 0; i < children.size(); ++i) {
      children.get(i).removeFromState();
    }
  }

  /**
   * Unloading reads renderState, so this must run while the node is still in a scene; IOExceptions
   * are ignored, and the flag is reset so loadComponents will load again.
   */
  public final void releaseComponents() {
    if (resourcesLoaded) {
      for (int i = 0; i < components.size(); ++i) {
        try {
          final QuadMesh component = components.get(i);
          component.unload(renderState.programs,
              renderState.geometries,
              renderState.textures);
        }
        catch (final IOException e) {}
      }
      resourcesLoaded = false;
    }
    for (int i = 0; i < children.size(); ++i) {
      children.get(i).releaseComponents();
    }
  }

  /**
   * Each component must already be registered by addToState, since its flag is located through
   * indexOf in renderables.
   */
  public final void applyVisibility() {
    if (renderState == null) return;
    
    for (int i = 0; i < components.size(); ++i) {
      final RenderScene state = renderState;
      final QuadMesh objectModel = components.get(i);
      state.dirtyFlags.set(state.renderables.indexOf(objectModel), visibleInTree);
      state.sortDirty = true;
    }
    
    for (int i = 0; i < children.size(); ++i) {
      children.get(i).applyVisibility();
    }
  }
}
