package com.taldenix.richbrian;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at an index of R.array.activity_000_classes: its string
     * "NAME_activity_title", or the app's name where there is none.
     */
    static String getTitle(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length) {
            int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
