/*
 * Phone-and-password login screen. A throttled submit click runs checkIsEmpty, and only if both
 * fields have text does login send the trimmed phone and password to the server. On success it
 * saves token, userid, nickname and head_image, signs in the analytics profile, sets result 2 (the
 * code GuideActivity finishes on) and opens MainActivity. The forgot-password link opens
 * ForgetPwdActivity for a result; if that returns 1, this screen also finishes with result 2.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.jakewharton.rxbinding.view.RxView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 描述：    登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {


    private TextView et_login_phone;
    private TextView et_login_pwd;
    private Button btn_login_submit;
    private TextView tv_login_pwd_fgt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
        setLisitener();
    }

    /**
     * Submit clicks are throttled to the first one in each 300 ms window, so a double tap cannot
     * send two login requests.
     */
    private void setLisitener() {
//        登录按钮
        RxView.clicks(btn_login_submit)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if (!checkIsEmpty()) {
                            login();
                        }
                    }
                });
        tv_login_pwd_fgt.setOnClickListener(this);
    }

    // 返回 true 表示手机号或密码为空
    private boolean checkIsEmpty() {
        // The fields are checked after trimming, so a field holding only spaces counts as empty.
        // The phone is checked first, so at most one toast appears.
        if (TextUtils.isEmpty(et_login_phone.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "手机号不能为空");
            return true;
        } else if (TextUtils.isEmpty(et_login_pwd.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "密码不能为空");
            return true;
        }
        return false;
    }

    private void initView() {
        setTollBar(R.id.toolbar, true);
        et_login_phone = (TextView) findViewById(R.id.et_login_phone);
        et_login_pwd = (TextView) findViewById(R.id.et_login_pwd);
        btn_login_submit = (Button) findViewById(R.id.btn_login_submit);
        tv_login_pwd_fgt = (TextView) findViewById(R.id.tv_login_pwd_fgt);

        final TextView tv_login_support = (TextView) findViewById(R.id.tv_login_support);
        // Waits 100 ms so the support text has been measured; before layout, getWidth and
        // getHeight return 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Centres the support text horizontally. For example, a 1080 px screen and a 200
                // px view give left = 540 − 100 = 440.
                int left = ScreenUtil.getScreenWidth(LoginActivity.this) / 2 - tv_login_support.getWidth() / 2;


                // Places the view's bottom 45 dp above the screen's bottom. For example, with a
                // 1920 px screen, density 3 (135 px) and a 60 px view, top = 1920 − 135 − 60 =
                // 1725.
                int top = ScreenUtil.getScreenHeight(LoginActivity.this) - DensityUtil.dip2px(LifeApplication.mInstance, 45) - tv_login_support.getHeight();
                layoutParams.setMargins(left, top, 0, 0);
                tv_login_support.setLayoutParams(layoutParams);
            }
        }, 100);

    }


    private void login() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // Sends the same trimmed values that checkIsEmpty validated.
        Observable<CommonData<User>> observable = myservice.loginLifeAdd(et_login_phone.getText().toString().trim(), et_login_pwd.getText().toString().trim());
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<User>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("登陆", "结束");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("登陆", "错误" + e.getMessage());
                        // A network failure only shows a toast; no result is set and the screen
                        // stays open.
                        ToastUtil.toast(LoginActivity.this, "联网失败,请检查你的网络");
                    }

                    @Override
                    public void onNext(CommonData<User> commonDatauser) {
                        if (commonDatauser != null) {
                            // Any code other than 1 shows the server's message and leaves the
                            // fields as they are for another try.
                            if (commonDatauser.getCode() != 1) {
                                ToastUtil.toast(LoginActivity.this, commonDatauser.getMsg());
                            } else {
                                User userData = commonDatauser.getData();
                                ToastUtil.toast(LoginActivity.this, "登录成功");
                                SharePrefrenceUtil.
                                        setParam(getApplicationContext(), "token", userData.getToken());
                                SharePrefrenceUtil.
                                        setParam(LifeApplication.mInstance.getApplicationContext(), "userid", userData.getUserid());
                                MobclickAgent.onProfileSignIn(String.valueOf(userData.getUserid()));
                                // Unlike the WEIXIN path in GuideActivity, nickname and head_image
                                // are stored exactly as the server returns them, with no fallback.
                                SharePrefrenceUtil.
                                        setParam(LifeApplication.mInstance.getApplicationContext(), "nickname", userData.getNickname());

                                SharePrefrenceUtil.
                                        setParam(LifeApplication.mInstance.getApplicationContext(), "head_image", userData.getHead_image());

                                // Result 2 answers GuideActivity's request code 2, which makes the
                                // guide screen finish as well.
                                setResult(2);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }
                        } else {
                            ToastUtil.toast(LoginActivity.this, "登录失败");
                        }
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_pwd_fgt:
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(new Intent(this, ForgetPwdActivity.class), 1);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ForgetPwdActivity returning 1 is handled like a login: this screen passes result 2 up to
        // its caller and finishes.
        if (requestCode == 1) {
            if (resultCode == 1) {
                setResult(2);
                finish();
            }
        }
    }
}
