/*
 * Starts whatever activity the manifest names as the launcher, against a StubServer that serves
 * src/main/assets. It renders the activity's decor view into target/screen.png and prints every
 * visible non-empty text. The server URL is passed as the server.url system property before the
 * activity is built and removed afterwards. printTexts walks the view tree depth first, in child
 * order.
 */
package com.dravenex.dubstepdrumpadsguru;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command: starts the manifest's launcher activity on Robolectric, writes what it shows
 * to target/screen.png and prints the texts on screen. Its sync talks to the server stand-in, which
 * serves src/main/assets. Run it with
 * mvn -B test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    @Test
    public void startAndWriteScreen() throws Exception {
        StubServer server = StubServer.start(new File("src/main/assets"));
        // Set before buildActivity, so it is in place when the screen's startup runs.
        System.setProperty("server.url", server.url());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the class only as a string, so the class is loaded and narrowed
        // to Activity before it can be built.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on setup having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getName() + " -> " + png.getAbsolutePath());
        printTexts(root);
        server.stop();
        // Clearing the property keeps it from reaching later tests in the same JVM.
        System.clearProperty("server.url");
        assertTrue(png.length() > 0);
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, buttons included; empty ones are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
