/*
 * Static helpers that read the app name from resources and the accent colour from the context's
 * theme; the private constructor keeps the class from being instantiated.
 */
package com.gartano.mp3.koplo;

import android.content.Context;

/**
 * App-wide values used by the share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        // Resolves colorAccent against the given context's theme, so a themed context can give a
        // different colour.
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /** The app's name. The accent colour plays no part in plain share text. */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
