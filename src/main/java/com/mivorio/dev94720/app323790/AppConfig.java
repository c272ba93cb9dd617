package com.mivorio.dev94720.app323790;

import android.app.Activity;
import android.content.Context;

/**
 * The app's screens as listed in {@code R.array.activity_000_classes}, and its name and colours.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /** The screen's position in the launcher's list, or -1 when it is not listed. */
    public static int getMenuIndex(Activity activity) {
        String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        String name = activity.getClass().getSimpleName();
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(name))
                return i;
        }
        return -1;
    }

    /** The class name of the launcher entry at index, or "" when there is none. */
    public static String getParentName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < classNames.length ? classNames[index] : "";
    }

    public static String getAppName(Context context, int accentSwatch) {
        return context.getString(R.string.app_name);
    }

    public static int getAccentSwatch(Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }
}
