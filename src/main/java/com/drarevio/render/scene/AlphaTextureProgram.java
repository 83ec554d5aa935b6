/*
 * Builds a GLES 2.0 program that draws a textured mesh, tiling its texture coordinates by the
 * mesh's repeat factors and scaling every sampled alpha by the alpha field. load compiles and
 * links the shaders and caches the attribute and uniform locations. use makes the program current
 * and sets active; draw throws unless active, multiplies view by model into mvpMatrix and uploads
 * the uniforms. bindAttribs describes the interleaved vertex layout, end clears active and makes
 * no program current, and release deletes the GL program.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drarevio.render.shader.ShaderCompiler;

public final class AlphaTextureProgram implements GlProgram {

  /**
   * Keeps use and end paired: use throws while it is set, and end and draw throw while it is
   * clear.
   */
  protected boolean active = false;

  private int programId = 0;
  int vertexLoc;
  int texCoordLoc;
  int textureLoc;
  int alphaLoc;

  int modelViewLoc;
  int projLoc;
  
  int repeatXLoc;
  int repeatYLoc;

  /**
   * Whole shape is rendered with this alpha.
   */
  float alpha = 1.0f;

  /**
   * Holds view times model and is overwritten by each draw; the projection is uploaded separately
   * and applied in the shader.
   */
  float[] mvpMatrix = new float[ 16 ];

  public AlphaTextureProgram() {
  }

  @Override
  public void release() {
    // A zero id means load never created a program, so there is nothing to delete.
    if( programId != 0 )
      GLES20.glDeleteProgram( programId );
  }
  
  
  /**
   * Loads the program, compiling the shaders.
   */
  @Override
  public void load( Resources r ) {
    
    // Clearing the flag here means use must be called again after a reload before draw will run.
    active = false;
    
    // The vertex shader flips v as well as scaling it: a texCoord.t of 0.25 with repeatY 2 gives 1
    // - 0.5 = 0.5.
    int vertexShader = ShaderCompiler.compile( GLES20.GL_VERTEX_SHADER,
        "uniform mat4 modelViewMat;"
        + "uniform mat4 projMat;"
        + "uniform float repeatX;"
        + "uniform float repeatY;"
        + "attribute vec3 vertex;"
        + "attribute vec2 texCoord;"
        + "varying vec2 v_texCoord;"

        + "void main() {"
        + "gl_Position = projMat * modelViewMat * vec4( vertex, 1.0 );"
        + "v_texCoord  = vec2( texCoord.s * repeatX, 1.0 - texCoord.t * repeatY );"
        + "}" );
    
    // Only alpha is scaled, not RGB: a texel alpha of 0.8 with alpha 0.5 ends as 0.4 while its
    // colour is unchanged.
    int fragmentShader = ShaderCompiler.compile(
        GLES20.GL_FRAGMENT_SHADER,
        "precision mediump float;"
        + "uniform sampler2D texture;"
        + "varying vec2 v_texCoord;"
        + "uniform float alpha;"
        + "void main() {"
        + "  gl_FragColor = texture2D( texture, v_texCoord );"
        + "  gl_FragColor.a *= alpha;"
        + "}" );

    programId = GLES20.glCreateProgram();
    GLES20.glAttachShader( programId, vertexShader );
    GLES20.glAttachShader( programId, fragmentShader );
    GLES20.glLinkProgram( programId );
    // Deleting the shaders after linking only flags them; GL keeps them while they stay attached
    // to the program.
    GLES20.glDeleteShader( vertexShader );
    GLES20.glDeleteShader( fragmentShader );
    
    
    // Each location is -1 if its name is absent from the linked program, and none of them is valid
    // before load.
    vertexLoc   = GLES20.glGetAttribLocation( programId, "vertex" );
    texCoordLoc = GLES20.glGetAttribLocation( programId, "texCoord" );
    
    textureLoc = GLES20.glGetUniformLocation( programId, "texture" );
    
    modelViewLoc = GLES20.glGetUniformLocation( programId, "modelViewMat" );
    projLoc = GLES20.glGetUniformLocation( programId, "projMat" );
    alphaLoc = GLES20.glGetUniformLocation( programId, "alpha" );
    
    repeatXLoc = GLES20.glGetUniformLocation( programId, "repeatX" );
    repeatYLoc = GLES20.glGetUniformLocation( programId, "repeatY" );
  }
  
  
  @Override
  public void draw(
      float[] modelMatrix, float[] viewMatrix, float[] perspectiveMatrix,
      float[] ambient, float[] diffuse, float[] lDir, QuadMesh renderable ) {

    if( active == false )
      throw new RuntimeException( "Program not active." );

    // Premultiply the view and model matrices.
    Matrix.multiplyMM(
        mvpMatrix, 0,
        viewMatrix, 0, modelMatrix, 0 );

    // The sampler reads texture unit 0, so the mesh texture has to be bound on that unit.
    GLES20.glUniform1i( textureLoc, 0 );
    GLES20.glUniformMatrix4fv( modelViewLoc, 1, false, mvpMatrix, 0 );
    GLES20.glUniformMatrix4fv( projLoc, 1, false, perspectiveMatrix, 0 );
    GLES20.glUniform1f( alphaLoc, alpha );
    // The repeat factors come from the mesh, so each mesh can tile differently with the same
    // program.
    GLES20.glUniform1f( repeatXLoc, renderable.getRepeatX() );
    GLES20.glUniform1f( repeatYLoc, renderable.getRepeatY() );
    
    active = true;
  }

  
  @Override
  public void use() {
    
    if( active )
      throw new RuntimeException( "Paa" );
    
    GLES20.glUseProgram( programId );
    active = true;
  }

  
  @Override
  public void end() {
    
    if( !active )
      throw new RuntimeException( "Pna" );
    
    active = false;
    GLES20.glUseProgram( 0 );
  }

  
  @Override
  public void bindAttribs() {
    // Bind vertex and texture coordinate attributes.
    GLES20.glVertexAttribPointer(
        vertexLoc, 3, GLES20.GL_FLOAT, false, 20, 0 );

    // Each vertex is five floats, 20 bytes: position at byte 0 and texture coordinates at byte 12.
    // The int-offset form reads from the bound array buffer, so the mesh buffer must be bound
    // first.
    GLES20.glVertexAttribPointer(
        texCoordLoc, 2, GLES20.GL_FLOAT, false, 20, 12 );

    GLES20.glEnableVertexAttribArray( vertexLoc );
    GLES20.glEnableVertexAttribArray( texCoordLoc );
  }

  
  @Override
  public void unbindAttribs() {
    // Disables both arrays so a following program with another layout does not read them.
    GLES20.glDisableVertexAttribArray( vertexLoc );
    GLES20.glDisableVertexAttribArray( texCoordLoc );
  }

}
