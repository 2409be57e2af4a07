package com.taldenix.richbrian;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from the app's theme and from the toolbar's theme. */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The style that a theme attribute names, or 0 where it names none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Resources.Theme getTheme(Context context, int id) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(id, true);
        return theme;
    }

    /** The toolbar theme's primary text colour, which the controls are tinted with. */
    static int getToolbarColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The toolbar theme's secondary text colour, or the active colour at half strength. */
    static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return themeColor(theme, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    static int getColor(Context context, int attr) {
        return themeColor(context.getTheme(), attr, Color.BLACK);
    }

    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
