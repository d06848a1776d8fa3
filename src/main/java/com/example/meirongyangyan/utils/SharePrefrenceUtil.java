/*
 * Stores and reads values in one private preferences file, choosing the typed accessor from the
 * runtime class of the value or the default. Reads take the stored type from the default, so a key
 * must be read with a default of the same type it was written with.
 */
package com.example.meirongyangyan.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具，按值的类型存取
 */
public class SharePrefrenceUtil {
    private static final String FILE_NAME = "life_share";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // null 即删除该键
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() updates memory at once and writes to disk in the background, so a following
        // getParam already sees the new value.
        editor.apply();
    }

    /** 返回与默认值同类型的已存值 */
    public static Object getParam(Context context, String key, Object defaultObject) {
        SharedPreferences sp = sp(context);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // String and null defaults, and any unhandled type, fall through to getString. Reading a
        // key saved as another type this way throws ClassCastException.
        return sp.getString(key, defaultObject == null ? null : defaultObject.toString());
    }
}
