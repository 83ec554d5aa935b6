/*
 * Connects the GL thread to a producer RenderThread. resume starts a new producer that first
 * starts the renderer, and pause shuts it down and disposes the renderer. The GL callbacks set
 * blend and depth state and load shaders per surface, and reload textures and forward the size on
 * each resize. Every frame draws the scene and then the overlay from the newest finished lists. A
 * size that arrives while no producer runs is remembered and replayed when the next one starts.
 */
package com.drarevio.render.engine;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.drarevio.render.scene.RenderScene;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL side of the engine. Each frame applies the newest command list of the scene and of the
 * overlay, draws them and retires the lists. While visible, a RenderThread produces the lists.
 */
public final class SceneSurfaceRenderer implements GLSurfaceView.Renderer {

    /**
     * A 4x4 identity matrix, passed to render ahead of the scene's view and projection matrices.
     */
    private static final float[] IDENTITY = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    private static final float[] AMBIENT = {1.0f, 1.0f, 1.0f, 1.0f};
    private static final float[] DIFFUSE = {0.0f, 0.0f, 0.0f, 0.0f};
    private static final float[] LIGHT_DIR = {0.0f, 0.0f, 1.0f, 0.0f};

    private ResourceLoader loader = null;
    private Resources res = null;
    /**
     * Volatile because resume and pause write it on the main thread while onSurfaceChanged reads
     * it on the GL thread.
     */
    private volatile RenderThread thread = null;
    private volatile boolean sizePending = false;
    private long lastFrameMillis = 0;

    private final Runnable resizeTask = new Runnable() {
        @Override
        public void run() {
            RendererController controller = loader.controller;
            controller.renderer.resize(controller.width, controller.height);
        }
    };

    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            loader.controller.renderer.start();
        }
    };

    public SceneSurfaceRenderer(ResourceLoader loader, Resources res) {
        this.loader = loader;
        this.res = res;
    }

    /**
     * Starts a new producer thread, which starts the renderer first.
     */
    public void resume() {
        loader.stopped = false;
        RenderThread thread = new RenderThread(loader);
        // Posted before the thread starts, so starting the renderer is the first task the new
        // thread runs, ahead of any resize.
        thread.post(startTask, false);
        // A size that came from onSurfaceChanged while no producer ran is queued right after the
        // start.
        if (sizePending) {
            sizePending = false;
            thread.post(resizeTask, false);
        }
        this.thread = thread;
        thread.start();
    }

    /**
     * Stops the producer thread, then disposes the renderer on the calling thread.
     */
    public void pause() {
        thread.shutdown();
        thread = null;
        loader.controller.renderer.dispose();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Many sprites share one depth.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        try {
            // Shaders are loaded on every new surface, because a new EGL context loses the old
            // ones. An IOException is printed and leaves that scene without shaders.
            loader.scene.loadShaders(res);
            loader.overlay.loadShaders(res);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        loader.controller.setSize(width, height);
        loader.scene.reloadTextures(res);
        // The field is read once into a local, so a pause on the main thread between the null
        // check and the post cannot make it null.
        RenderThread thread = this.thread;
        if (thread != null) {
            thread.post(resizeTask, false);
        } else {
            sizePending = true;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        long now = SystemClock.uptimeMillis();
        // The step is at least 1 ms, so two frames within the same millisecond still pass a
        // positive step to update.
        long elapsed = Math.max(1, now - lastFrameMillis);
        lastFrameMillis = now;
        drawScene(loader.scene, elapsed);
        drawScene(loader.overlay, elapsed);
    }

    private void drawScene(RenderScene scene, long elapsed) {
        // Takes up the newest list the producer has finished before updating and drawing.
        scene.activateFinishedList();
        try {
            scene.update(res, elapsed);
        } catch (IOException e) {
            e.printStackTrace();
        }
        scene.render(scene.animator.time, IDENTITY, scene.animator.viewMatrix,
                scene.animator.projectionMatrix, AMBIENT, DIFFUSE, LIGHT_DIR);
        // Retired lists go back to the producer, which otherwise stops handing new ones over.
        scene.recycleActive();
    }
}
