/*
 * Looks up the activity's toolbar and paints its background and title with the swatch that the
 * theme's toolbar_theme attribute names.
 */
package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Colours a screen's toolbar with the theme's toolbar swatch.
 */
public final class ThemeApplier {
    private ThemeApplier() {
    }

    public static void applyTheme(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Screens without a toolbar view are left unchanged.
        if (toolbar == null)
            return;
        // An unset attribute gives 0, which means white on black.
        int[] swatch = ThemeUtils.getSwatch(activity,
                ThemeUtils.getAttributeResourceId(activity, R.attr.toolbar_theme));
        toolbar.setBackgroundColor(swatch[0]);
        toolbar.setTitleTextColor(ThemeUtils.getTextColor(swatch));
    }
}
