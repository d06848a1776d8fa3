/*
 * Hides the status bar by setting the fullscreen window flag on the activity's window; nothing in
 * the class clears it again.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 状态栏工具
 */
public class StatuBarUtil {
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
