/*
 * Lets the user pick a photo, write a title and text, and post them tied to the "vedio_id" extra.
 * The photo button first checks the storage permissions, then shows a bottom popup offering camera
 * or gallery. The camera path hands photoFile to photoUtil.startPhote, and the gallery path
 * re-encodes the chosen image into photoFile; either way the result is previewed in the button.
 * Submitting needs that file to exist, then fetches an upload token and domain, shows a loading
 * dialog, uploads a resized copy on a background thread, and calls amicSend with the
 * domain-prefixed key.
 */
package com.example.meirongyangyan;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.PoupWindowUtil;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.example.meirongyangyan.utils.photoUtil;
import com.jakewharton.rxbinding.view.RxView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PublishActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_publish_title;
    private EditText et_publish_detail;
    private ImageButton ib_publish_photo;
    private Button btn_publish_submit;
    /**
     * One fixed file shared by both photo sources, the submit check and the upload. Its path is
     * set in init, and the file is deleted after a successful post and in onDestroy.
     */
    private File photoFile;
    /**
     * Popup content, inflated once in init; its two text views send their clicks to onClick.
     */
    private View getPhotoView;

    private LinearLayout ll_pub;
    /**
     * Read from the "vedio_id" extra, or -1 when the extra is absent. It starts the upload key and
     * is sent along with the post.
     */
    private int vedio_id;
    /**
     * Created only when a token arrives with code 1; the upload and publish callbacks dismiss it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        init();
        setLisitener();
    }

    private void setLisitener() {
        // throttleFirst lets the first tap through and drops any others in the next 3 seconds, so
        // a quick double tap cannot open two popups or start two uploads.
        RxView
                .clicks(ib_publish_photo)
                .throttleFirst(3, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        requestPowrOfWrite();
                    }
                });
        RxView
                .clicks(btn_publish_submit)
                .throttleFirst(3, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Submitting checks only that the photo file exists. The title and text
                        // are checked later, once the upload has finished.
                        if (photoFile != null && photoFile.exists()) {
                            getuploadToken();

                        } else {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "请上传图片");
                        }
                    }
                });
    }

    private void popWindow() {
        // Sets up the shared popup with the chooser view at full width and content height, then
        // shows it at the bottom of ll_pub.
        PoupWindowUtil
                .getInstance(getPhotoView, getResources().getDrawable(R.color.activity_title_color), 0, true, true, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PoupWindowUtil.showPoupWinow(ll_pub, Gravity.BOTTOM, 0, 0);
    }

    private void requestPowrOfWrite() {
        // If either storage permission is missing, both are requested together. Request code 0
        // links the answer to onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //未授权
            ActivityCompat.requestPermissions(PublishActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            //已经授权
            popWindow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 0) {
            // Indexes 0 and 1 follow the order of the requested array: write first, then read.
            // An interrupted request gives empty results. After a denial with don't-ask-again no
            // rationale is due and asking again would be refused at once, so it is not repeated.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //同意获取权限
                popWindow();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //拒绝获取权限
                requestPowrOfWrite();
            }
        }
    }


    /**
     * On code 1 this stores the domain, shows the loading dialog and starts the upload. Any other
     * code, and any error, is only logged and no dialog is shown.
     */
    private void getuploadToken() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.getQiNiuToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<User>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("获取七牛token", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("获取七牛token", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<User> userCommonData) {
                        LogUtil.e("获取七牛token", userCommonData.getMsg());
                        if (userCommonData.getCode() == 1) {
                            // The upload's completion handler reads this value back from
                            // preferences to build the image address.
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "domain", userCommonData.getData().getDomain());
                            dialog = DialogUtil.createLoadingDialog(PublishActivity.this,"正在发布...");
                            uploadImage(userCommonData.getData().getToken());
                        }
                    }
                });
    }

    /**
     * Runs the resize and the upload on a new single-thread executor. Calling shutdown right after
     * execute still lets the queued task run, and the thread ends once it finishes.
     */
    private void uploadImage(final String token) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The same target size is used for both sides: the screen width minus 40 dp. For
                // example, if 40 dp is 120 px on a screen 1080 pixels wide, the target is 960 by
                // 960.
                int val = ScreenUtil.getScreenWidth(PublishActivity.this) - DensityUtil.dip2px(PublishActivity.this, 40);
                // The bytes that are uploaded come from this resized conversion, not from the file
                // as stored.
                byte[] data = photoUtil.bitmapToByteArr(photoFile.getAbsolutePath(), PublishActivity.this, val, val);
                try {
                    // Opening the file only logs its size next to the converted byte count. An
                    // IOException here is logged and the upload goes ahead anyway.
                    FileInputStream in = new FileInputStream(photoFile);
                    Log.e("七牛结果", "" + in.available());
                    in.close();
                    Log.e("七牛结果", "" + data.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The key is the id, then the current time in milliseconds, then ".png". For
                // example, id 7 at time 12345 gives "712345.png", and an id of -1 gives a key
                // starting with a minus sign.
                String key = String.valueOf(vedio_id)
                        .concat(String.valueOf(new Date().getTime()))
                        .concat(".png");
                LifeApplication.mInstance.getUploadManager().put(data, key, token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                //res包含hash、key等信息，具体字段取决于上传策略的设置
                                Log.e("七牛结果", "key:" + key + ",info" + info + ",res" + res);
                                // A failed upload (no network, a refused token) posts nothing. A
                                // network failure is reported on the upload's own thread.
                                if (res == null || !info.isOK()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "动态发布失败");
                                            dialog.dismiss();
                                        }
                                    });
                                    return;
                                }
                                // Stays null if the reply has no "key" field, and is then sent to
                                // publish as null.
                                String image = null;
                                try {
                                    String domain = String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "domain", ""));
                                    // The address is the stored domain, a separator, then the key.
                                    // For example, domain "d" and key "712345.png" give
                                    // "d/712345.png", and an empty domain gives an address that
                                    // starts with the separator.
                                    image = domain.concat(File.separator)
                                            .concat(res.getString("key"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Only the detail text is required and the title may be empty.
                                // Both are read here, after the upload has finished.
                                String tiltle = et_publish_title.getText().toString().trim();
                                String detail = et_publish_detail.getText().toString().trim();
                                if (TextUtils.isEmpty(detail)) {
                                    ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "请填写发布内容");
                                    dialog.dismiss();
                                } else {
                                    publish(tiltle, detail, image);
                                }
                            }
                        }, new UploadOptions(null, null, false,
                                new UpProgressHandler() {
                                    public void progress(String key, double percent) {
                                        Log.e("七牛", key + ": " + percent);
                                    }
                                }, null)
                );
            }
        });
        executor.shutdown();
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the popup's two text views. The camera item passes photoFile as the
        // capture target, and the gallery item passes none. The literals 00 and 01 are octal and
        // equal 0 and 1; onActivityResult compares results against photoUtil.REQUEST_CAMERA and
        // REQUEST_PHOTOS.
        switch (v.getId()) {
            case R.id.tv_getphoto_camera:
                photoUtil.startPhote(this, photoFile, 00);
                break;
            case R.id.tv_getphoto_photos:
                photoUtil.startPhote(PublishActivity.this, null, 01);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result is shown only with RESULT_OK. Because photoFile's path never changes,
        // the memory and disk caches are skipped so the preview shows the newest photo and not a
        // cached earlier one.
        if (requestCode == photoUtil.REQUEST_CAMERA && resultCode == RESULT_OK) {
            if (photoFile != null) {
                try {
                    PoupWindowUtil.dismiss();
                    Glide
                            .with(LifeApplication.mInstance.getApplicationContext())
                            .load(photoFile)
                            .centerCrop()
                            .error(R.mipmap.icon_camera)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .crossFade()
                            .into(ib_publish_photo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (requestCode == photoUtil.REQUEST_PHOTOS && data != null) {
            Uri uri = data.getData();
            File file = photoUtil.uri2File(uri, PublishActivity.this);
            Bitmap bitMap = BitmapFactory.decodeFile(file.getAbsolutePath());
            try {
                FileOutputStream out = new FileOutputStream(photoFile);
                bitMap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PoupWindowUtil.dismiss();
            Glide
                    .with(LifeApplication.mInstance.getApplicationContext())
                    .load(uri)
                    .centerCrop()
                    .error(R.mipmap.icon_camera)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .crossFade()
                    .into(ib_publish_photo);
        } else {
            // Results that match neither branch go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void init() {
        vedio_id = getIntent().getIntExtra("vedio_id", -1);
        ll_pub = (LinearLayout) findViewById(R.id.ll_pub);
        et_publish_title = (EditText) findViewById(R.id.et_publish_title);
        et_publish_detail = (EditText) findViewById(R.id.et_publish_detail);
        ib_publish_photo = (ImageButton) findViewById(R.id.ib_publish_photo);
        btn_publish_submit = (Button) findViewById(R.id.btn_publish_submit);
        // The path is Downloads/Life++/pub.png on external storage. mkdirs creates the Life++
        // folder when it is missing, and the same path is reused for every post.
        photoFile = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath()
                .concat(File.separator)
                .concat("Life" + "++")
                .concat(File.separator)
                .concat("pub.png")
        );
        photoFile.getParentFile().mkdirs();
        // Inflated with no parent, because the popup window hosts this view rather than the
        // activity layout.
        getPhotoView = LayoutInflater.from(LifeApplication.mInstance.getApplicationContext()).inflate(R.layout.getphoto, null);
        TextView tv_getphoto_camera = (TextView) getPhotoView.findViewById(R.id.tv_getphoto_camera);
        TextView tv_getphoto_photos = (TextView) getPhotoView.findViewById(R.id.tv_getphoto_photos);
        tv_getphoto_camera.setOnClickListener(this);
        tv_getphoto_photos.setOnClickListener(this);

    }


    /**
     * Any reply that reaches onNext dismisses the dialog and closes the page, whether or not the
     * code is 1. onError dismisses the dialog but leaves the page open so the user can try again.
     */
    private void publish(String title, String detail, String images) {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.amicSend(title, detail, images, vedio_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {

                    @Override
                    public void onCompleted() {
                        LogUtil.e("发布动态", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("发布动态", "错误" + e.getMessage());
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "动态发布失败");
                        dialog.dismiss();
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("发布动态", stringCommonData.getMsg());
                        if (stringCommonData.getCode() == 1) {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "动态发布成功");
                            PostBiz postBiz = new PostBiz();
                            // Notifies through PostBiz only after a successful post, before the
                            // local photo file is removed.
                            postBiz.postMessage(-4);
                            if (photoFile.exists()) {
                                photoFile.delete();
                            }
                        } else {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "动态发布失败");
                        }
                        dialog.dismiss();
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the picked or captured photo when the page is destroyed, so it does not outlive
        // the page even when nothing was posted.
        if (photoFile != null && photoFile.exists()){
            photoFile.delete();
        }
    }
}
