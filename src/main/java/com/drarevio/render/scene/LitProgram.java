/*
 * Compiles a GLES 2.0 program that lights vertex-coloured geometry with one directional light in
 * eye space: ambient plus a Lambert diffuse term, with a capped highlight added to every channel.
 * draw turns the light direction into eye space with the view matrix, cuts a normal matrix out of
 * view times model, and uploads these with the light colours and matrices. As in the other
 * programs, load must come before use, and draw works only between use and end. bindAttribs
 * expects nine-float vertices holding position, normal and colour.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drarevio.render.shader.ShaderCompiler;

/**
 * Simple lighting with vertex color support.
 */
public final class LitProgram implements GlProgram {

  /**
   * Set by use and cleared by end and load; draw throws while it is clear.
   */
  protected boolean active = false;

  private int programId = 0;
  int vertexLoc;
  int vertColLoc;
  int normalLoc;

  int modelViewLoc;
  int projLoc;
  int normalMatLoc;
  int lightDirLoc;
  int ambientLoc;
  int diffuseLoc;

  float[] mvpMatrix = new float[ 16 ];
  /**
   * Upper-left 3x3 of view times model, refilled on each draw.
   */
  float[] normalMatrix = new float[ 9 ]; // 3x3
  /**
   * The view matrix times lDir; lDir must hold four floats, and with a w of 0 the view translation
   * drops out. Only the first three floats are uploaded.
   */
  float[] lightDirEye = new float[ 4 ]; // 3 + w

  public LitProgram() {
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
    
    active = false;
    
    // Normals are renormalised after the normal matrix, so a uniform scale in view times model
    // does not change their length.
    int vertexShader = ShaderCompiler.compile( GLES20.GL_VERTEX_SHADER,
        "uniform mat4 modelViewMat;"
        + "uniform mat4 projMat;"
        + "uniform mat3 normalMat;"
        + "attribute vec3 vertex;"
        + "attribute vec3 normal;"
        + "attribute vec3 vertCol;"
        + "varying vec3 v_normal;"
        + "varying vec3 v_vertCol;"

        + "void main() {"
        + "gl_Position = projMat * modelViewMat * vec4( vertex, 1.0 );"
        + "v_normal    = normalize( normalMat * normal );"
        + "v_vertCol  = vertCol;"
        + "}" );
    
    // Back faces flip the normal, so both sides are lit. The highlight is pow(max(L·N,0),20)
    // capped at 0.3: an L·N of 0.9 gives about 0.12, while 0.95 gives about 0.36, which is cut to
    // 0.3. Adding vec4(specFac) also raises alpha, which is then reset to 1.
    int fragmentShader = ShaderCompiler.compile(
        GLES20.GL_FRAGMENT_SHADER,
        "precision mediump float;"
        + "uniform vec4 ambient;"
        + "uniform vec4 diffuse;"
        + "uniform vec3 lightDirEyeSpace;"
        + "varying vec3 v_normal;"
        + "varying vec3 v_vertCol;"
        + "void main() {"
        + "  float specFac = 1.0;"
        + "  vec3 normal = v_normal * ( gl_FrontFacing ? 1.0 : -1.0 );"
        + "  float maxLN = max( dot( lightDirEyeSpace, normal ), 0.0 );"
        + "  vec4 col = ambient + maxLN * diffuse;"
        + "  specFac = min( 0.3, pow( max( dot( lightDirEyeSpace, normal ), 0.0 ), 20.0 ) );"
        + "  gl_FragColor = vec4(v_vertCol,1.0) * col + vec4( specFac );"
        + "  gl_FragColor.a = 1.0;"
        + "}" );

    programId = GLES20.glCreateProgram();
    GLES20.glAttachShader( programId, vertexShader );
    GLES20.glAttachShader( programId, fragmentShader );
    GLES20.glLinkProgram( programId );
    GLES20.glDeleteShader( vertexShader );
    GLES20.glDeleteShader( fragmentShader );
    
    
    vertexLoc   = GLES20.glGetAttribLocation( programId, "vertex" );
    normalLoc   = GLES20.glGetAttribLocation( programId, "normal" );
    vertColLoc = GLES20.glGetAttribLocation( programId, "vertCol" );
    
    modelViewLoc = GLES20.glGetUniformLocation( programId, "modelViewMat" );
    projLoc = GLES20.glGetUniformLocation( programId, "projMat" );
    normalMatLoc = GLES20.glGetUniformLocation( programId, "normalMat" );
    lightDirLoc = GLES20.glGetUniformLocation( programId, "lightDirEyeSpace" );
    ambientLoc = GLES20.glGetUniformLocation( programId, "ambient" );
    diffuseLoc = GLES20.glGetUniformLocation( programId, "diffuse" );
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

    // Premultiply the view matrix and light direction.
    Matrix.multiplyMV(
        lightDirEye, 0,
        viewMatrix, 0, lDir, 0 );

    // Carve a normal matrix from the premultiplied matrix.
    System.arraycopy( mvpMatrix, 0, normalMatrix, 0, 3 );
    // With column-major storage, offsets 0, 4 and 8 start the first three columns, so three floats
    // from each give the upper-left 3x3. It is used as is, with no inverse or transpose.
    System.arraycopy( mvpMatrix, 4, normalMatrix, 3, 3 );
    System.arraycopy( mvpMatrix, 8, normalMatrix, 6, 3 );

    // Upload the premultiplied matrices to the renderer.
    // Upload light direction as a uniform. 
    GLES20.glUniform3fv( lightDirLoc, 1, lightDirEye, 0 );
    // Ambient and diffuse are read as four floats each; the shader adds ambient to diffuse scaled
    // by max(L·N, 0) and multiplies the sum by the vertex colour.
    GLES20.glUniform4fv( ambientLoc, 1, ambient, 0 );
    GLES20.glUniform4fv( diffuseLoc, 1, diffuse, 0 );
    GLES20.glUniformMatrix4fv( modelViewLoc, 1, false, mvpMatrix, 0 );
    GLES20.glUniformMatrix4fv( projLoc, 1, false, perspectiveMatrix, 0 );
    // OpenGL ES 2.0 requires the transpose argument to be false.
    GLES20.glUniformMatrix3fv( normalMatLoc, 1, false, normalMatrix, 0 );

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
    // Bind vertex, normal and color attributes.
    GLES20.glVertexAttribPointer(
        vertexLoc, 3, GLES20.GL_FLOAT, false, 36, 0 );
    // Vertices are nine floats, 36 bytes: position at byte 0, normal at 12 and colour at 24, all
    // read from the bound array buffer.
    GLES20.glVertexAttribPointer(
        normalLoc, 3, GLES20.GL_FLOAT, false, 36, 12 );
    GLES20.glVertexAttribPointer(
        vertColLoc, 3, GLES20.GL_FLOAT, false, 36, 24 );
    
    GLES20.glEnableVertexAttribArray( vertexLoc );
    GLES20.glEnableVertexAttribArray( normalLoc );
    GLES20.glEnableVertexAttribArray( vertColLoc );
  }

  
  @Override
  public void unbindAttribs() {
    // Disables all three arrays that bindAttribs enabled.
    GLES20.glDisableVertexAttribArray( vertexLoc );
    GLES20.glDisableVertexAttribArray( normalLoc );
    GLES20.glDisableVertexAttribArray( vertColLoc );
  }

}
