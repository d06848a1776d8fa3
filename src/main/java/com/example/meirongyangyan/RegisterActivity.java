/*
 * Registers a new account from a phone number, an SMS verification code and a password, and runs a
 * 30-second countdown on the get-code button. onCreate finds the views and wires two throttled
 * click streams. The get-code click fetches an app token for the phone, signs it with MD5 and
 * requests the code, and on success starts a per-second countdown. The submit click checks that
 * all three fields are filled and then posts them. A successful registration stores the returned
 * token and user id in shared preferences and opens UserData1Activity. The codeClick and
 * intervalTimerSubscribtion subscriptions are kept in fields so they can be reset on failure and
 * released in onDestroy.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.MD5Util;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RegisterActivity extends BaseActivity {

    private Button btn_reg_get_code;
    private Button btn_reg_submit;
    private EditText et_reg_phone;
    private EditText et_reg_code;
    private EditText et_reg_pwd;
    /**
     * Seconds left on the get-code countdown. startCountDesc resets it to 30, and each tick shows
     * the value and then decrements it.
     */
    private int count = 30;
    /**
     * Running countdown timer, kept so that a new countdown or onDestroy can stop it.
     */
    private Subscription intervalTimerSubscribtion;
    /**
     * Subscription to get-code clicks. Because throttleFirst drops clicks for 30 s, failure paths
     * unsubscribe it and call setLisitener again, which opens a fresh throttle window so the
     * button responds at once.
     */
    private Subscription codeClick;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initView must run first, because both listener setups read the button fields it assigns.
        initView();
        setLisitener();
        setSubMitLisitener();
    }

    private void setSubMitLisitener() {
        // throttleFirst passes the first click and drops any others in the next 300 ms, so a quick
        // double tap sends one registration.
        RxView.clicks(btn_reg_submit).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                register();
            }
        });
    }

    private void register() {
        // When any field is blank, checkIsEmpty returns true and has already shown a toast, so the
        // request goes out only when all three are filled.
        if (!checkIsEmpty()) {
            goRegister();
        }
    }

    private void goRegister() {
        RxGankService myService = ServiceFactory.getInstance().createService(RxGankService.class);
        // Arguments go in the order phone, password, code, then the constant 1. The request runs
        // on the io scheduler and the callbacks run on the main thread, where toasts and activity
        // changes happen.
        myService.registerLifeAdd(et_reg_phone.getText().toString().trim(),
                et_reg_pwd.getText().toString().trim(),
                et_reg_code.getText().toString().trim(), 1)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CommonData<User>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Any error from the request only shows a toast. The form keeps its contents, so
                // the user can submit again.
                ToastUtil.toast(RegisterActivity.this, "联网失败,请检查你的网络");
            }

            @Override
            public void onNext(CommonData<User> userCommonData) {
                LogUtil.e("注册",userCommonData);
                // A null reply, or a reply without data, counts as failure. The stored token is
                // set to an empty string, and the server's msg is shown, or a generic message when
                // the reply itself is null.
                if (userCommonData== null||userCommonData.getData() == null) {
                    SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", "");
                    ToastUtil.toast(RegisterActivity.this, userCommonData == null ? "注册失败,请重试" : userCommonData.getMsg());
                } else{
                    // Only code 1 with data present counts as success. The token and user id are
                    // saved before the next screen opens.
                    if(userCommonData.getCode()==1) {
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", userCommonData.getData().getToken());
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "userid", userCommonData.getData().getUserid());
                        ToastUtil.toast(RegisterActivity.this, userCommonData.getMsg());
                        // Result code 1 reaches a caller that started this screen for a result.
                        // finish then takes the form off the back stack, so Back from the next
                        // screen does not return here.
                        setResult(1);
                        startActivity(new Intent(RegisterActivity.this, UserData1Activity.class));
                        finish();
                    }else {
                        // Data is present but the code is not 1: the token is still cleared and a
                        // generic failure toast is shown.
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", "");
                        ToastUtil.toast(RegisterActivity.this, "注册失败,请重试");
                    }
                }

            }
        });
    }

    // Returns true if a required field is empty
    private boolean checkIsEmpty() {
        // Fields are checked in the order phone, code, password, and only the first blank one is
        // reported. Because of trim, a field holding only spaces counts as empty.
        if (TextUtils.isEmpty(et_reg_phone.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "手机号不能为空");
            return true;
        }
        if (TextUtils.isEmpty(et_reg_code.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "验证码不能为空");
            return true;
        }
        if (TextUtils.isEmpty(et_reg_pwd.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "密码不能为空");
            return true;
        }
        return false;
    }

    private void setLisitener() {
        // The 30-second throttle matches the countdown length, so a second request cannot go out
        // while a code is on its way. The subscription is stored so failure paths can reset this
        // window.
        codeClick = RxView.clicks(btn_reg_get_code).throttleFirst(30, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                getValicode();
            }
        });
    }

    private void getValicode() {
        final String phoneNumber = et_reg_phone.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            // Resubscribing drops the throttle started by this click, so the user can press again
            // right after fixing the phone number.
            if (codeClick != null && !codeClick.isUnsubscribed()) {
                codeClick.unsubscribe();
                codeClick = null;
                setLisitener();

            }
            ToastUtil.toast(getApplicationContext(), "请正确填写手机号");
            return;
        }

        // The request is sent only when LifeApplication.isOnNet is true. When it is false, the
        // throttle is reset the same way and nothing is sent.
        if (!LifeApplication.isOnNet) {
            if (codeClick != null && !codeClick.isUnsubscribed()) {
                codeClick.unsubscribe();
                codeClick = null;
                setLisitener();

            }
            ToastUtil.toast(getApplicationContext(), "当前网络已断开");
            return;
        }

        // This progress label stays until onNext or onError replaces it.
        btn_reg_get_code.setText("正在发送...");


        getDataFromNet(phoneNumber);
    }

    private void getDataFromNet(final String phoneNumber) {
        // Chains two requests. getAppToken runs for the phone, and only when it returns code 1
        // does getValicode run with a sign built from the token. flatMap hands one final reply to
        // the subscriber.
        LifeApplication.mInstance.getNetService().getAppToken(phoneNumber).flatMap(new Func1<CommonData<User>, Observable<CommonData<String>>>() {
            @Override
            public Observable<CommonData<String>> call(CommonData<User> userCommonData) {
                Observable<CommonData<String>> imgObervable = null;
                if (userCommonData.getCode() == 1) {
                    // sign = md5(token + salt).toLowerCase()
                    String sign = MD5Util.Md5_32(userCommonData.getData().getToken().concat("YOUR_SIGN_SALT")).toLowerCase();
                    imgObervable = LifeApplication.mInstance.getNetService().getValicode(phoneNumber, sign, 1);
                } else {
                    // A refused token reply goes on to onNext, which shows its msg and frees the
                    // button.
                    imgObervable = Observable.just((CommonData<String>) (CommonData) userCommonData);
                }
                return imgObervable;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error in either request lands here. The label is restored, but
                        // codeClick keeps its throttle, so further clicks are dropped until 30
                        // seconds after the click that started the request.
                        LogUtil.e("发送失败", e.getMessage());
                        btn_reg_get_code.setText("获取验证码");
                        ToastUtil.toast(getApplicationContext(), "发送失败");

                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        // Code 1 means the code was sent, and the countdown then takes over the
                        // button label from the sending text.
                        if (stringCommonData.getCode() == 1) {
                            ToastUtil.toast(getApplicationContext(), "验证码发送成功，等待接收");
                            startCountDesc();
                        } else {
                            ToastUtil.toast(getApplicationContext(), stringCommonData.getMsg());
                            // On refusal, the throttle is reset and the label restored, so the
                            // user can retry at once.
                            if (codeClick != null && !codeClick.isUnsubscribed()) {
                                codeClick.unsubscribe();
                                codeClick = null;
                                setLisitener();
                            }
                            btn_reg_get_code.setText("获取验证码");
                        }


                    }
                });

    }

    private synchronized void startCountDesc() {
        // interval emits on a background scheduler. observeOn moves each tick to the main thread
        // before the button text changes. A countdown still running from an earlier code is stopped
        // and starts again at 30.
        if (intervalTimerSubscribtion != null && !intervalTimerSubscribtion.isUnsubscribed()) {
            intervalTimerSubscribtion.unsubscribe();
        }
        count = 30;
        intervalTimerSubscribtion = Observable.interval(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {

                // With count reset to 30, this branch shows 30, 29, … 0 on the first 31 ticks. On
                // the 32nd tick count is -1, so the else branch stops the timer and restores the
                // label.
                if (count <= 30 && count >= 0) {
                    btn_reg_get_code.setText(String.valueOf(count));
                    count--;

                } else {
                    // This locks the same monitor as the synchronized startCountDesc, so stopping
                    // the timer and clearing the field cannot interleave with a new countdown
                    // being set up.
                    synchronized (RegisterActivity.this) {
                        if (intervalTimerSubscribtion != null && !intervalTimerSubscribtion.isUnsubscribed()) {
                            intervalTimerSubscribtion.unsubscribe();
                            intervalTimerSubscribtion = null;
                        }
                        btn_reg_get_code.setText("获取验证码");
                        count = 30;
                    }
                }

            }

        });


    }

    private void initView() {
        setTollBar(R.id.toolbar_register, true);
        et_reg_phone = (EditText) findViewById(R.id.et_reg_phone);
        et_reg_code = (EditText) findViewById(R.id.et_reg_code);
        btn_reg_get_code = (Button) findViewById(R.id.btn_reg_get_code);
        et_reg_pwd = (EditText) findViewById(R.id.et_reg_pwd);
        btn_reg_submit = (Button) findViewById(R.id.btn_reg_submit);
        final TextView tv_register_support = (TextView) findViewById(R.id.tv_register_support);

        // The Handler is created on the main thread, so the Runnable runs there about 100 ms
        // later. The delay gives layout time to run, since before layout getWidth and getHeight
        // return 0.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Centers the support text horizontally. For example, a 1080 px screen and a 200
                // px wide view give left = 540 - 100 = 440.
                int left = ScreenUtil.getScreenWidth(RegisterActivity.this) / 2 - tv_register_support.getWidth() / 2;
                // Places the view's bottom edge 45 dp above the screen bottom. For example, at 3x
                // density a 1920 px screen and a 60 px tall view give top = 1920 - 135 - 60 =
                // 1725.
                int top = ScreenUtil.getScreenHeight(RegisterActivity.this) - DensityUtil.dip2px(LifeApplication.mInstance, 45f) - tv_register_support.getHeight();
                ll.setMargins(left, top, 0, 0);
                tv_register_support.setLayoutParams(ll);
            }
        }, 100);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both stored subscriptions are released, so neither the countdown nor the click stream
        // keeps touching this activity's views after it is destroyed.
        if (intervalTimerSubscribtion != null && !intervalTimerSubscribtion.isUnsubscribed()) {
            intervalTimerSubscribtion.unsubscribe();
            intervalTimerSubscribtion = null;
        }
        if (codeClick != null && !codeClick.isUnsubscribed()) {
            codeClick.unsubscribe();
            codeClick = null;
        }
    }
}
