/*
 * Holds scene nodes keyed by int, shared with SpriteBuilder through package access.
 */
package com.drarevio.season;

import android.util.SparseArray;

import com.drarevio.render.scene.SceneNode;

public final class SpriteMap {
   SparseArray<SceneNode> sprites = new SparseArray<>();

}
