/*
 * start resolves the launch intent and builds that activity with setup(), optionally follows one
 * tap to the next activity, and then measures, lays out and draws the decor view itself, since no
 * real window gives it a size. print walks the resulting tree depth-first.
 */
package com.gartano.mp3.koplo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the manifest's MAIN/LAUNCHER activity, prints the texts the screen shows
 * and writes a PNG screenshot (target/screenshot.png, or -Dscreenshot=FILE). -Dtap=N taps row N of the
 * launcher and shows the screen it opens instead. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String tap = System.getProperty("tap");
        // Connects the screens' bindings and runs the services they start, as a device would.
        ScreenTestSupport services = tap != null ? new ScreenTestSupport() : null;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        if (tap != null) {
            // The launcher's content view must be an AbsListView at child 0; any other layout
            // makes this cast throw.
            AbsListView list = (AbsListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // With a null view and id 0, this only invokes the list's item-click listener at
            // position tap, counted from zero; -Dtap=2 clicks the third row.
            list.performItemClick(null, Integer.parseInt(tap), 0);
            // Robolectric records the started intent instead of launching it, so the next screen
            // is built by hand from that intent.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Runs after setup so the services the new screen started, and its bindings, take
            // effect before drawing.
            services.pump();
        }
        // Runs posted main-looper work first, so the printed texts and the screenshot include its
        // effects.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // EXACTLY forces a 480 by 800 frame whatever the content wants; the bitmap has the same
        // size, so nothing is clipped or left blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with its whole subtree, so none of its text is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as Button print too; views with empty text print nothing but are still
        // descended into if they are groups.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
