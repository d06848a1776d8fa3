/*
 * Returns this app's versionCode from the package manager, or 0 if its own package info cannot be
 * found.
 */
package com.example.meirongyangyan.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 版本号工具
 */
public class VersionUtil {
    public static int getVisionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
