/*
 * Collects and saves the first page of a user profile: head image, nickname, gender, city,
 * signature, birthday, years of work and daily sitting hours. On create it binds the views, builds
 * the photo-choice view and the city popup, and then loads the current profile from the server
 * into the text views. Each row opens UserDataEdit for a result, a date picker or the city popup,
 * and each result is written back into a text view; checkData later reads only those text views.
 * When a cropped head image file exists, submitting first fetches an upload token, uploads the
 * image and stores its URL in preferences as head_image. saveAndGetUserInfo then posts all fields,
 * and otherwise the save goes straight out with the stored head_image.
 */
package com.example.meirongyangyan;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.RoundImageView;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DatePickerDialog;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.NumericUtil;
import com.example.meirongyangyan.utils.PoupWindowUtil;
import com.example.meirongyangyan.utils.RoundImageViewUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.example.meirongyangyan.utils.photoUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.xsj.wheelview.library.CityPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserData1Activity extends BaseActivity implements View.OnClickListener {

    private RoundImageView iv_data1_header;
    private ImageView iv_data1_female, iv_data1_man;
    private Button btn_userdata1_next;
    private LinearLayout ll_user_data1_main;
    private View getPhotoView;
    /**
     * Drives the gender sent on save (1 when true, 2 otherwise) and is passed to the sex editor so
     * that it opens on the current choice.
     */
    private boolean isMan = true;
    /**
     * dirfile is the folder under the public Downloads directory, tempheader_file receives the
     * camera shot before cropping, and header_file receives the cropped image; whether header_file
     * exists decides if checkData uploads a new head image.
     */
    private File dirfile, header_file, tempheader_file;
    private TextView tv_data1_nickname, tv_data1_sex, tv_data1_city, tv_data1_sign, tv_data1_birthday, tv_data1_work_year, tv_data1_seat_long;
    private RelativeLayout ll_data1_birthday, ll_data1_city, ll_data1_sign;
    private ArrayList<String> workyearlist = new ArrayList<>();
    private Dialog dialog;
    private String headImage_url;
    /**
     * Filled by checkData from the text views just before a save, so they hold the values of the
     * last submit attempt, not live input.
     */
    private String birthday, seatlong, sign, workyear, nickname, cityname;
    /**
     * Set from the server profile in setViewUser and replaced only when OK is pressed in the city
     * popup; both are sent as they stand on save.
     */
    private int provice_code, city_code;
    private int gender = 1;
    /**
     * Read from the launching Intent; 0 means the screen edits an existing profile, and any other
     * value, including the default -1, continues the registration flow.
     */
    private int comfrom = -1;
    //选择城市的控件
    private PopupWindow mCityPop;
    private View cityPopView;
    private CityPicker cityPicker;
    /**
     * Static so that the static handler below can write to them.
     */
    private static TextView sheng_Text, shi_Text;
    /**
     * Last province and city reported by the picker wheels, null until the wheels first report a
     * complete pair.
     */
    private static String mSheng, mShi;
    private static int mShengCode, mShiCode;
    private TextView Select_Ok, Select_Cancel;
    /**
     * Text last built from the picker by OK; the city text view, not this field, is what gets read
     * on save.
     */
    private String city_all;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before receiveData, because receiveData changes the visibility of rows
        // that init looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data1);
        init();
        receiveData();
    }

    private void receiveData() {
        // Defaults to true when the extra is absent, which hides the optional rows.
        boolean isFirstRegister = getIntent().getBooleanExtra("isFirstRegister", true);
        String nickname = String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "nickname", ""));
        comfrom = getIntent().getIntExtra("comfrom", -1);
        // Either a first registration or an empty stored nickname hides city, signature and
        // birthday, leaving only the required rows; this screen stores nickname after a successful
        // save, so the full form appears on later visits. Both branches load the profile.
        if (isFirstRegister || TextUtils.isEmpty(nickname)) {
            ll_data1_city.setVisibility(View.GONE);
            ll_data1_sign.setVisibility(View.GONE);
            ll_data1_birthday.setVisibility(View.GONE);
            getUserInfo();
        } else {
            ll_data1_city.setVisibility(View.VISIBLE);
            ll_data1_sign.setVisibility(View.VISIBLE);
            ll_data1_birthday.setVisibility(View.VISIBLE);
            // In edit mode the button reads "submit and save", otherwise "next".
            if (comfrom == 0) {
                btn_userdata1_next.setText("提交保存");
            } else {
                btn_userdata1_next.setText("下一步");
            }
            getUserInfo();
        }
    }

    private void getUserInfo() {
        // The request runs on the io scheduler and its result is delivered on the main thread,
        // which lets setViewUser touch the views directly.
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.usrInfoLifeAdd()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<User>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("获取用户资料", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("获取用户资料", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<User> userCommonData) {
                        LogUtil.e("获取用户资料", userCommonData);
                        // A code of 1 is treated as success; any other code shows the server
                        // message, and a null response shows a generic failure toast. Network
                        // errors are only logged.
                        if (userCommonData != null && userCommonData.getCode() == 1) {
                            setViewUser(userCommonData.getData());
                        } else {
                            if (userCommonData != null) {
                                ToastUtil.toast(UserData1Activity.this, userCommonData.getMsg());
                            } else {
                                ToastUtil.toast(UserData1Activity.this, "获取用户资料失败");
                            }
                        }
                    }
                });
    }


    private void setViewUser(User data) {
        // Storing the server head image URL means a save without a new photo resends the same URL.
        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "head_image", data.getHead_image());
        RoundImageViewUtil.loadImageViewTarget(data.getHead_image(), iv_data1_header);
        // Gender 1 shows "man" and sets isMan; any other value shows "woman".
        if (1 == data.getGender()) {
            tv_data1_sex.setText("男");
            isMan = true;
        } else {
            tv_data1_sex.setText("女");
            isMan = false;
        }
        tv_data1_nickname.setText(data.getNickname());
        tv_data1_city.setText(data.getCityname());
        // Copying the codes means a save that leaves the city unchanged sends the server's own
        // codes back.
        provice_code=data.getStateid();
        city_code=data.getCityid();
        tv_data1_sign.setText(data.getSign());
        tv_data1_birthday.setText(data.getBirthday());
        // Both numbers are shown as plain digits, so they pass the numeric checks in checkData
        // unchanged.
        tv_data1_work_year.setText(String.valueOf(data.getWork_year()));
        tv_data1_seat_long.setText(String.valueOf(data.getSit_long()));
    }

    private void init() {
        setTollBar(R.id.toolbar_userdata1, true);
        // All three paths sit in a "Life++" folder under the public Downloads directory; the
        // folder itself is created only once storage permission is granted.
        dirfile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "Life++".concat(File.separator));
        reequestFilePower(dirfile);
        tempheader_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "Life++".concat(File.separator).concat("temphead.png"));
        header_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + "Life++".concat(File.separator).concat("head.png"));
        iv_data1_header = (RoundImageView) findViewById(R.id.iv_data1_header);
        iv_data1_header.setOnClickListener(this);
        ll_data1_city = (RelativeLayout) findViewById(R.id.rl_data1_city);
        ll_data1_birthday = (RelativeLayout) findViewById(R.id.rl_data1_birthday);
        ll_data1_sign = (RelativeLayout) findViewById(R.id.rl_data1_sign);
        tv_data1_birthday = (TextView) findViewById(R.id.tv_data1_birthday);
        ll_data1_birthday.setOnClickListener(this);
        RelativeLayout rl_data1_nickname = (RelativeLayout) findViewById(R.id.rl_data1_nickname);
        tv_data1_nickname = (TextView) findViewById(R.id.tv_data1_nickname);
        rl_data1_nickname.setOnClickListener(this);
        RelativeLayout rl_data1_sex = (RelativeLayout) findViewById(R.id.rl_data1_sex);
        tv_data1_sex = (TextView) findViewById(R.id.tv_data1_sex);
        rl_data1_sex.setOnClickListener(this);
        tv_data1_city = (TextView) findViewById(R.id.tv_data1_city);
        ll_data1_city.setOnClickListener(this);
        // The city popup is built once here and reused each time the city row is clicked.
        this.selectionCityPOP(R.layout.city_pop_main_layout);
        tv_data1_sign = (TextView) findViewById(R.id.tv_data1_sign);
        ll_data1_sign.setOnClickListener(this);
        RelativeLayout rl_data1_work_year = (RelativeLayout) findViewById(R.id.rl_data1_work_year);
        tv_data1_work_year = (TextView) findViewById(R.id.tv_data1_work_year);
        rl_data1_work_year.setOnClickListener(this);
        RelativeLayout rl_data1_seat_long = (RelativeLayout) findViewById(R.id.rl_data1_seat_long);
        tv_data1_seat_long = (TextView) findViewById(R.id.tv_data1_seat_long);
        rl_data1_seat_long.setOnClickListener(this);
        btn_userdata1_next = (Button) findViewById(R.id.btn_userdata1_next);
        btn_userdata1_next.setOnClickListener(this);
        ll_user_data1_main = (LinearLayout) findViewById(R.id.ll_user_data1_main);
        // The photo-choice view is inflated once and handed to the popup helper each time; its
        // camera and gallery buttons are routed through this activity's onClick.
        getPhotoView = LayoutInflater.from(LifeApplication.mInstance.getApplicationContext()).inflate(R.layout.getphoto, null);
        TextView tv_getphoto_camera = (TextView) getPhotoView.findViewById(R.id.tv_getphoto_camera);
        TextView tv_getphoto_photos = (TextView) getPhotoView.findViewById(R.id.tv_getphoto_photos);
        tv_getphoto_camera.setOnClickListener(this);
        tv_getphoto_photos.setOnClickListener(this);
    }

    /**
     * With both storage permissions already granted it creates the folder at once; otherwise it
     * asks with request code 1, and onRequestPermissionsResult creates the folder after the grant.
     */
    private void reequestFilePower(File dirfile) {
        if (ContextCompat.checkSelfPermission(UserData1Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(UserData1Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ) {
            if (!dirfile.exists()) {
                dirfile.mkdirs();
            }
        } else {
            ActivityCompat.requestPermissions(UserData1Activity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Request codes 3 to 7 match the dowhat extra sent to UserDataEdit, and onActivityResult
        // uses the same numbers to choose which text view receives the returned content.
        switch (v.getId()) {
            case R.id.iv_data1_header:
                requestPowrOfWrite();
                break;
            case R.id.rl_data1_nickname:
                startActivityForResult(new Intent(this, UserDataEdit.class).putExtra("dowhat", 3), 3);
                break;
            case R.id.rl_data1_birthday:
                //选择时间
                DatePickerDialog startTimeDialog = new DatePickerDialog(
                        UserData1Activity.this, new Date());
                startTimeDialog.dateTimePicKDialog(tv_data1_birthday);
                break;
            case R.id.rl_data1_sex:
                startActivityForResult(new Intent(this, UserDataEdit.class).putExtra("dowhat", 4).putExtra("isMan", isMan), 4);
                break;
            case R.id.rl_data1_city:
                // Dims the window to 30% opacity while the popup is open; the popup's dismiss
                // listener restores it to 1.
                backgroundAlpha(0.3f);
                showSelectionCityPOP(tv_data1_city);
                break;
            case R.id.rl_data1_sign:
                startActivityForResult(new Intent(this, UserDataEdit.class).putExtra("dowhat", 5), 5);
                break;
            case R.id.rl_data1_work_year:
                startActivityForResult(new Intent(this, UserDataEdit.class).putExtra("dowhat", 6), 6);
                break;
            case R.id.rl_data1_seat_long:
                startActivityForResult(new Intent(this, UserDataEdit.class).putExtra("dowhat", 7), 7);
                break;
            case R.id.btn_userdata1_next:
                checkData();
                break;
            case R.id.tv_getphoto_camera:
                // The camera writes into tempheader_file, which the camera result step crops into
                // header_file; the gallery call passes no file because its crop reads the returned
                // Uri.
                photoUtil.startPhote(this, tempheader_file, 0);
                break;
            case R.id.tv_getphoto_photos:
                photoUtil.startPhote(this, null, 1);
                break;
        }
    }

    private void popWindow() {
        // Configures the shared popup with the photo-choice view at full width and wrapped height;
        // it is dismissed when the crop result arrives.
        PoupWindowUtil.getInstance(
                getPhotoView,//需要展示的view
                getResources().getDrawable(R.color.activity_title_color),//背景
                0,
                true,
                true,
                ViewGroup.LayoutParams.MATCH_PARENT,//宽度
                ViewGroup.LayoutParams.WRAP_CONTENT//高度
        );
        // Anchored to the root layout and shown at the bottom of the screen.
        PoupWindowUtil.showPoupWinow(ll_user_data1_main, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Checks both storage permissions before offering camera or gallery, since both paths write
     * files to external storage; without them it asks with request code 0, and
     * onRequestPermissionsResult opens the popup after the grant.
     */
    private void requestPowrOfWrite() {
        int checkSelfPermission = ContextCompat.checkSelfPermission(UserData1Activity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int checkSelfPermission1 = ContextCompat.checkSelfPermission(UserData1Activity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED && checkSelfPermission1 == PackageManager.PERMISSION_GRANTED) {
            popWindow();
        } else {
            ActivityCompat.requestPermissions(UserData1Activity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 comes from the head image click and code 1 from the folder creation in init, so
        // each grant resumes the step that asked for it.
        if (requestCode == 0) {
            // Results are indexed in request order: WRITE first, READ second. A denial asks again
            // at once, unless the user chose not to be asked again.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                popWindow();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPowrOfWrite();
            }
        } else if (requestCode == 1) {
            // Same pattern as code 0, but a grant creates the folder instead of opening the popup.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (!dirfile.exists()) {
                    dirfile.mkdirs();
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                reequestFilePower(dirfile);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in this method is printed and the result is ignored, leaving the views as
        // they were.
        try {
            String content = data.getStringExtra("content");
            if (content == null) {
                // A missing content extra becomes an empty string, so a text row is cleared rather
                // than showing "null".
                content = "";
            }
            switch (requestCode) {
                case photoUtil.REQUEST_CAMERA:
                    // Second step of the camera path: crop the raw shot from tempheader_file into
                    // header_file, which later raises REQUEST_CROP.
                    photoUtil.cropImg(UserData1Activity.this, tempheader_file, header_file);
                    break;
                case photoUtil.REQUEST_CROP:
                    try {
                        // The crop is the last step of both photo paths, so the chooser popup is
                        // closed here and the cropped file is shown as the new head image.
                        PoupWindowUtil.dismiss();
                        iv_data1_header.setBitMap(BitmapFactory.decodeFile(header_file.getAbsolutePath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case photoUtil.REQUEST_PHOTOS:
                    Uri uri = data.getData();
                    // Gallery path: crops the picked image straight into header_file, with no
                    // temporary file.
                    photoUtil.cropImgFromPhotos(UserData1Activity.this, uri, header_file);
                    break;
                case 3:
                    tv_data1_nickname.setText(content);
                    break;
                case 4:
                    // Falls back to "man" when the editor returns no flag.
                    isMan = data.getBooleanExtra("isMan", true);
                    if (isMan) {
                        tv_data1_sex.setText("男");
                    } else {
                        tv_data1_sex.setText("女");
                    }
                    break;
                case 5:
                    tv_data1_sign.setText(content);
                    break;
                case 6:
                    tv_data1_work_year.setText(content);
                    break;
                case 7:
                    tv_data1_seat_long.setText(content);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: nickname must be
     * non-empty, then work years and sitting hours must each be non-empty and numeric. City,
     * signature and birthday are not checked and may be sent empty.
     */
    private void checkData() {
        if (isMan) {
            // Gender is derived here from isMan: true gives 1 and false gives 2.
            gender = 1;
        } else {
            gender = 2;
        }
        //昵称
        nickname = tv_data1_nickname.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.toast(getApplicationContext(), "请填写昵称");
        } else {
            //城市
            cityname = tv_data1_city.getText().toString().trim();

            //签名
            sign = tv_data1_sign.getText().toString().trim();

            //生日
            birthday = tv_data1_birthday.getText().toString().trim();
            LogUtil.e("data1", birthday);

            //工作年份
            workyear = tv_data1_work_year.getText().toString().trim();
            if (TextUtils.isEmpty(workyear)) {
                ToastUtil.toast(getApplicationContext(), "请填写工作年份");
            } else {
                // The numeric check guards the Integer.valueOf calls in saveAndGetUserInfo; for
                // example "3" passes and is later sent as 3.
                if (!NumericUtil.isNumeric(workyear)) {
                    ToastUtil.toast(getApplicationContext(), "工作年份是一个数字");
                } else {
                    //日座时长
                    seatlong = tv_data1_seat_long.getText().toString().trim();
                    if (TextUtils.isEmpty(seatlong)) {
                        ToastUtil.toast(getApplicationContext(), "请填写日座时长");
                    } else {
                        if (!NumericUtil.isNumeric(seatlong)) {
                            ToastUtil.toast(getApplicationContext(), "日座时长是一个数字");
                        } else {
                            // header_file exists only after a crop; it is deleted after a
                            // successful upload and in onDestroy. On this path the loading dialog
                            // is created later in getuploadToken, once the token arrives.
                            if (header_file.exists()) {
                                getuploadToken();
                            } else {
                                // The dialog is created before the request starts because the save
                                // callbacks dismiss it.
                                dialog = DialogUtil.createLoadingDialog(UserData1Activity.this, "正在保存资料...");
                                saveAndGetUserInfo();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the cropped file keeps the next instance of this screen from treating an old
        // crop as a new head image to upload.
        if (header_file.exists()) {
            header_file.delete();
        }
    }

    private void saveAndGetUserInfo() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // head_image is read from preferences at send time, so it holds either the server URL
        // stored by setViewUser or the new URL written by the upload callback.
        myservice.saveUserInfo(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "head_image", "")), nickname, gender, birthday, provice_code, city_code, Integer.valueOf(workyear), Integer.valueOf(seatlong), sign)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("保存用户资料", "完毕");
                        // Reached after onNext on a normal finish; onError dismisses the dialog on
                        // its own path.
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("保存用户资料", "错误" + e.getMessage());
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNext(CommonData<String> commonData) {
                        // A null response and a non-1 code both show the same failure toast and
                        // keep the screen open for another try.
                        if (commonData == null) {
                            ToastUtil.toast(getApplicationContext(), "保存用户信息失败");
                        } else {
                            if (commonData.getCode() == 1) {
                                PostBiz postBiz = new PostBiz();
                                // Sent only on a successful save.
                                postBiz.postMessage(-5);
                                ToastUtil.toast(getApplicationContext(), commonData.getMsg());
                                // Storing the nickname makes receiveData show the full form on
                                // later visits unless isFirstRegister is passed as true.
                                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "nickname", nickname);
                                // comfrom 0 means this screen was opened to edit an existing
                                // profile, so it just closes. Any other value continues to
                                // the risk page, which leads on to MainActivity.
                                if (comfrom != 0) {
                                    startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), UserData2Activity.class));
                                }
                                finish();
                            } else {
                                ToastUtil.toast(getApplicationContext(), "保存用户信息失败");
                            }
                        }
                    }
                });
    }

    /**
     * First step of the photo save: fetches an upload token and the domain used to build the image
     * URL. The domain goes to preferences because the upload callback runs later and reads it from
     * there. Only a code of 1 goes on to create the loading dialog and upload; any other result is
     * logged and the save does not continue.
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
                        LogUtil.e("获取七牛token", "code:" + (userCommonData == null ? "null" : String.valueOf(userCommonData.getCode())));
                        if (userCommonData.getCode() == 1) {
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "domain", userCommonData.getData().getDomain());
                            dialog = DialogUtil.createLoadingDialog(UserData1Activity.this, "正在保存资料...");
                            uploadImage(userCommonData.getData().getToken());
                        }
                    }
                });
    }

    private void uploadImage(final String token) {
        // A single-thread executor runs this one task; calling shutdown right after execute lets
        // the queued task finish and then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Converts 120 dp to pixels and passes that value as both dimensions when the
                // cropped file is turned into bytes.
                int val = DensityUtil.dip2px(UserData1Activity.this, 120);
                byte[] data = photoUtil.bitmapToByteArr(header_file.getAbsolutePath(), UserData1Activity.this, val, val);
                Log.e("七牛结果", "" + data.length);
                String token1 = String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance, "token", ""));
                // The object key is the stored user token, then the current time in milliseconds,
                // then ".png", so each upload gets a new key.
                String uploadKey = token1.concat(String.valueOf(new Date().getTime())).concat(".png");
                LifeApplication.mInstance.getUploadManager().put(data,
                        uploadKey,
                        token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject res) {
                                Log.e("七牛结果", "info" + info);
                                try {
                                    if (res == null) {
                                        throw new JSONException("no reply: " + info);
                                    }
                                    String domain = String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "domain", ""));
                                    // The public URL is the stored domain, then a separator, then
                                    // the key returned in the response, which on Android gives
                                    // domain + "/" + key.
                                    headImage_url = domain.concat(File.separator).concat(res.getString("key"));
                                    SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "head_image", headImage_url);
                                    if (header_file.exists()) {
                                        // Deleting the uploaded file makes a second submit skip
                                        // the upload and go straight to the save.
                                        header_file.delete();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                // This runs even when reading "key" fails or the upload failed and
                                // res is null. In that case the profile is still saved, with the
                                // previous head_image.
                                saveAndGetUserInfo();
                            }
                        }, new UploadOptions(null, null, false,
                                new UpProgressHandler() {
                                    public void progress(String key, double percent) {
                                        Log.e("七牛", "" + percent);
                                    }
                                }, null));
            }
        });
        executorService.shutdown();
    }

    private void showSelectionCityPOP(View v) {
        // The check avoids showing the same popup twice when the row is clicked while it is
        // already open.
        if (!mCityPop.isShowing()) {
            mCityPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }
    }

    private void selectionCityPOP(int layoutResId) {
        // Builds the city popup once: the wheels report each change through the callback, the
        // handler updates the two labels, and only OK copies names and codes into the form.
        cityPopView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);

        //创建PopupWindow对象
        mCityPop = new PopupWindow(cityPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The touch setup here and at the end of the method lets a tap outside the popup close it,
        // which also runs the dismiss listener.
        mCityPop.setBackgroundDrawable(getResources().getDrawable(R.drawable.fullscreen_share_bg));//需要设置一个背景才能点击外部隐藏
        mCityPop.setOutsideTouchable(true);
        mCityPop.setAnimationStyle(R.style.mypopwindow_anim_style);
        cityPicker = (CityPicker) cityPopView.findViewById(R.id.citypicker);
        sheng_Text = (TextView) cityPopView.findViewById(R.id.get_sheng);
        shi_Text = (TextView) cityPopView.findViewById(R.id.get_shi);
        Select_Ok = (TextView) cityPopView.findViewById(R.id.Select_City_Ok);
        Select_Cancel = (TextView) cityPopView.findViewById(R.id.Select_City_Cancel);

        // The province label starts with the picker's current text and the city label starts
        // blank.
        sheng_Text.setText("" + cityPicker.getCity_string());
        shi_Text.setText("");
        cityPicker.setCity(new CityPicker.testCity() {
            @Override
            public void cityAll(String sheng, String shi, int s_code, int c_code) {
                // A report that lacks either name is ignored, so the stored pair never mixes a new
                // value with null.
                if (null == sheng || null == shi) {
                    return;
                }
                mSheng = sheng;
                mShi = shi;
                // The codes follow the wheels here and are taken, with the names, only on OK.
                mShengCode = s_code;
                mShiCode = c_code;
                // The labels are updated through the handler with message 1 rather than set
                // directly.
                handler.sendEmptyMessage(1);
            }
        });
        //按钮按下事件
        Select_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获得地址
                if (null != mSheng && null != mShi) {
                    city_all = mSheng + "  " + mShi;
                    tv_data1_city.setText("" + city_all);
                    provice_code = mShengCode;
                    city_code = mShiCode;
                } else {
                    // Without any report from the wheels, a fixed default of Shanghai Luwan
                    // district is filled in with province code 31 and city code 20.
                    tv_data1_city.setText("上海  卢湾区");
                    provice_code = 31;
                    city_code = 20;
                }
                mCityPop.dismiss();//关闭popupwindow
            }
        });
        Select_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears city_all but leaves the city text view and the codes as they were,
                // so an earlier choice still gets saved.
                city_all = "";
                mCityPop.dismiss();
            }
        });
        //窗口关闭时恢复背景透明度
        mCityPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every way of closing the popup, whether OK, Cancel or a tap outside, ends here
                // and restores full window opacity.
                backgroundAlpha(1f);
            }
        });
        //刷新状态
        mCityPop.update();
        mCityPop.setTouchable(true);
        //使其聚集
        mCityPop.setFocusable(true);
    }

    /**
     * Handles only message 1, copying the stored province and city names into the popup labels;
     * other message values are ignored.
     */
    public static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    sheng_Text.setText("" + mSheng);
                    shi_Text.setText("" + mShi);
                    break;
            }
        }
    };

    /**
     * Changes the alpha of the whole activity window: 0.3 dims it behind the city popup and 1
     * restores it.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }
}
