/*
 * Shows one image in a zoomable PhotoView. The image address comes from the "view_img" intent
 * extra, and Glide decodes it as a bitmap into a SimpleTarget that hands it to the view.
 */
package com.example.meirongyangyan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.xsj.photoview.PhotoView;

public class PhotoViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        String img = getIntent().getStringExtra("view_img");
        init(img);
    }


    private void init(String src) {
        final PhotoView pv_photo_view = (PhotoView) findViewById(R.id.pv_photo_view);
        // A custom target is used so the decoded bitmap goes to setImageBitmap; a null bitmap is
        // ignored.
        SimpleTarget target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {

                if (bitmap != null) {
                    pv_photo_view.setImageBitmap(bitmap);
                }
            }

        };
        Glide
                .with(this)
                .load(src)
                .asBitmap()
                .centerCrop()
                .override(ScreenUtil.getScreenWidth(this), ScreenUtil.getScreenWidth(this))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(target);
         // An empty or missing address shows a toast and the app logo. The Glide request above has
         // still been started by this point.
         if (TextUtils.isEmpty(src)){
             ToastUtil.toast(this,"暂无大图...");
             pv_photo_view.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.logo));
         }
    }
}
