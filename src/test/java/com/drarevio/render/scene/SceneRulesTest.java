/*
 * Checks the scene's rules directly on a RenderScene, with no render thread. It covers how command
 * lists circulate between producer and GL frame, how a disabled parent hides its subtree, how
 * world matrices follow parents and are cached, how the resource cache counts users, and how an
 * SVG texture is scaled to a power of two. The frame helper runs one hand-over and one frame in
 * the engine's order and counts draws through the shared recording GLES20 shadow; GLUtils is
 * shadowed to capture the uploaded bitmap.
 */
package com.drarevio.render.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.drarevio.render.R;
import com.drarevio.render.scene.SceneEngineTest.RecordingGLES20;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGLES20.class, SceneRulesTest.CapturingGLUtils.class})
public class SceneRulesTest {

  @Implements(GLUtils.class)
  public static class CapturingGLUtils {
    static Bitmap uploaded;

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
      // Keeps only the latest bitmap; the test reads it right after a single load.
      uploaded = bitmap;
    }
  }

  static final class CountingCommand extends DrawCommand {
    /**
     * Counts apply and recycle calls, so a test sees when the scene applies a command and when it
     * hands it back.
     */
    int applied, recycled;
    public void apply(Resources r) { applied++; }
    public void recycle() { recycled++; }
  }

  // Column-major identity; used for the view and projection matrices so a draw's model-view equals
  // the node's world matrix.
  static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

  final Resources res = RuntimeEnvironment.getApplication().getResources();
  final RenderScene scene = new RenderScene();

  /** One producer hand-over and one GL frame, as the engine runs them. Returns the draws. */
  int frame(DrawCommand... commands) throws IOException {
    for (DrawCommand c : commands) {
      scene.getCurrentList().add(c);
    }
    // A false here would mean no free list, and the frame would run without these commands.
    assertTrue(scene.finishCurrentList());
    scene.activateFinishedList();
    scene.update(res, 0);
    RecordingGLES20.draws.clear();
    // Two arguments get copies, so anything written into them cannot alter the shared constant.
    scene.render(scene.animator.time, IDENTITY, IDENTITY.clone(), IDENTITY.clone(), IDENTITY, IDENTITY, IDENTITY);
    // Returns the active list to the pool, so the next frame's finishCurrentList has a free list.
    scene.recycleActive();
    return RecordingGLES20.draws.size();
  }

  SceneNode sprite(int textureKey) {
    // Every sprite uses the same SVG under its own key, so draws can be told apart per node.
    scene.getTextureRegistry().register(new TextureRegistry.SvgEntry(textureKey, R.raw.img31, 1.0f, false));
    SceneNode node = new SceneNode();
    QuadMesh mesh = new QuadMesh(GlProgram.Kind.TexNoLight, R.raw.rect_v, textureKey);
    mesh.setNode(node);
    node.components.add(mesh);
    return node;
  }

  @Test
  public void commandListsCirculateThroughThePool() throws Exception {
    CountingCommand command = new CountingCommand();
    scene.getCurrentList().add(command);
    assertTrue("the spare list takes over", scene.finishCurrentList());
    assertFalse("a pool of one: the producer waits", scene.finishCurrentList());

    // Activating hands the finished list to the frame side; update then applies each command once.
    assertTrue(scene.activateFinishedList());
    scene.update(res, 0);
    assertEquals(1, command.applied);
    assertFalse("not retired yet", scene.finishCurrentList());
    assertEquals(0, command.recycled);

    // Only recycleActive retires the list and recycles its commands, after which the producer can
    // finish again.
    scene.recycleActive();
    assertTrue(scene.finishCurrentList());
    assertEquals(1, command.recycled);

    // With the list finished earlier still waiting, a pool of three admits two more before the
    // producer must wait.
    scene.targetPoolSize = 3;
    assertTrue("a larger pool lets the producer run ahead", scene.finishCurrentList());
    assertTrue(scene.finishCurrentList());
    assertFalse(scene.finishCurrentList());
  }

  @Test
  public void disabledParentHidesItsSubtreeAndEveryVisibleMeshIsDrawnOnce() throws Exception {
    SceneNode parent = new SceneNode();
    parent.setEnabled(false);
    SceneNode a = sprite(1), b = sprite(2);
    // Attaching under a disabled parent draws nothing.
    assertEquals(0, frame(AttachCommand.obtain().create(scene, parent, true),
        AttachCommand.obtain().create(parent, a, true), AttachCommand.obtain().create(parent, b, true)));
    assertNull("hidden meshes are not loaded", a.getFirstComponent().texture);

    // Enabling the parent shows both children, and a frame without commands keeps that state.
    assertEquals(2, frame(EffectFactory.obtain().create(parent, true)));
    assertEquals(2, frame());
    // Disabling b alone drops one draw.
    assertEquals(1, frame(EffectFactory.obtain().create(b, false)));
    assertEquals(1, frame());
    assertEquals(0, frame(EffectFactory.obtain().create(parent, false)));
    assertEquals("a child enabled under a disabled parent stays hidden", 0, frame(EffectFactory.obtain().create(b, true)));
    assertEquals(2, frame(EffectFactory.obtain().create(parent, true)));
  }

  @Test
  public void childWorldMatrixFollowsItsParentAndIsOtherwiseCached() throws Exception {
    SceneNode parent = new SceneNode(), child = new SceneNode();
    // Parent at (1, 2, 3) with scale 1 and child at (10, 0, 0) with scale 2: the child's world x
    // is 1 + 10 = 11, y is 2, and its scale 2 sits at index 0.
    frame(AttachCommand.obtain().create(scene, parent, true), AttachCommand.obtain().create(parent, child, true),
        PointLightFactory.obtain().create(parent, new double[] {1, 2, 3}, new double[] {1, 1, 1}),
        PointLightFactory.obtain().create(child, new double[] {10, 0, 0}, new double[] {2, 2, 2}));
    assertEquals(2, child.worldMatrix[0], 0);
    assertEquals(11, child.worldMatrix[12], 0);
    assertEquals(2, child.worldMatrix[13], 0);

    // Frames that apply commands at once (0 ms elapsed) still advance the clock.
    frame(PointLightFactory.obtain().create(parent, new double[] {5, 0, 0}, new double[] {1, 1, 1}));
    // Moving the parent to (5, 0, 0) moves the child to 15 and y 0, so the child was recomputed.
    assertEquals(15, child.worldMatrix[12], 0);
    assertEquals(0, child.worldMatrix[13], 0);
    // getCacheTime tells when the world matrix was last computed; a frame with no changes must
    // leave it unchanged.
    long cached = child.getCacheTime();
    frame();
    assertEquals("unchanged: not recomputed", cached, child.getCacheTime());
  }

  static final class Source implements TextureSource {
    int loads, releases;
    public void load(Resources r) { loads++; }
    public void release() { releases++; }
  }

  @Test
  public void resourceCacheCountsUsersAndReleasesAfterTheLast() throws Exception {
    final int[] built = {0};
    // The factory counts builds, so the test can show that a second get shares one instance.
    ResourceCache<Source> cache = new ResourceCache<Source>(key -> {
      built[0]++;
      return new Source();
    });
    Source first = cache.get(7, res);
    assertSame(first, cache.get(7, res));
    assertEquals(1, built[0]);
    assertEquals(1, first.loads);
    cache.loadAll(res);
    assertEquals("reloaded for a new context", 2, first.loads);
    // Two gets mean two users: the first release only decrements, the second releases the source
    // and drops it, so the next get builds a new one.
    cache.release(7);
    assertEquals(0, first.releases);
    cache.release(7);
    assertEquals(1, first.releases);
    assertNotSame(first, cache.get(7, res));

    // A mesh whose texture is not registered holds its program and geometry until unloaded.
    QuadMesh mesh = new QuadMesh(GlProgram.Kind.TexMask, R.raw.rect_v, 404);
    // Key 404 is never registered, so load throws TextureException after the program and geometry
    // have been taken.
    try {
      mesh.load(res, scene.programs, scene.geometries, scene.textures);
      fail();
    } catch (TextureException expected) {
    }
    assertEquals(1, scene.programs.entries.size());
    assertTrue(scene.programs.entries.valueAt(0).resource instanceof TextureProgram);
    // unload gives back what load took even though load failed, leaving both caches empty.
    mesh.unload(scene.programs, scene.geometries, scene.textures);
    assertEquals(0, scene.programs.entries.size());
    assertEquals(0, scene.geometries.entries.size());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void svgTextureIsStretchedToAPowerOfTwo() {
    new GlTexture(R.raw.img31, 1.5f, false).load(res);
    Bitmap bitmap = CapturingGLUtils.uploaded;
    assertEquals(128, bitmap.getWidth());
    assertEquals(128, bitmap.getHeight());
    // Pixels one in from opposite corners share the fill colour, showing the image covers the
    // whole 128x128 square.
    assertEquals(0xffd84141, bitmap.getPixel(1, 1));
    assertEquals(0xffd84141, bitmap.getPixel(126, 126));
  }
}
