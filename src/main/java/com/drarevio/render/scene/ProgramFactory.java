/*
 * Maps a GlProgram.Kind ordinal to a new program: TexMask gets a TextureProgram and every other
 * kind an AlphaTextureProgram. A key outside 0 to 2 throws from values().
 */
package com.drarevio.render.scene;

/**
 * Builds the program for a GlProgram.Kind ordinal.
 */
public final class ProgramFactory implements TextureProvider {

  @Override
  public TextureSource getTexture( int key ) {

    // TexNoLight and TexNoLight2 are separate instances, so the unlit sprites' alpha can fade alone.
    if( GlProgram.Kind.values()[ key ] == GlProgram.Kind.TexMask )
      return new TextureProgram();
    return new AlphaTextureProgram();
  }
}
