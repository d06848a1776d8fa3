/*
 * Builds an android.resource URI from this app's package name and a resource id, for APIs that
 * take a Uri instead of an id.
 */
package com.example.meirongyangyan.utils;

import android.content.Context;
import android.net.Uri;

/**
 * 资源id转Uri
 */
public class UriUtil {
    public static Uri resourceIdToUri(Context context, int resourceId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    }
}
