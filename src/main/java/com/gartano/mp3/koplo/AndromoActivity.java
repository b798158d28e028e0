/*
 * Base class for the audio screens, which switch features on by overriding the small getters; by
 * default the toolbar is off and Up is never reachable. In onCreate the subclass's
 * setContentView() hook has to run before the toolbar lookup, and Up is offered only when
 * isParentReachable() agrees. onPostCreate reports no swatch (-1, -1) and posts onDelayedAdLoad to
 * this class's Handler, and onDestroy removes that post again. When Up is chosen, the first name
 * from getParentClassNamesArray() is started and this screen finishes. ParentChecker lets a
 * subclass base isParentReachable() on whether that first parent is declared in the package.
 */
package com.gartano.mp3.koplo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook
 * and makes its toolbar the action bar. The toolbar colours come from the theme only, so
 * onToolbarSwatchReady is called with -1 (no swatch) once the screen's own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Created while the activity is built on the main thread, so it posts to the main looper; it
     * only carries delayedAdLoad.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById returns null and
        // no action bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gives the screen no support action bar and no Up
            // arrow.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // getSupportActionBar() can still return null, so it is checked; Up is shown under
                // the same parent check that onOptionsItemSelected uses.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs on every creation, including a recreation after a configuration change, so an
        // override must cope with being called more than once per object lifetime of its views.
        onToolbarSwatchReady(-1, -1);
        // Posted rather than called, so onDelayedAdLoad runs only after the current lifecycle pass
        // returns to the looper.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post keeps onDelayedAdLoad from running on a destroyed screen that
        // finished before the looper reached it.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout, e.g. setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called after the screen inflated its menu; true shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and the flag are ignored; the result is the platform default for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the first parent class when it is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isParentReachable() is checked again here, so a screen whose parent is not declared
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and drops
                // the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen is finished even when the parent was already below it in the task.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // An empty array makes both the Up handling and ParentChecker report no parent.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Bar background and tint of the toolbar; -1 in either means none (use the toolbar theme). */
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    }

    /** Called once after the screen is created, for content loaded after the layout. */
    public void onDelayedAdLoad() {
    }

    /**
     * Keeps no state, so one shared instance can serve every screen.
     */
    public static class ParentChecker {

        /**
         * True when the first parent class of the activity is declared in the manifest. Every
         * theme family shows Up, so themeFamily decides nothing.
         */
        public boolean canReachParent(Activity activity, String themeFamily) {
            // Only AndromoActivity subclasses expose parent names, so any other activity has no
            // reachable parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // The returned info is not used; the call only tests that the component exists,
                // and NameNotFoundException is the one failure read as unreachable.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
