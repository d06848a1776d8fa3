/*
 * Logs at error level, turning any object, null included, into its string form.
 */
package com.example.meirongyangyan.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    public static void e(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
