/*
 * Compiles one GLSL shader from source on the current GL thread.
 */
package com.drarevio.render.shader;

import android.opengl.GLES20;
import android.util.Log;

public final class ShaderCompiler {

  /**
   * Returns the shader id, or 0 when compiling failed; the info log is then written to the log.
   */
  public static int compile( int type, String source ) {

    int shader = GLES20.glCreateShader( type );
    GLES20.glShaderSource( shader, source );
    GLES20.glCompileShader( shader );

    int[] status = new int[ 1 ];
    GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, status, 0 );
    // A failed shader is deleted before 0 is returned, so callers check for 0 and have nothing to
    // free.
    if( status[ 0 ] == 0 ) {

      Log.e( "ShaderCompiler", "" + GLES20.glGetShaderInfoLog( shader ) );
      GLES20.glDeleteShader( shader );
      return 0;
    }
    return shader;
  }
}
