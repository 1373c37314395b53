/*
 * Static helpers over a Context: a boolean and a dimension from the app's resources, and colors or
 * resource ids resolved from themes through TypedArray. Each value is read at a fixed index of the
 * attributes that were requested. The single-attribute methods recycle their own array.
 * obtainStyles hands its array to the caller, who reads it with getPrimaryColor and
 * getSecondaryColor.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads theme attributes and the grid settings of the app's resources.
 */
public final class ThemeAttrs {

    /**
     * The text colors read from a toolbar theme, in ascending order as obtainStyledAttributes
     * requires: index 0 primary, index 1 secondary.
     */
    private static final int[] TEXT_COLOR_ATTRS = new int[] {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeAttrs() {
    }

    public static boolean isAdaptiveColumns(Context context) {
        // The flag comes from resources, so qualified resource folders can give different values
        // per configuration.
        return context.getResources().getBoolean(R.bool.screens_adaptive_columns);
    }

    /**
     * The target grid width in pixels; ColumnGridLayoutManager divides it by its default span count.
     */
    public static int getGridWidth(Context context) {
        // getDimensionPixelSize scales the dimension to this screen's density and rounds it to
        // whole pixels, giving at least 1 pixel for a nonzero size.
        return context.getResources().getDimensionPixelSize(R.dimen.screens_grid_width);
    }

    /**
     * The color the current theme gives attrResId, or -1 when it gives none.
     */
    public static int resolveColor(Context context, int attrResId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[] {attrResId});
        // The value is read before recycle, because a recycled TypedArray must not be used again;
        // each call builds its own one-attribute array.
        int color = typedArray.getColor(0, -1);
        typedArray.recycle();
        return color;
    }

    /**
     * The resource (e.g. a style) the current theme gives attrResId, or 0 when it gives none.
     */
    public static int resolveResourceId(Context context, int attrResId) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[] {attrResId});
        int resId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return resId;
    }

    /**
     * The text colors of the theme (or style) themeResId, for getPrimaryColor and getSecondaryColor.
     */
    public static TypedArray obtainStyles(Context context, int themeResId) {
        // The caller owns the returned TypedArray and must recycle it once both colors are read.
        return context.obtainStyledAttributes(themeResId, TEXT_COLOR_ATTRS);
    }

    /**
     * The primary text color, or -1 when the theme has none.
     */
    public static int getPrimaryColor(TypedArray styles) {
        return styles.getColor(0, -1);
    }

    public static int getSecondaryColor(TypedArray styles, int fallbackColor) {
        // Index 1 is textColorSecondary; fallbackColor is returned when the style does not set it.
        return styles.getColor(1, fallbackColor);
    }
}
