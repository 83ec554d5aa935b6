/*
 * Provides the live wallpaper. Each engine builds a weather object, a resource loader and a GL
 * renderer, and draws through a GLSurfaceView bound to the engine's own surface. Visibility drives
 * both the weather updates and the producer thread. Destroying the engine pauses GL, shuts the GL
 * thread down and stops the weather updates.
 */
package com.drarevio.liveweather;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.drarevio.render.engine.Renderer;
import com.drarevio.render.engine.ResourceLoader;
import com.drarevio.render.engine.SceneSurfaceRenderer;

/**
 * The live wallpaper. Each engine draws the weather scene with OpenGL ES 2 and schedules the
 * weather updates on the service's handler.
 */
public class WallpaperService extends android.service.wallpaper.WallpaperService {
    /**
     * Main-looper handler shared by the engines' weather updates.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Engine onCreateEngine() {
        // Each call creates a separate engine with its own renderer and view.
        return new ServiceEngine();
    }

    public class ServiceEngine extends Engine {
        final WallpaperService service = WallpaperService.this;
        WallpaperRenderer weather;
        ResourceLoader loader;
        SceneSurfaceRenderer glue;
        EngineView view;

        /**
         * A GLSurfaceView on the wallpaper's surface. Its constructor adds it as a callback to
         * getHolder(), so the engine's surface events reach it.
         */
        class EngineView extends GLSurfaceView implements Renderer.RenderRequester {
            EngineView() {
                super(WallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Returns the engine's surface holder instead of the view's own. The view is never
                // put in a window, so GL renders to the wallpaper surface this way.
                return getSurfaceHolder();
            }

            @Override
            public void setRenderContinously(boolean enable) {
                // This is called through the RenderRequester interface, which loader.setRequester
                // hands this view to. When-dirty mode draws only on request instead of every
                // frame.
                setRenderMode(enable ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
            }

            /**
             * Overridden as public so that ServiceEngine.onDestroy may call this otherwise
             * protected View method on the view.
             */
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            weather = new WallpaperRenderer(this);
            // The renderer's host must be weather.settings, the object the weather updates notify.
            loader = new ResourceLoader(getResources(), new ProviderFactory(), weather.settings);
            glue = new SceneSurfaceRenderer(loader, getResources());
            view = new EngineView();
            // This must come before setRenderer, which starts the GL thread; GLSurfaceView rejects
            // a client version set after that.
            view.setEGLContextClientVersion(2);
            view.setRenderer(glue);
            loader.setRequester(view);
            // Before the renderer's first start, so the scale it reports reaches weather.
            weather.start();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            weather.setScreenConfig(rotation, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Weather updates stop while the wallpaper is hidden.
            weather.setUpdatesEnabled(visible);
            // Each time the wallpaper becomes visible, glue.resume starts a new producer thread;
            // pause stops that thread before the GL thread pauses.
            if (visible) {
                glue.resume();
                view.onResume();
            } else {
                glue.pause();
                view.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The GL thread is paused before the detach call, which shuts it down; weather updates
            // stop last.
            view.onPause();
            view.onDetachedFromWindow();
            weather.stop();
        }
    }
}
