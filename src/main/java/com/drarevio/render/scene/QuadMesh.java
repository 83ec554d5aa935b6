/*
 * Names a drawable's program, geometry and texture by cache key, and holds the loaded objects
 * between load and unload. load takes one reference from each cache in turn. unload returns only
 * the references whose field is non-null and then clears all three, so a second unload, or one
 * after a failed load, releases nothing twice. ScaleCommand sets the texture repeat on the GL
 * thread.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.io.IOException;

/**
 * One drawable part of a scene node: a program, a geometry and a texture, each held through the
 * scene's caches.
 */
public final class QuadMesh {

  int programId;
  GlProgram program = null;
  int textureId;
  GlTexture texture = null;
  private int meshId;
  Renderable geometry = null;

  private float repeatX = 1.0f;
  private float repeatY = 1.0f;
  private SceneNode node = null;

  /**
   * The kind is stored as its ordinal, which is the key that the program cache and ProgramFactory
   * use.
   */
  public QuadMesh( GlProgram.Kind kind, int meshId, int textureKey ) {
    this.programId = kind.ordinal();
    this.meshId = meshId;
    this.textureId = textureKey;
  }

  public void setRepeat( float repeatX, float repeatY ) {
    this.repeatX = repeatX;
    this.repeatY = repeatY;
  }

  /**
   * The shader multiplies the texture coordinate by the repeat, so a repeat of 0 (none set) reads
   * as 1.
   */
  public float getRepeatX() {
    // Example: setRepeat(0, 2) makes this return 1 for X, while getRepeatY returns 2.
    return repeatX == 0.0f ? 1.0f : repeatX;
  }

  public float getRepeatY() {
    return repeatY == 0.0f ? 1.0f : repeatY;
  }

  public void setNode( SceneNode node ) {
    this.node = node;
  }

  public SceneNode getNode() {
    return node;
  }

  /**
   * An unregistered texture throws TextureException after the program and geometry are held.
   */
  public void load( Resources r, ResourceCache<GlProgram> programs,
      ResourceCache<Renderable> geometries, ResourceCache<GlTexture> textures )
      throws TextureException, IOException {

    // If the texture get throws, program and geometry stay set, so a later unload still releases
    // them.
    program = programs.get( programId, r );
    geometry = geometries.get( meshId, r );
    texture = textures.get( textureId, r );
  }

  /**
   * Releases what load obtained.
   */
  public void unload( ResourceCache<GlProgram> programs,
      ResourceCache<Renderable> geometries, ResourceCache<GlTexture> textures )
      throws IOException {

    if( program != null )
      programs.release( programId );
    if( geometry != null )
      geometries.release( meshId );
    if( texture != null )
      textures.release( textureId );
    program = null;
    geometry = null;
    texture = null;
  }
}
