/*
 * Queues an alpha change for the TexNoLight2 program cached in a scene. The program is looked up
 * by its Kind ordinal in the scene's program cache when the command is applied. A fade applied
 * before that program is loaded is therefore dropped, not stored.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sets the alpha of the TexNoLight2 program, if the scene has loaded it.
 */
public final class FadeFactory extends DrawCommand {

  private static final ConcurrentLinkedQueue<FadeFactory> pool =
      new ConcurrentLinkedQueue<FadeFactory>();

  private RenderScene scene = null;
  private float weight = 0.0f;

  public static FadeFactory obtain() {
    FadeFactory command = pool.poll();
    return command != null ? command : new FadeFactory();
  }

  public FadeFactory create( RenderScene scene, float weight ) {
    this.scene = scene;
    this.weight = weight;
    return this;
  }

  @Override
  public void apply( Resources r ) {
    ResourceCache<GlProgram>.Entry entry =
        scene.programs.entries.get( GlProgram.Kind.TexNoLight2.ordinal() );
    // The cast holds because ProgramFactory builds an AlphaTextureProgram for every kind except
    // TexMask.
    if( entry != null )
      ( (AlphaTextureProgram)entry.resource ).alpha = weight;
  }

  @Override
  public void recycle() {
    scene = null;
    pool.offer( this );
  }
}
