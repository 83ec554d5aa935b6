/*
 * Drives each of the app's entry points under Robolectric and prints one line for each.
 * start1Screens builds the launcher, settings, theme and location activities. For each one, screen
 * lets worker threads post back, lays the window out at 480x800, saves a PNG and flattens the
 * visible views through walk. shown then drains the intents, toast and finishing state the
 * activity produced. start2Wallpaper draws wallpaper frames instead; NAME_ASCENDING fixes the
 * order of the two tests.
 */
package com.drarevio.liveweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarevio.utils.wallpaper.DesktopActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric (not part of `mvn test`): run with `mvn -q test -Dtest=AppStart`.
 * Prints one line per entry point and writes each screen's PNG under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStart {

    /**
     * The path is relative to the working directory, so the PNGs land under the directory the test
     * runs from.
     */
    private static final File OUT = new File("target/start");

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start1Screens() throws Exception {
        OUT.mkdirs();
        print("application", RuntimeEnvironment.getApplication().getClass().getSimpleName()
                + " created, crash handler " + Thread.getDefaultUncaughtExceptionHandler().getClass().getSimpleName());

        // The launcher is not drawn; only its started intents, toast and finishing state are
        // reported.
        print("launcher", shown(Robolectric.buildActivity(DesktopActivity.class).setup().get()));
        print("settings", screen("settings", Robolectric.buildActivity(WallpaperPreferenceActivity.class).setup().get()));
        print("themes", screen("themes", Robolectric.buildActivity(ContentActivity.class).setup().get()));
        // The same ContentActivity, started with EXTRA_LOCATION set, gives the location screen.
        Intent location = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra(ContentActivity.EXTRA_LOCATION, true);
        print("location", screen("location", Robolectric.buildActivity(ContentActivity.class, location).setup().get()));
    }

    /** In the default graphics mode: under NATIVE, the texture cache's BitmapFactory.decodeFile needs java.io opened. */
    @Test
    public void start2Wallpaper() throws Exception {
        WallpaperService.ServiceEngine engine = WallpaperServiceTest.showEngine();
        // A one-element array lets the lambda count frames. Drawing stops once at least 30 frames
        // are done and a frame's keys contain 33.
        int[] frames = {0};
        List<Integer> keys = WallpaperServiceTest.drawUntil(engine, k -> ++frames[0] >= 30 && k.contains(33));
        // The engine is hidden first and then destroyed, which ends the drawing that showEngine
        // started.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        print("wallpaper", frames[0] + " GL frames at 1080x1920, sprites visible (img N): " + new TreeSet<>(keys)
                + "; no PNG: GL is a no-op under Robolectric, so there are no pixels");
    }

    private static void print(String entry, String what) {
        System.out.println("START " + entry + ": " + what);
    }

    /** Lets the screens' worker threads post back, then runs the posts. */
    private static void settle() throws InterruptedException {
        // About one second in all: each of 20 rounds runs the queued main-looper tasks and then
        // sleeps 50 ms so background work can post. The final idle runs whatever arrived during
        // the last sleep.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lays the screen out at 480x800, writes its PNG and describes it. */
    private static String screen(String name, Activity activity) throws Exception {
        settle();
        View decor = activity.getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) { // the second pass lays out what the first one posted
            ShadowLooper.idleMainLooper(); // may lay the window out at the display's own size
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
        }
        // The bitmap matches the laid-out 480x800. PNG is lossless, so the quality argument of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder views = new StringBuilder();
        walk(decor, views);
        return views.toString().trim() + "; " + shown(activity) + " -> " + png;
    }

    /** Texts of the visible views: "text", [button], [x] checkbox, list{rows}. */
    private static void walk(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String words = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null && text.getHint().length() > 0 ? "hint: " + text.getHint() : "";
            // CompoundButton is checked before Button because it is a subclass of Button; in the
            // other order, checkboxes would print as buttons. For checkboxes only the check state
            // is printed, not the label.
            if (view instanceof CompoundButton) {
                out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            } else if (view instanceof Button) {
                out.append(" [").append(words).append(']');
            } else if (!words.isEmpty()) {
                out.append(" \"").append(words).append('"');
            }
        }
        // Prints the adapter's row count, then the row views currently attached as children,
        // inside braces that close after the recursion.
        if (view instanceof AdapterView) {
            out.append(" list{").append(((AdapterView<?>) view).getCount()).append(" rows:");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), out);
            }
        }
        if (view instanceof AdapterView) {
            out.append(" }");
        }
    }

    /** The intents the activity started, its latest toast, and whether it finished. */
    private static String shown(Activity activity) {
        List<String> parts = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue; a
        // later call for the same activity sees only newer starts.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Bundle extras = intent.getExtras();
            parts.add("started " + intent.getAction() + (extras == null || extras.keySet().isEmpty() ? "" : " " + extras));
        }
        if (ShadowToast.getLatestToast() != null) {
            parts.add("toast \"" + ShadowToast.getTextOfLatestToast() + '"');
        }
        // Resetting the global toast record keeps this screen's toast from being reported again
        // for the next one.
        ShadowToast.reset();
        if (activity.isFinishing()) {
            parts.add("finished");
        }
        return parts.isEmpty() ? "started nothing" : String.join(", ", parts);
    }
}
