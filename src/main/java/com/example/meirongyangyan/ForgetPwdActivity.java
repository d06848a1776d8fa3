/*
 * Resets a forgotten password by phone number. The code button first fetches an app token for the
 * number and, if that succeeds, chains a request for an SMS code signed with an MD5 of the token
 * plus a fixed suffix. After non-empty checks, the submit button sends phone, new password and
 * code to updatePwd; success stores the returned token and user id, sets result 1, opens
 * MainActivity and finishes. The code button takes one tap per 30 seconds through codeClick while
 * intervalTimerSubscribtion counts 30 down to 0 on its label; an empty phone, no network or a
 * refused reply rebuilds codeClick so the user can tap again at once.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

/**
 * 找回密码
 */

public class ForgetPwdActivity extends BaseActivity {


    private EditText et_reg_phone, et_reg_code, et_reg_pwd;
    private Button btn_reg_get_code, btn_reg_submit;
    /**
     * intervalTimerSubscribtion is null or unsubscribed whenever no countdown runs; codeClick is
     * replaced rather than reused whenever the throttle window has to be reset.
     */
    private Subscription intervalTimerSubscribtion, codeClick;
    /**
     * Seconds shown on the code button; the countdown reads and decrements it on the main thread
     * and puts it back to 30 when it ends.
     */
    private int count = 30;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initView();
        setLisitener();
        setSubMitLisitener();
    }

    private void setSubMitLisitener() {
        // throttleFirst passes the first tap and drops further taps for 300 ms, so a double tap
        // sends one reset request.
        RxView.clicks(btn_reg_submit).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                updateMyPwd();
            }

        });
    }

    private void updateMyPwd() {
        // checkIsEmpty has already shown a toast for the first empty field, so this just stops.
        if (checkIsEmpty()) {
            return;
        }
        updatePwd();

    }

    private void updatePwd() {
        RxGankService service = ServiceFactory.getInstance().createService(RxGankService.class);
        // Arguments go as phone, new password, then code, each trimmed so surrounding spaces never
        // reach the server.
        service.updatePwd(et_reg_phone.getText().toString().trim(), et_reg_pwd.getText().toString().trim(), et_reg_code.getText().toString().trim())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<User>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtil.toast(ForgetPwdActivity.this, "联网失败,请检查你的网络");
                    }

                    @Override
                    public void onNext(CommonData<User> userCommonData) {
                        LogUtil.e("修改密码", userCommonData);

                        // A reply with data and code 1 is success; data with another code clears
                        // the stored token and shows a fixed message, and a reply without data
                        // clears the token and shows the server's msg when there is a reply.
                        if (userCommonData != null && userCommonData.getData() != null) {
                            if ((userCommonData.getCode() == 1)) {
                                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", userCommonData.getData().getToken());
                                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "userid", userCommonData.getData().getUserid());
                                ToastUtil.toast(ForgetPwdActivity.this, userCommonData.getMsg());
                                // The result is set before finish so an activity that started this
                                // screen for a result receives 1.
                                ForgetPwdActivity.this.setResult(1);
                                startActivity(new Intent(ForgetPwdActivity.this,MainActivity.class));
                                finish();
                            } else {
                                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", "");
                                ToastUtil.toast(ForgetPwdActivity.this, "密码重置失败,请重试");
                            }

                        } else {
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", "");
                            if (userCommonData != null) {
                                ToastUtil.toast(ForgetPwdActivity.this, userCommonData.getMsg());
                            }


                        }
                    }
                });
    }

    /**
     * 检查输入项，有空项时提示并返回true
     */
    private boolean checkIsEmpty() {
        // Fields are checked as phone, code, then password, and only the first empty one is
        // reported; text of only spaces counts as empty because of trim.
        if (TextUtils.isEmpty(et_reg_phone.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "手机号不能为空");
            return true;

        } else if (TextUtils.isEmpty(et_reg_code.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "验证码不能为空");
            return true;

        } else if (TextUtils.isEmpty(et_reg_pwd.getText().toString().trim())) {
            ToastUtil.toast(getApplicationContext(), "密码不能为空");
            return true;

        }
        return false;
    }

    private void setLisitener() {
        // throttleFirst lets the first tap through and ignores taps for the next 30 seconds,
        // matching the countdown; unsubscribing and calling setLisitener again is how this code
        // ends that window early.
        codeClick = RxView.clicks(btn_reg_get_code).throttleFirst(30, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                getValicode();
            }
        });
    }

    /**
     * 获取验证码
     */
    private void getValicode() {

        final String phoneNumber = et_reg_phone.getText().toString().trim();
        if (!TextUtils.isEmpty(phoneNumber)) {
            // When isOnNet is false no request is sent; otherwise the label reads "正在发送..." until
            // onNext or onError replaces it.
            if (LifeApplication.isOnNet) {
                btn_reg_get_code.setText("正在发送...");
                getDataFromNet(phoneNumber);
            } else {
                // Rebuilding the click subscription starts a fresh throttle, so a tap that sent
                // nothing does not lock the button for 30 seconds.
                if (codeClick != null && !codeClick.isUnsubscribed()) {
                    codeClick.unsubscribe();
                    codeClick = null;
                    setLisitener();
                }
                ToastUtil.toast(getApplicationContext(), "当前网络已断开");
            }

        } else {
            if (codeClick != null && !codeClick.isUnsubscribed()) {
                codeClick.unsubscribe();
                codeClick = null;
                setLisitener();
            }
            ToastUtil.toast(getApplicationContext(), "请正确填写手机号");

        }
    }

    private void getDataFromNet(final String phoneNumber) {

        // getAppToken runs first and flatMap starts the code request only from its reply, so the
        // two calls run one after the other on the IO scheduler, with the outcome delivered on the
        // main thread.
        LifeApplication.mInstance.getNetService().getAppToken(phoneNumber)
                .flatMap(new Func1<CommonData<User>, Observable<CommonData<String>>>() {
                    @Override
                    public Observable<CommonData<String>> call(CommonData<User> userCommonData) {
                        if (userCommonData.getCode() == 1) {
                            // The signature is the token with a fixed suffix appended, hashed by
                            // MD5Util.Md5_32 and lowercased.
                            return LifeApplication.mInstance.getNetService().getValicode(phoneNumber, MD5Util.Md5_32(userCommonData.getData().getToken().concat("YOUR_SALT_HERE")).toLowerCase(), 0);

                        } else {
                            // A refused token reply goes on to onNext, which shows its msg and
                            // frees the button.
                            return Observable.just((CommonData<String>) (CommonData) userCommonData);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request restores the label but leaves the 30 second throttle
                        // running, so the next tap is accepted only once that window ends.
                        LogUtil.e("发送失败", e.getMessage());
                        btn_reg_get_code.setText("获取验证码");
                        ToastUtil.toast(getApplicationContext(), "发送失败");
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("获取验证码", stringCommonData);
                        // Code 1 means the SMS was sent and the countdown begins; any other code
                        // shows the server msg with a hint that the number may not be registered
                        // and resets both the throttle and the label.
                        if (stringCommonData.getCode() == 1) {
                            ToastUtil.toast(getApplicationContext(), "验证码发送成功，等待接收");
                            startCountDesc();

                        } else {
                            ToastUtil.toast(getApplicationContext(), stringCommonData.getMsg().concat(",可能手机号未注册"));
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

    /**
     * Synchronized on the activity, the same lock the timer's stop branch takes, so restarting and
     * stopping the countdown do not overlap.
     */
    private synchronized void startCountDesc() {
        // Ticks once a second and shows 30 down to 0. On the next tick count is -1, so the timer
        // stops, restores the label and resets count to 30. The first tick shows 30 at 1 s, 0
        // appears at 31 s, and the label returns at 32 s, just after the 30 second click throttle
        // ends. A countdown still running from an earlier code is stopped and starts again at 30.
        if (intervalTimerSubscribtion != null && !intervalTimerSubscribtion.isUnsubscribed()) {
            intervalTimerSubscribtion.unsubscribe();
        }
        count = 30;
        intervalTimerSubscribtion = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        if (count <= 30 && count >= 0) {
                            btn_reg_get_code.setText(String.valueOf(count));
                            count--;
                        } else {
                            synchronized (ForgetPwdActivity.this) {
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
        setTollBar(R.id.toolbar_pwd_fgt, true);
        et_reg_phone = (EditText) findViewById(R.id.et_pwd_fgt_phone);
        et_reg_code = (EditText) findViewById(R.id.et_pwd_fgt_code);
        btn_reg_get_code = (Button) findViewById(R.id.btn_pwd_fgt_get_code);
        et_reg_pwd = (EditText) findViewById(R.id.et_pwd_fgt_pwd);
        btn_reg_submit = (Button) findViewById(R.id.btn_pwd_fgt_submit);
        final TextView tv_forget_support = (TextView) findViewById(R.id.tv_forget_support);


        // The text is placed after 100 ms because getWidth and getHeight are 0 before the view has
        // been laid out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // With a 1080 by 1920 screen and a text 200 wide and 50 high, x = 540 - 100 = 440
                // centers it; if dip2px gives 135 px, y = 1920 - 135 - 50 = 1735 puts its bottom
                // 45 dp above the screen's bottom edge.
                int x = ScreenUtil.getScreenWidth(ForgetPwdActivity.this) / 2 - tv_forget_support.getWidth() / 2;
                int y = ScreenUtil.getScreenHeight(ForgetPwdActivity.this) - DensityUtil.dip2px(LifeApplication.mInstance, 45) - tv_forget_support.getHeight();
                params.setMargins(x, y, 0, 0);
                tv_forget_support.setLayoutParams(params);
            }
        }, 100);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the countdown and the click stream here keeps either from calling back into the
        // views of a destroyed activity.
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
