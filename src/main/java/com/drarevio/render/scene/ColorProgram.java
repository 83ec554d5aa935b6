/*
 * Compiles an unlit GLES 2.0 program that colours each vertex from its own RGB attribute, with
 * alpha fixed at 1. It follows the same cycle as the other programs: load compiles and caches
 * locations, use sets the active flag, and draw uploads view times model and the projection.
 * bindAttribs lays out six-float vertices, and end unbinds the program. Of its arguments, draw
 * reads only the three matrices.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drarevio.render.shader.ShaderCompiler;

/**
 * Unlit program with vertex color support.
 */
public final class ColorProgram implements GlProgram {

  /**
   * Set by use and cleared by end and load; draw throws while it is clear.
   */
  protected boolean active = false;

  private int programId = 0;
  int vertexLoc;
  int vertColLoc;

  int modelViewLoc;
  int projLoc;

  float[] mvpMatrix = new float[ 16 ];

  public ColorProgram() {
  }

  @Override
  public void release() {
    
    if( programId != 0 )
      GLES20.glDeleteProgram( programId );
  }
  
  
  /**
   * Loads the program, compiling the shaders.
   */
  @Override
  public void load( Resources r ) {
    
    // Clearing the flag on load means use must follow a reload before draw.
    active = false;
    
    int vertexShader = ShaderCompiler.compile( GLES20.GL_VERTEX_SHADER,
        "uniform mat4 modelViewMat;"
        + "uniform mat4 projMat;"
        + "attribute vec3 vertex;"
        + "attribute vec3 vertCol;"
        + "varying vec3 v_vertCol;"

        + "void main() {"
        + "gl_Position = projMat * modelViewMat * vec4( vertex, 1.0 );"
        + "v_vertCol  = vertCol;"
        + "}" );
    
    // The fragment shader writes the interpolated vertex colour with alpha 1, so this program
    // never produces transparency.
    int fragmentShader = ShaderCompiler.compile(
        GLES20.GL_FRAGMENT_SHADER,
        "precision mediump float;"
        + "varying vec3 v_vertCol;"
        + "void main() {"
        + "  gl_FragColor.rgb = v_vertCol;"
        + "  gl_FragColor.a = 1.0;"
        + "}" );

    programId = GLES20.glCreateProgram();
    GLES20.glAttachShader( programId, vertexShader );
    GLES20.glAttachShader( programId, fragmentShader );
    GLES20.glLinkProgram( programId );
    GLES20.glDeleteShader( vertexShader );
    // The shaders are only flagged for deletion; they live on while attached to the program.
    GLES20.glDeleteShader( fragmentShader );
    
    
    // Each location is -1 if its name is missing from the linked program.
    vertexLoc   = GLES20.glGetAttribLocation( programId, "vertex" );
    vertColLoc = GLES20.glGetAttribLocation( programId, "vertCol" );
    
    modelViewLoc = GLES20.glGetUniformLocation( programId, "modelViewMat" );
    projLoc = GLES20.glGetUniformLocation( programId, "projMat" );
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


    // Upload the premultiplied matrices to the renderer.
    GLES20.glUniformMatrix4fv( modelViewLoc, 1, false, mvpMatrix, 0 );
    // The projection is uploaded apart from view times model, and the vertex shader multiplies the
    // two for each vertex.
    GLES20.glUniformMatrix4fv( projLoc, 1, false, perspectiveMatrix, 0 );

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
    // Bind vertex and color attributes.
    GLES20.glVertexAttribPointer(
        vertexLoc, 3, GLES20.GL_FLOAT, false, 24, 0 );
    // Vertices are six floats, 24 bytes: position at byte 0 and RGB at byte 12, read from the
    // bound array buffer.
    GLES20.glVertexAttribPointer(
        vertColLoc, 3, GLES20.GL_FLOAT, false, 24, 12 );
    
    GLES20.glEnableVertexAttribArray( vertexLoc );
    GLES20.glEnableVertexAttribArray( vertColLoc );
  }

  
  @Override
  public void unbindAttribs() {
    // Disables what bindAttribs enabled, so the next program starts from disabled arrays.
    GLES20.glDisableVertexAttribArray( vertexLoc );
    GLES20.glDisableVertexAttribArray( vertColLoc );
  }

}
