/*
 * Starts camera, gallery and crop activities for result with the request codes declared here, and
 * turns picked images into files or compressed bytes. Camera and crop outputs go to caller-given
 * files exposed as FileProvider content URIs. A gallery pick returns a URI that cropImgFromPhotos
 * can crop directly, or that uri2File can resolve to a path. The caller's onActivityResult matches
 * the codes and chooses the next step.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 拍照、相册、裁剪与图片压缩
 * 请求码：拍照0，裁剪1，相册2
 */
public class photoUtil {
    public static final int REQUEST_CAMERA = 0;
    public static final int REQUEST_CROP = 1;
    public static final int REQUEST_PHOTOS = 2;

    /** type 0 拍照存入out，type 1 从相册选 */
    public static void startPhote(Activity activity, File out, int type) {
        // Any type other than 0 opens the gallery.
        if (type == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(activity, out));
            // Lets the camera app write into the file behind the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, REQUEST_PHOTOS);
        }
    }

    public static void cropImg(Activity activity, File src, File dest) {
        crop(activity, fileUri(activity, src), dest);
    }

    public static void cropImgFromPhotos(Activity activity, Uri uri, File dest) {
        crop(activity, uri, dest);
    }

    // 裁剪为正方形，结果写入dest
    private static void crop(Activity activity, Uri src, File dest) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // With return-data false, the cropped image is written to EXTRA_OUTPUT instead of being
        // returned in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri(activity, dest));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    // 交给相机和裁剪的文件经FileProvider给出content uri（file uri在Android 7起不能出应用）
    private static Uri fileUri(Activity activity, File file) {
        // The authority is the package name plus ".fileprovider". A FileProvider with that
        // authority, covering the file's directory, must be declared, or this throws.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /** 按约w*h缩小解码，压成PNG字节 */
    public static byte[] bitmapToByteArr(String path, Activity activity, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Keeps doubling while one more halving still leaves at least w by h. For example, a
        // 4000x3000 image with target 1000x750 gives sample 4 and decodes at 1000x750.
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. recycle frees the pixels
        // once the bytes are written out.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public static File uri2File(Uri uri, Activity activity) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // Other schemes are resolved through the media store's DATA column; if no row matches,
        // path stays null.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return new File(path);
    }
}
