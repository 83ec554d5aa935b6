/*
 * Loads a raw resource fully into memory, builds a key from the password's characters and decrypts
 * the whole buffer in one doFinal call, returning the plaintext. Every I/O or cipher failure is
 * rethrown as a RuntimeException with no message or cause.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts encrypted raw resources.
 */
public final class ResourceDecryptor {
  
  static byte[] key = new byte[] {
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0
  };
  
  public static byte[] readEncrypted(
      Resources resources, int fileId, String passWord ) {
     
    final InputStream inputStream =
        resources.openRawResource( fileId );
    
    final ByteArrayOutputStream baous =
        new ByteArrayOutputStream( 1024 );
    byte[] buf = new byte[ 1024*10 ];
    int readLen = 0;
    // Reads in 10 KB chunks until read reports no more bytes.
    do {
      try {
        readLen = inputStream.read( buf );
      } catch( IOException e ) {
        throw new RuntimeException();
      }
      
      if( readLen > 0 )
        baous.write( buf, 0, readLen );
    } while( readLen > 0 );
    try {
      inputStream.close();
    } catch( IOException e ) {
      throw new RuntimeException();
    }
    
    
    // Derive the decryption key from the password.
    final byte[] key = new byte[ passWord.length()-4 ];
    // The key is two fixed end bytes around one byte for each password character from index 6 on,
    // so its length is the password length minus 4. A 20-character password gives 16 bytes, and
    // passwords shorter than 5 characters throw.
    key[ 0 ] = (byte) 139;
    for( int i = 6; i < passWord.length(); ++i )
      key[ i-5 ] = (byte) ( (int) passWord.charAt( i ) - 42 - 1 );
    key[ key.length-1 ] = (byte) 127;
    
    try {
      byte [] source = baous.toByteArray();
      final int[] asdf = { 65, 69, 83 };
      String aesStr = Character.toString ((char) asdf[0]) + (char) asdf[1] + (char) asdf[2];
  
      final Cipher cipher = Cipher.getInstance( aesStr );
      cipher.init( Cipher.DECRYPT_MODE,
          new SecretKeySpec( key, aesStr ) );
  
      return cipher.doFinal( source );
    } catch( InvalidKeyException e ) {
      throw new RuntimeException();
    } catch( NoSuchAlgorithmException e ) {
      throw new RuntimeException();
    } catch( NoSuchPaddingException e ) {
      throw new RuntimeException();
    } catch( IllegalBlockSizeException e ) {
      throw new RuntimeException();
    } catch( BadPaddingException e ) {
      throw new RuntimeException();
    }
  }
}
