/*
 * Reads and writes the login SDK's saved values by key. put picks the typed setter from the
 * runtime type of the value and stores any other object as its toString text.
 */
package com.jaldedex.jlsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The login SDK's saved values (shared preferences file "jlsdk"). */
public class SPUtils {
    private static final String FILE = "jlsdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Under SharedPreferences rules, a null string removes the key, so getString then
            // answers its default.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background, while getString sees the new value at once.
        editor.apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}
