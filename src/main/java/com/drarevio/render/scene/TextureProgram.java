/*
 * Builds a GLES 2.0 program that draws textured meshes as cut-outs: texels with alpha below 0.5
 * are discarded, and the rest are written with alpha 0. Texture coordinates are tiled by the
 * mesh's repeat factors. Calls go load, then use, then attribute binding and draw, then end. The
 * active flag makes use and end throw when called out of order, and release deletes the GL
 * program.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drarevio.render.shader.ShaderCompiler;

public final class TextureProgram implements GlProgram {

  /**
   * Set by use and cleared by end and load; draw and end throw while it is clear, and use throws
   * while it is set.
   */
  protected boolean active = false;

  private int programId = 0;
  int vertexLoc;
  int texCoordLoc;
  int textureLoc;

  int modelViewLoc;
  int projLoc;
  
  int repeatXLoc;
  int repeatYLoc;

  float[] mvpMatrix = new float[ 16 ];

  public TextureProgram() {
  }

  @Override
  public void release() {
    // A zero id means no program was created yet.
    if( programId != 0 )
      GLES20.glDeleteProgram( programId );
  }
  
  
  /**
   * Loads the program, compiling the shaders.
   */
  @Override
  public void load( Resources r ) {
    active = false;
    
    // The v coordinate is flipped and scaled: a texCoord.t of 0.25 with repeatY 2 gives 1 - 0.5 =
    // 0.5, while s is only scaled.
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
    
    // A texel alpha of 0.49 is discarded while 0.5 survives, and every surviving fragment is
    // written with alpha 0 whatever its texel alpha.
    int fragmentShader = ShaderCompiler.compile(
        GLES20.GL_FRAGMENT_SHADER,
        "precision mediump float;"
        + "uniform sampler2D texture;"
        + "varying vec2 v_texCoord;"
        + "void main() {"
        + "  gl_FragColor = texture2D( texture, v_texCoord );"
        + "  if( gl_FragColor.a < 0.5 )"
        + "    discard;"
        + "  gl_FragColor.a = 0.0;"
        + "}" );

    programId = GLES20.glCreateProgram();
    GLES20.glAttachShader( programId, vertexShader );
    GLES20.glAttachShader( programId, fragmentShader );
    GLES20.glLinkProgram( programId );
    GLES20.glDeleteShader( vertexShader );
    // Deleted shaders stay alive while attached, so the linked program keeps working.
    GLES20.glDeleteShader( fragmentShader );
    
    
    // Each location is -1 for a name the linked program lacks, and none of them is valid before
    // load.
    vertexLoc   = GLES20.glGetAttribLocation( programId, "vertex" );
    texCoordLoc = GLES20.glGetAttribLocation( programId, "texCoord" );
    
    textureLoc = GLES20.glGetUniformLocation( programId, "texture" );
    
    modelViewLoc = GLES20.glGetUniformLocation( programId, "modelViewMat" );
    projLoc = GLES20.glGetUniformLocation( programId, "projMat" );
    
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

    // Points the sampler at texture unit 0, where the mesh texture must be bound.
    GLES20.glUniform1i( textureLoc, 0 );
    GLES20.glUniformMatrix4fv( modelViewLoc, 1, false, mvpMatrix, 0 );
    GLES20.glUniformMatrix4fv( projLoc, 1, false, perspectiveMatrix, 0 );
    GLES20.glUniform1f( repeatXLoc, renderable.getRepeatX() );
    GLES20.glUniform1f( repeatYLoc, renderable.getRepeatY() );
    
    active = true;
  }

  
  @Override
  public void use() {
    
    // Calling use twice without end throws, which catches unbalanced program switches.
    if( active )
      throw new RuntimeException( "Program already active." );
    
    GLES20.glUseProgram( programId );
    active = true;
  }

  
  @Override
  public void end() {
    
    if( !active )
      throw new RuntimeException( "Program is not active." );
    
    active = false;
    GLES20.glUseProgram( 0 );
  }

  
  @Override
  public void bindAttribs() {
    // Bind vertex and texture coordinate attributes.
    GLES20.glVertexAttribPointer(
        vertexLoc, 3, GLES20.GL_FLOAT, false, 20, 0 );

    // Twenty-byte vertices: three position floats at byte 0 and two texture floats at byte 12,
    // read from the bound array buffer.
    GLES20.glVertexAttribPointer(
        texCoordLoc, 2, GLES20.GL_FLOAT, false, 20, 12 );

    GLES20.glEnableVertexAttribArray( vertexLoc );
    GLES20.glEnableVertexAttribArray( texCoordLoc );
  }

  
  @Override
  public void unbindAttribs() {
    // Disables the arrays that bindAttribs enabled.
    GLES20.glDisableVertexAttribArray( vertexLoc );
    GLES20.glDisableVertexAttribArray( texCoordLoc );
  }

}
