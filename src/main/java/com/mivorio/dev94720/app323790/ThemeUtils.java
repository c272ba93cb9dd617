package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the swatches of the theme: a swatch is an array resource holding a background colour and
 * the colour of text drawn on it.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The two colours of the swatch array; white on black when there is none. */
    public static int[] getSwatch(Context context, int swatchResourceId) {
        int[] swatch = {0xFF000000, 0xFFFFFFFF};
        if (swatchResourceId == 0)
            return swatch;
        TypedArray array = context.getResources().obtainTypedArray(swatchResourceId);
        for (int i = 0; i < swatch.length && i < array.length(); i++)
            swatch[i] = array.getColor(i, swatch[i]);
        array.recycle();
        return swatch;
    }

    public static int getTextColor(int[] swatch) {
        return swatch[1];
    }
}
