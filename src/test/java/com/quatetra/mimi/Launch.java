/*
 * Boots the app the way a home-screen tap would. It asks the package manager for a launcher
 * activity of the app's own package and builds it. While each built screen finishes itself, it
 * builds whichever activity that screen started next. The first screen that stays open is drawn
 * into an ARGB bitmap and written out, and printText walks its view tree depth-first.
 */
package com.quatetra.mimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import server.MimiServer;

/**
 * Starts the program: the server stand-in (unless -Dmimi.server names one), then the app from its
 * manifest launcher, following the screens it opens at start. Saves the first screen the user
 * sees to target/first-screen.png and prints its visible text. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // An explicit mimi.server property wins; otherwise a server is started here and the
        // property is set before any activity is built.
        if (System.getProperty("mimi.server") == null) {
            MimiServer server = new MimiServer(0);
            System.setProperty("mimi.server", "http://127.0.0.1:" + server.port());
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) expects the manifest to declare a launcher activity for this package; an empty
        // result throws IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Intent intent = main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity shown = null;
        while (intent != null) {
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().visible().get();
            // A simulated second on the main looper lets posted and delayed work run before
            // isFinishing is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A screen that finished without starting anything gives null and ends the loop, so
            // shown is then that finished screen.
            intent = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
        }
        View root = shown.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out after visible().
        Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        FileOutputStream out = new FileOutputStream("target/first-screen.png");
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " (saved to target/first-screen.png)");
        printText(root);
    }

    static void printText(View v) {
        // A view that is not VISIBLE is skipped together with its whole subtree, and TextViews
        // with empty text are skipped too.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printText(((ViewGroup) v).getChildAt(i));
    }
}
