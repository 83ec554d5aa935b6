/*
 * Checked exception that TextureRegistry throws when no entry is registered for a key.
 */
package com.drarevio.render.scene;

public final class TextureException extends Exception {

  public TextureException () {}

  public TextureException(final String msg) {
    super(msg);
  }
}
