/*
 * Drives one scripted launch. main runs the single test through JUnitCore and exits with 0 or 1.
 * The test starts the server, builds the splash activity, waits for the intent it starts and
 * builds MainActivity with that intent. Once the title has text, it prints the view tree and
 * writes a PNG of the decor view.
 */
package com.cyrabex.gametools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrabex.gametools.activity.MainActivity;
import com.cyrabex.gametools.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (not a test; surefire's name patterns skip it): starts the stub server and the
 * app's launcher under Robolectric, follows the splash to MainActivity, prints its view tree and
 * renders it to target/launch/main-activity.png. Run: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling launch directly is what puts the
        // Robolectric runner, and so an Android environment, around the test.
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws IOException {
        Hosts.startServer();
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand back the intent it found; waitFor keeps running
        // the looper until the splash has started something.
        Hosts.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Waits until R.id.title shows any text before anything is printed or drawn.
        Hosts.waitFor(() -> ((TextView) main.findViewById(R.id.title)).getText().length() > 0);
        View root = main.getWindow().getDecorView();
        System.out.println(main.getClass().getName());
        dump(root, "");

        // Sized from the laid-out decor view; GraphicsMode NATIVE is what makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The launch.out system property overrides the output path; missing parent folders are
        // created.
        File out = new File(System.getProperty("launch.out", "target/launch/main-activity.png"));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // Ids of 0 or below, NO_ID included, are skipped because getResourceEntryName would throw
        // for them.
        String id = v.getId() != View.NO_ID && v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
