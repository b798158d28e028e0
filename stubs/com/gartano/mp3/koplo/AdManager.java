package com.gartano.mp3.koplo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and leaves the ad container empty, so the screens
 * run without one.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would show a banner in container (R.id.contentAdLayout, may be null). */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would reload the ads when a screen restarts. */
    public static void refresh() {
    }
}
