package com.taldenix.richbrian;

import android.content.Context;

/** Finds the screens of R.array.activity_000_classes that can be reached from a screen. */
class ActivityLookup {

    /**
     * @param context the screen asking
     * @param style the look of the screens asked about; every screen of this app shares it
     * @return whether another screen of the list exists in the app to go up to
     */
    boolean isReachable(Context context, String style) {
        for (String name : context.getResources().getStringArray(R.array.activity_000_classes)) {
            String className = context.getPackageName() + "." + name;
            if (!className.equals(context.getClass().getName())) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this build
                }
            }
        }
        return false;
    }
}
