/*
 * Static helpers that read single theme attributes: each one builds a one-element attribute array,
 * reads index 0 with a default of 0 and recycles the TypedArray. getThemeStyle first wraps a
 * context in a style, so getToolbarTint and getInactiveTint then read that style's values instead
 * of the activity's.
 */
package com.gartano.mp3.koplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Theme lookups for tinting the music controls from the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Colour held by a theme attribute, 0 if unset. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycled in finally so the pooled array goes back even when reading throws; it must
            // not be used afterwards.
            values.recycle();
        }
    }

    /** Resource id (such as a style) held by a theme attribute, 0 if unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context themed with styleRes on top of the context's own theme. */
    public static Context getThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of a themed context: the tint of active controls. */
    public static int getToolbarTint(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** activeTint dimmed by the theme's disabled alpha, for controls that are off. */
    public static int getInactiveTint(Context themedContext, int activeTint) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 applies when the theme sets no disabledAlpha.
            alpha = values.getFloat(0, 0.5f);
        } finally {
            values.recycle();
        }
        // The active alpha is scaled, not replaced: alpha 255 at 0.5 gives round(127.5) = 128, and
        // a half-transparent tint with alpha 128 gives 64.
        return ColorUtils.setAlphaComponent(activeTint, Math.round(Color.alpha(activeTint) * alpha));
    }
}
