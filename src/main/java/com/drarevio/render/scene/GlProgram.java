/*
 * Declares a shader program that is cached by Kind ordinal. Renderable.draw expects the program to
 * be in use already, and calls bindAttribs and unbindAttribs around its draw call.
 */
package com.drarevio.render.scene;

/**
 * A shader program. Its Kind ordinal is the key in the scene's program cache.
 */
public interface GlProgram extends TextureSource {

  public enum Kind {
    TexNoLight,
    TexNoLight2,
    TexMask
  }

  public void draw(
      float[] modelMatrix, float[] viewMatrix, float[] perspectiveMatrix,
      float[] ambient, float[] diffuse, float[] lDir, QuadMesh renderable );

  public void use();

  public void end();

  public void bindAttribs();

  public void unbindAttribs();
}
