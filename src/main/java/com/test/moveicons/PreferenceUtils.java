/*
 * Reads and writes booleans and ints in one private preferences file named after the context's
 * package name. Each call looks up the file again, and writes use apply, so they return before
 * reaching disk.
 */
package com.test.moveicons;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own SharedPreferences. */
public final class PreferenceUtils {
    private PreferenceUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        // Any context of the same package gets the same file.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply returns at once; later reads in this process already see the value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
