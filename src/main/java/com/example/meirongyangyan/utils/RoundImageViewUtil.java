/*
 * Loads an image URL as a Bitmap with Glide and passes it to the view's setBitMap, instead of
 * letting Glide set the drawable itself.
 */
package com.example.meirongyangyan.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.meirongyangyan.customview.RoundImageView;

/**
 * 用Glide加载图片到圆形ImageView
 */
public class RoundImageViewUtil {
    public static void loadImageViewTarget(String url, final RoundImageView imageView) {
        // The application context ties the request to the app's lifetime rather than an
        // activity's, so closing the screen does not cancel the load.
        Glide.with(imageView.getContext().getApplicationContext())
                .load(url)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        imageView.setBitMap(resource);
                    }
                });
    }
}
