package com.gartano.mp3.koplo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The launcher lists the six screens by title and opens the one tapped; Up on a screen returns to it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensEachScreenAndUpReturnsToIt() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = {"Audio574445", "Audio574446", "Audio574447", "Audio574449", "Audio574450", "Audio574452"};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            int title = launcher.getResources().getIdentifier(screens[i] + "_activity_title", "string",
                    launcher.getPackageName());
            assertEquals(launcher.getString(title), ((TextView) list.getChildAt(i)).getText().toString());
            list.performItemClick(list.getChildAt(i), i, i);
            assertEquals(MainActivity.class.getPackage().getName() + "." + screens[i],
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }

        ScreenTestSupport support = new ScreenTestSupport();
        Audio574445 screen = support.open(Audio574445.class).get();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        support.destroy();
    }
}
