/*
 * Reads one value from the app's private preferences file. The typed getter is chosen from the
 * runtime type of the default, and the result comes back boxed.
 */
package com.alrenia.agency.ad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读取：按默认值的类型选择读取方法。
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_data";

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The stored value must have the same type as the default; SharedPreferences throws
        // ClassCastException when, say, an int is read with a String default.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // Any other default, such as null or a Double, is returned as is and the key is never
        // read.
        return defaultObject;
    }
}
