/*
 * Runs the real resource loader and scene-surface renderer against a recording GLES20 shadow and
 * checks that a node queued through scene commands is drawn once per frame with its transform. The
 * shadow keeps, for each glDrawArrays call, the first 4x4 matrix uploaded since the draw before,
 * and the test looks for draws whose translation matches the node's position. The render thread is
 * started with resume and stopped with pause in a finally block, so a failed assertion still stops
 * it.
 */
package com.drarevio.render.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.drarevio.liveweather.ProviderFactory;
import com.drarevio.liveweather.WallpaperRenderer;
import com.drarevio.render.R;
import com.drarevio.render.engine.Renderer;
import com.drarevio.render.engine.ResourceLoader;
import com.drarevio.render.engine.SceneSurfaceRenderer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneEngineTest.RecordingGLES20.class)
public class SceneEngineTest {

  /** Records, for every glDrawArrays, the first matrix uploaded since the previous draw (model-view). */
  @Implements(GLES20.class)
  public static class RecordingGLES20 extends ShadowGLES20 {
    /**
     * Static because GLES20's methods are static; shared by every test using this shadow and
     * cleared by the tests themselves between frames.
     */
    static final List<float[]> draws = new ArrayList<>();
    private static float[] modelView = null;

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
      // Later uploads are ignored until the next draw; the array is cloned because the caller may
      // reuse it.
      if (modelView == null) {
        modelView = value.clone();
      }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
      // A draw with no matrix upload since the last one records null, which drawsAt and the
      // lookups skip.
      draws.add(modelView);
      modelView = null;
    }

    /** Draws whose model-view translates to (x, y). */
    static int drawsAt(float x, float y) {
      int n = 0;
      for (float[] m : draws) {
        // Indices 12 and 13 hold the x and y translation in GL's column-major 4x4 layout; exact
        // float comparison holds because the positions are whole numbers.
        if (m != null && m[12] == x && m[13] == y) {
          n++;
        }
      }
      return n;
    }
  }

  @Test
  public void nodeShownThroughCommandsIsDrawnOncePerFrameWithItsTransform() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    // The wallpaper's host is its WallpaperRenderer's Settings; the renderer only reads its fields.
    Renderer.RendererHost host = ReflectionHelpers.callConstructor(WallpaperRenderer.Settings.class,
        ClassParameter.from(WallpaperRenderer.class, null));
    ResourceLoader loader = new ResourceLoader(res, new ProviderFactory(), host);
    // A one-element array lets the anonymous requester count render requests.
    final int[] requests = new int[1];
    loader.setRequester(new Renderer.RenderRequester() {
      public void requestRender() { requests[0]++; }
      public void setRenderContinously(boolean enable) { }
    });
    SceneSurfaceRenderer glue = new SceneSurfaceRenderer(loader, res);
    glue.onSurfaceCreated(null, null);
    glue.onSurfaceChanged(null, 1080, 1920);

    // A sprite of our own, queued before the producer runs, as the renderer queues its layers.
    RenderScene scene = loader.scene;
    scene.getTextureRegistry().register(new TextureRegistry.SvgEntry(9001, R.raw.img31, 1.0f, false));
    SceneNode node = new SceneNode();
    QuadMesh mesh = new QuadMesh(GlProgram.Kind.TexNoLight, R.raw.rect_v, 9001);
    mesh.setNode(node);
    node.components.add(mesh);
    // The node starts disabled and is shown by the effect command queued after it is attached.
    node.setEnabled(false);
    scene.getCurrentList().add(AttachCommand.obtain().create(scene, node, true));
    scene.getCurrentList().add(EffectFactory.obtain().create(node, true));
    // Position (123, 45, -50) and scale (10, 20, 1) land in matrix entries 12, 13, 14 and 0, 5,
    // which the asserts below read.
    scene.getCurrentList().add(PointLightFactory.obtain().create(node, new double[] {123, 45, -50}, new double[] {10, 20, 1}));

    glue.resume();
    try {
      int frame = 0;
      // Frames are driven until the node is seen, up to 500 with 5 ms pauses for the producer
      // thread.
      while (frame < 500 && RecordingGLES20.drawsAt(123, 45) == 0) {
        RecordingGLES20.draws.clear();
        glue.onDrawFrame(null);
        Thread.sleep(5);
        frame++;
      }
      assertTrue("drawn within 500 frames", frame < 500);
      float[] model = null;
      for (float[] m : RecordingGLES20.draws) {
        // Keeps the last draw in the frame that translates to x = 123.
        if (m != null && m[12] == 123) {
          model = m;
        }
      }
      // Identity view: the model-view is the node's world matrix, translate · scale.
      assertEquals(10, model[0], 0);
      assertEquals(20, model[5], 0);
      assertEquals(-50, model[14], 0);
      // Five more frames must each draw the node exactly once, so it is neither skipped nor
      // doubled as lists are handed over.
      for (int i = 0; i < 5; i++) {
        RecordingGLES20.draws.clear();
        glue.onDrawFrame(null);
        assertEquals("frame " + i, 1, RecordingGLES20.drawsAt(123, 45));
        Thread.sleep(5);
      }
      assertTrue("the renderer's sprites are drawn too", RecordingGLES20.draws.size() > 1);
    } finally {
      glue.pause();
    }
  }
}
