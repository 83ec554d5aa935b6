/*
 * Loads a mesh resource into one GL array buffer and draws it as a triangle list. load reads the
 * whole resource into memory, converts its floats from little-endian to the device's native order
 * in a direct buffer, and uploads them. draw binds that buffer around the program's attribute
 * setup. Both need a thread with a current GL context.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Triangle geometry in a vertex buffer, read from a raw resource of little-endian floats, five per
 * vertex: x, y, z, s, t.
 */
public final class Renderable implements TextureSource {

  private int resourceId;
  private int[] buffers = new int[ 1 ];
  private int vertexCount = 0;

  public Renderable( int resourceId ) {
    this.resourceId = resourceId;
  }

  @Override
  public void load( Resources r ) throws IOException {

    InputStream in = r.openRawResource( resourceId );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[ 4096 ];
    int read;
    try {
      while( ( read = in.read( buffer ) ) > 0 )
        out.write( buffer, 0, read );
    } finally {
      in.close();
    }
    byte[] data = out.toByteArray();

    FloatBuffer vertices = ByteBuffer.allocateDirect( data.length )
        .order( ByteOrder.nativeOrder() ).asFloatBuffer();
    // Reading through a little-endian view and writing into a native-order buffer swaps bytes only
    // on a big-endian device.
    vertices.put( ByteBuffer.wrap( data ).order( ByteOrder.LITTLE_ENDIAN ).asFloatBuffer() );
    vertices.position( 0 );
    // Each vertex is 5 floats of 4 bytes, 20 bytes in all; e.g. 120 bytes give 6 vertices, which
    // is two triangles. A trailing partial vertex is not uploaded, because the size passed below
    // is vertexCount * 20.
    vertexCount = data.length / 20;

    // Each reload, as loadAll does, generates a new buffer name into the same slot.
    GLES20.glGenBuffers( 1, buffers, 0 );
    GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, buffers[ 0 ] );
    GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, vertexCount * 20, vertices, GLES20.GL_STATIC_DRAW );
    GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
  }

  @Override
  public void release() {
    GLES20.glDeleteBuffers( 1, buffers, 0 );
  }

  /**
   * The program must be in use; it points its attributes into the bound buffer.
   */
  public void draw( GlProgram program ) {

    GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, buffers[ 0 ] );
    program.bindAttribs();
    GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertexCount );
    program.unbindAttribs();
    // Unbinding returns the array-buffer binding to 0, the same state load leaves behind.
    GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
  }
}
