/*
 * Shares one loaded instance per int key among its users. get loads the instance on the first
 * request and counts every call. Each get must be matched by one release; when the count reaches
 * zero the resource is released and the entry dropped. release of an unknown key does nothing.
 */
package com.drarevio.render.scene;

import android.content.res.Resources;
import android.util.SparseArray;

import java.io.IOException;

/**
 * Reference-counted cache of loaded resources by key. A miss asks the factory for a new resource
 * and loads it; the last release unloads it.
 */
public final class ResourceCache<T extends TextureSource> {

  public final class Entry {
    public T resource;
    int count = 0;
  }

  private TextureProvider factory = null;

  SparseArray<Entry> entries = new SparseArray<Entry>();

  public ResourceCache( TextureProvider factory ) {
    this.factory = factory;
  }

  public TextureProvider getFactory() {
    return factory;
  }

  @SuppressWarnings( "unchecked" )
  public T get( int key, Resources r ) throws TextureException, IOException {

    Entry entry = entries.get( key );
    if( entry == null ) {

      entry = new Entry();
      // If the factory or load throws, no entry is stored and no count changes, so the next get
      // tries again.
      entry.resource = (T)factory.getTexture( key );
      entry.resource.load( r );
      entries.put( key, entry );
    }
    entry.count++;
    return entry.resource;
  }

  public void release( int key ) {

    Entry entry = entries.get( key );
    if( entry != null && --entry.count == 0 ) {

      entry.resource.release();
      entries.remove( key );
    }
  }

  /**
   * Loads every cached resource again, e.g. into a new GL context.
   */
  public void loadAll( Resources r ) throws IOException {

    // The counts are left alone, so the users' get and release calls stay balanced across the
    // reload.
    for( int i = 0; i < entries.size(); ++i )
      entries.valueAt( i ).resource.load( r );
  }
}
