package com.drarevio.render.scene;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.SparseArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Scene root that owns the program and resource caches and draws meshes. It also cycles lists of
 * DrawCommand through a pool: current, finished, ready, active, retired, spare, then current
 * again.
 */
public final class RenderScene
    extends SceneNode {
  
  public Animator animator =
      new Animator();

  
  private int poolSize = 0;
  
  public int targetPoolSize = 0;
  
  /**
   * Concurrent queues carry lists between the side that fills currentList and the side that
   * applies them. The LinkedLists are only touched through this class's own methods.
   */
  ConcurrentLinkedQueue<ArrayList<DrawCommand>> finishedQueue =
      new ConcurrentLinkedQueue< ArrayList<DrawCommand> >();
  
  private LinkedList< ArrayList<DrawCommand> > readyLists =
      null;
      
  ConcurrentLinkedQueue<ArrayList<DrawCommand>> retiredQueue =
      new ConcurrentLinkedQueue< ArrayList<DrawCommand> >();
  
  private LinkedList< ArrayList<DrawCommand> > activeLists = null;
  
  
  ResourceCache< GlProgram > programs =
      new ResourceCache<GlProgram>(
          new ProgramFactory() );

  public ResourceCache< Renderable > geometries =
      new ResourceCache<Renderable>(
          new RenderableFactory() );

  ResourceCache<GlTexture> textures =
      new ResourceCache<GlTexture>(
          new TextureRegistry() );
      
  /**
   * All renderables currently in the scene.
   */
  ArrayList<QuadMesh> renderables =
      new ArrayList< QuadMesh >();
  ArrayList<Boolean> dirtyFlags =
      new ArrayList< Boolean >();
      
  /**
   * Sorted array of renderable indices, terminated by -1.
   */
  ArrayList< Integer > sortedIndices =
      new ArrayList< Integer >();
      
  boolean sortDirty = true;
  
  /**
   * Mesh drawn first without depth test and camera translation; null for none.
   */
  QuadMesh activePass = null;
  
  /**
   * Object pool of list objects.
   */
  protected LinkedList< ArrayList<DrawCommand> > spareLists =
      new LinkedList< ArrayList<DrawCommand> >();
  
  /**
   * Current list.
   */
  protected ArrayList<DrawCommand> currentList = null;
  
  public RenderScene() {
    
    renderState = this;
    
    // Init the active and ready lists.
    this.activeLists  =
        new LinkedList< ArrayList<DrawCommand> >();
    this.readyLists  =
        new LinkedList< ArrayList<DrawCommand> >();
      
    // One entry so the -1 terminator always has a slot.
    sortedIndices.add( 0 );
      
    // Together with currentList, this gives a pool of one list in circulation.
    retiredQueue.offer( new ArrayList<DrawCommand>() );
    poolSize = 1;
    targetPoolSize = 1;
    this.currentList = new ArrayList<DrawCommand>();
  }

  public ArrayList<DrawCommand> getCurrentList() {
    return currentList;
  }

  /**
   * Draws all the scene nodes.
   *   
   * @param curTime Current time.
   * @param modelMatrix Root model matrix.
   * @param viewMatrix The camera view matrix.
   * @param perspectiveMatrix The camera projection matrix.
   * @param ambient Ambient light level.
   * @param diffuse Diffuse light level.
   * @param lDir Diffuse light direction.
   */
  public void render(
      long curTime, final float[] modelMatrix, final float[] viewMatrix, final float[] perspectiveMatrix,
      final float[] ambient, final float[] diffuse, final float[] lDir ) {

    int curProgId = -1;
    int curTexId = -1;
    GlTexture curTex = null;
    GlProgram curProg = null;
    
    updateTree(
        curTime, modelMatrix, 0, lDir );
    
    if( activePass != null ) {

      // Swap the active program if necessary.
      if( activePass.programId != curProgId ) {

        activePass.program.use();
        curProg = activePass.program;
        curProgId = activePass.programId;
      }
      // Bind the texture if necessary.
      if( activePass.textureId != curTexId ) {

        activePass.texture.bind();
        curTex = activePass.texture;
        curTexId = activePass.textureId;
      }
      
      // Camera translation is cleared so the activePass mesh stays centered on the eye. It is
      // drawn with depth testing off so later meshes overwrite it, and the translation is restored
      // after because viewMatrix is the caller's array.
      float[] cloudsTrans = new float[] {
          viewMatrix[ 12 ], viewMatrix[ 13 ], viewMatrix[ 14 ] };
      viewMatrix[ 14 ] = 0f;
      viewMatrix[ 13 ] = 0f;
      viewMatrix[ 12 ] = 0f;
      
      GLES20.glDisable( GLES20.GL_DEPTH_TEST );

      activePass.program.draw(
          IDENTITY, viewMatrix, perspectiveMatrix,
          ambient, diffuse, lDir, activePass );
      activePass.geometry.draw( activePass.program );
      
      GLES20.glEnable( GLES20.GL_DEPTH_TEST );
      viewMatrix[ 12 ] = cloudsTrans[ 0 ];
      viewMatrix[ 13 ] = cloudsTrans[ 1 ];
      viewMatrix[ 14 ] = cloudsTrans[ 2 ];

      // Only the texture is unbound. The program stays in use and is ended in the loop when a mesh
      // needs a different program.
      if( curTex != null ) {
        GlTexture.unbind();
        curTex = null;
        curTexId = -1;
      }
    }
    
    // Rebuilt only when sortDirty is set. Indices with a true dirty flag are listed in ascending
    // order.
    if( sortDirty ) {
      
      int sortedInd = 0;
      sortedIndices.set( 0, -1 );
      
      for( int dataInd = 0; dataInd < dirtyFlags.size(); ++dataInd )
        if( dirtyFlags.get( dataInd ) ) {
          
          sortedIndices.set( sortedInd++, dataInd );
          if( sortedInd < sortedIndices.size() )
            sortedIndices.set( sortedInd, -1 );
        }

      sortDirty = false;
    }
    
    try {
      for( int si = 0;
          si < sortedIndices.size() && sortedIndices.get( si ) >= 0;
          ++si ) {
        
        QuadMesh mesh =
            renderables.get(
                sortedIndices.get( si ) );
  
        // Swap the active program if necessary.
        if( mesh.programId != curProgId ) {
  
          if( curProg != null )
            curProg.end();
          
          mesh.program.use();
          curProg = mesh.program;
          curProgId = mesh.programId;
        }
        // Swap the bound texture if necessary.
        if( mesh.textureId != curTexId ) {
  
          if( curTex != null ) {
            GlTexture.unbind();
            curTex = null;
            curTexId = -1;
          }
  
          // A mesh without a texture leaves nothing bound and curTexId at -1.
          if( mesh.texture != null ) {

            mesh.texture.bind();
            curTex = mesh.texture;
            curTexId = mesh.textureId;
          }
        }
  
        // Render.
        mesh.program.draw(
            mesh.getNode().worldMatrix, viewMatrix,
            perspectiveMatrix, ambient, diffuse, lDir, mesh );
  
        mesh.geometry.draw( mesh.program );
      }
  
      if( curTex != null )
        GlTexture.unbind();
  
      if( curProg != null )
        curProg.end();
    } catch( Exception e ) {
      e.printStackTrace();
    }
  }

  
  public void loadShaders( Resources r )
      throws IOException {
    
    programs.loadAll( r );
    geometries.loadAll( r );
    textures.loadAll( r );
    
    // Cleared only after all three caches have loaded.
    GlTexture.clearSharedPixels();
  }
  
  /**
   * Applies the newest active command list and advances the animator.
   */
  public void update( Resources r, long elapsedMs )
      throws IOException {
    
    // Only the newest active list is applied. The animator advances only when at least one list is
    // active.
    if( activeLists.size() != 0 ) {
      
      ArrayList<DrawCommand> dl =
          activeLists.getLast();
      
      for( int i = 0; i < dl.size(); ++i ) {
        dl.get( i ).apply( r );
      }
      animator.advance( elapsedMs );
    }
  }

  
  public void reloadTextures( Resources r ) {
    
    final SparseArray<ResourceCache<GlTexture>.Entry> resources =
        textures.entries;
    
    for( int i = 0; i < resources.size(); ++i )
      resources.valueAt( i ).resource.reload( r );
  }

  
  /**
   * Returns false when no spare list exists; currentList then stays in place and keeps collecting
   * commands.
   */
  public boolean finishCurrentList() {

    // Process the retired lists.
    ArrayList<DrawCommand> dl = retiredQueue.poll();
    while( dl != null ) {

      // Each command is recycled before its list returns to the spare pool.
      for( int i = 0; i < dl.size(); ++i )
        ( dl.get( i ) ).recycle();

      dl.clear();
      spareLists.offer( dl );
      dl = retiredQueue.poll();
    }

    // Pool management
    if( targetPoolSize > poolSize ) {
      
      spareLists.add( new ArrayList<DrawCommand>() );
      poolSize++;
    }
    dl = spareLists.poll();
    
    // Shrinking discards the polled spare list and takes another, so the pool shrinks by at most
    // one per call.
    if( targetPoolSize < poolSize && dl != null ) {
      
      poolSize--;
      dl = spareLists.poll();
    }
    
    // Is there an empty list?
    if( dl != null ) {

      // Hand the current list over as finished.
      finishedQueue.offer(
          currentList );
      
      currentList = dl;
      
      return true;
    }

    // No.
    return false;
  }
  
  /**
   * Moves at most one finished list into the active lists per call. Returns false if none was
   * waiting.
   */
  public boolean activateFinishedList() {
    
    ArrayList<DrawCommand> dl = finishedQueue.poll();
    if( dl != null )
      readyLists.offer( dl );
    
    dl = readyLists.poll();
    if( dl == null )
      return false;
    
    activeLists.offer( dl );
    return true;
  }
  
  /**
   * Every active list is retired, and finishCurrentList recycles them later.
   */
  public void recycleActive() {
    
    ArrayList<DrawCommand> dl = activeLists.poll();
    while( dl != null ) {
      
      retiredQueue.offer( dl );
      dl = activeLists.poll();
    }
  }

  public TextureRegistry getTextureRegistry() {
    // The cast holds because textures is built with a TextureRegistry factory.
    return (TextureRegistry)textures.getFactory();
  }

  @Override
  protected void updateRenderState() {
  }

  @Override
  protected RenderScene getRenderState() {
    return this;
  }
}
