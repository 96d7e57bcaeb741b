/*
 * Builds an Intent from system properties, then drives that activity through Robolectric and
 * writes a PNG of its window. With no activity named, the package's launch intent is used;
 * otherwise the class name is set directly, and start.extras pairs are added to either one as
 * string extras. The activity is set up, the main looper is drained, any activity it went on to
 * start is logged, and its decor view is drawn into a bitmap. The view tree is then walked and
 * whatever each WebView was given is printed.
 */
package com.melromex.equitrace;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: launches the manifest's launcher activity, or the one named by
 * -Dstart.activity with the string extras of -Dstart.extras (key=value,key=value), through the manifest's
 * application under Robolectric, runs it to resumed and saves what its window shows as target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent;
        String name = System.getProperty("start.activity", "");
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        // An empty property splits into one empty pair, which has no '=' and is skipped. Only the
        // first '=' splits a pair, so "a=1,b=x=y" gives a → "1" and b → "x=y". A pair such as "=v"
        // (eq 0) is skipped because its key would be empty.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // Class.forName needs the fully qualified name, so -Dstart.activity must name the class
        // with its package; the cast is unchecked because forName returns Class<?>.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Runs work the activity posted during setup, so the capture shows its state after that
        // work.
        ShadowLooper.idleMainLooper();
        Activity shown = controller.get();
        // If the activity went on to another screen, only the launch is logged; the PNG is still
        // of this activity.
        Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            System.out.println("StartApp: " + cls.getSimpleName() + " started " + next.getComponent());
        }
        View root = shown.getWindow().getDecorView();
        // A view that was never laid out reports 0×0, and createBitmap rejects zero sizes, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by simple class name, so activities of the same name in different packages
        // overwrite each other's file.
        File out = new File("target/screen-" + cls.getSimpleName() + ".png");
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("StartApp: saved " + out.getAbsolutePath());
        printWebViews(root);
    }

    /** Robolectric draws no web page, so what each WebView was given is printed instead. */
    private static void printWebViews(View view) {
        // Prefers data given with a base URL, then plain loaded data, then the last URL, which
        // prints "null" if nothing was loaded.
        if (view instanceof WebView) {
            ShadowWebView web = Shadows.shadowOf((WebView) view);
            System.out.println("StartApp: WebView shows " + (web.getLastLoadDataWithBaseURL() != null
                    ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl()));
        } else if (view instanceof ViewGroup) {
            // Depth-first, so WebViews are printed in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
