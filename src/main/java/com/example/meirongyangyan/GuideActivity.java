/*
 * Shows the guide screen, fades its content in over two seconds, and sends the user on from there.
 * When the application already holds a token, the register, login and WEIXIN controls are hidden,
 * and the end of the fade opens MainActivity or UserData1Activity depending on whether a nickname
 * is saved. Otherwise the user can open RegisterActivity or LoginActivity for a result, or tap
 * WEIXIN. That tap runs a chain: Umeng OAuth authorization, then a fetch of the platform profile,
 * then a wechatLogin request to the server. A successful server login saves the session to shared
 * preferences and opens the next screen, and onActivityResult closes this screen when a child
 * screen reports success.
 */
package com.example.meirongyangyan;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.jakewharton.rxbinding.view.RxView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 描述：   引导界面
 */

public class GuideActivity extends BaseActivity {

    /**
     * Set once by checkState from whether the application's token is non-empty. It is read when
     * the fade ends to decide whether to leave this screen automatically.
     */
    private boolean isLogin;
    /**
     * The fade's end listener can run after the activity is destroyed. This flag stops that
     * listener from starting another screen or calling finish a second time.
     */
    private boolean isDestroyed;
    /**
     * This field and the next are hidden by checkState for logged-in users, so initView must
     * assign both before it calls checkState.
     */
    private ImageButton ib_guide_weixin;
    private LinearLayout ll_guide_weixin_title;
    /**
     * A fresh loading dialog is assigned on every WEIXIN tap. It is dismissed when the server
     * login delivers a result or when a step of the login fails or is cancelled.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the analytics library's encryption setting before the layout is built.
        MobclickAgent.enableEncrypt(true);
        setContentView(R.layout.activity_guide);
        initView();
        // The translucent status flag is added after setContentView, so the layout draws under the
        // status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    private void initView() {
        FrameLayout fl_guide_content = (FrameLayout) findViewById(R.id.fl_guide_content);
        TextView btn_guide_register = (TextView) findViewById(R.id.btn_guide_register);
        TextView btn_guide_login = (TextView) findViewById(R.id.btn_guide_login);
        ll_guide_weixin_title = (LinearLayout) findViewById(R.id.ll_guide_weixin_title);
        ib_guide_weixin = (ImageButton) findViewById(R.id.ib_guide_weixin);

        // This call must stay below the two findViewById assignments above, because checkState
        // reads those fields and would get null without them.
        checkState(fl_guide_content, btn_guide_register, btn_guide_login);

        ib_guide_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new dialog and replaces the reference. Every failure or
                // cancel callback below dismisses whichever dialog is current.
                dialog = DialogUtil.createLoadingDialog(GuideActivity.this, "正在登录...");
                // Step one is OAuth authorization. Part of its result comes back through
                // onActivityResult, which forwards it to UMShareAPI.
                LifeApplication.mInstance.getmShareAPI().doOauthVerify(GuideActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> data) {
                        LogUtil.e("微信", "授权成功");
                        // The profile is fetched only after authorization succeeds, and the
                        // loading dialog stays up through both steps.
                        gotoWeixinLogin();
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        dialog.dismiss();
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "授权失败");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        dialog.dismiss();
                    }

                    private void gotoWeixinLogin() {
                        // get weixin info
                        LifeApplication.mInstance.getmShareAPI().getPlatformInfo(GuideActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                            @Override
                            public void onStart(SHARE_MEDIA share_media) {

                            }

                            @Override
                            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> info) {
                                LogUtil.e("微信", "登录成功");
                                // A key that is missing from the profile map gives null, and that
                                // null is passed on to the server unchanged.
                                String head_image = info.get("iconurl");//头像
                                int gender;
                                // The constant comes first in equals, so a null gender does not
                                // throw. For example, "男" gives 1, and any other value, including
                                // null, gives 2.
                                if ("男".equals(info.get("gender"))) {
                                    gender = 1;
                                } else {
                                    gender = 2;
                                }
                                String openid = info.get("openid");
                                String unionid = info.get("unionid");
                                String nickname = info.get("name");
                                // The platform code is always 1 on this WEIXIN path.
                                int platform = 1;
                                LogUtil.e("head_image;gender;openid;unionid;nickname", head_image + ";" + gender + ";" + openid + ";" + unionid + ";" + nickname);
                                gotoNativeLogin(nickname, head_image, gender, openid, unionid, platform);
                            }

                            @Override
                            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                                dialog.dismiss();
                                ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "登录错误");
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA share_media, int i) {
                                dialog.dismiss();
                            }
                        });

                    }
                });
            }

            // Sends the platform profile to the server's wechatLogin call. The request runs on the
            // io scheduler, and the callbacks are delivered on the main thread so they can touch
            // views and start activities. nickname and head_image are final because onNext uses
            // them as fallbacks.
            private void gotoNativeLogin(final String nickname, final String head_image, int gender, String openid, String unionid, int platform) {
                RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
                rx.Observable<CommonData<User>> observable = myservice.wechatLogin(nickname, head_image, gender, openid, unionid, platform);
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<CommonData<User>>() {
                            @Override
                            public void onCompleted() {
                                LogUtil.e("本地微信登录", "完毕");
                            }

                            @Override
                            public void onError(Throwable e) {
                                LogUtil.e("本地微信登录", "错误" + e.getMessage());
                                // The dialog is dismissed before the toast, so a network or parse
                                // failure does not leave the loading spinner on screen.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                ToastUtil.toast(GuideActivity.this, "登录失败");
                            }

                            @Override
                            public void onNext(CommonData<User> userCommonData) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                LogUtil.e("本地微信登录", userCommonData);
                                if (userCommonData != null) {
                                    // Code 1 means success. Any other code only shows the server's
                                    // message, and the user stays on this screen.
                                    if (userCommonData.getCode() != 1) {
                                        ToastUtil.toast(GuideActivity.this, userCommonData.getMsg());
                                    } else {
                                        User userData = userCommonData.getData();
                                        ToastUtil.toast(GuideActivity.this, userCommonData.getMsg());
                                        SharePrefrenceUtil.
                                                setParam(getApplicationContext(), "token", userData.getToken());
                                        SharePrefrenceUtil.
                                                setParam(LifeApplication.mInstance.getApplicationContext(), "userid", userData.getUserid());
                                        MobclickAgent.onProfileSignIn(String.valueOf(userData.getUserid()));
                                        // When the server returns no nickname or avatar, the
                                        // WEIXIN values are stored instead. For example, if
                                        // getNickname() is null and WEIXIN gave "Amy", then "Amy"
                                        // is saved.
                                        SharePrefrenceUtil.
                                                setParam(LifeApplication.mInstance.getApplicationContext(), "nickname", userData.getNickname() == null ? nickname : userData.getNickname());
                                        SharePrefrenceUtil.
                                                setParam(LifeApplication.mInstance.getApplicationContext(), "head_image", userData.getHead_image() == null ? head_image : userData.getHead_image());
                                        // If is_reg is 1, the account is new: result 1 is set and
                                        // UserData1Activity opens with isFirstRegister true.
                                        // Otherwise result 2 is set and MainActivity opens. Both
                                        // branches finish this screen.
                                        if (userCommonData.getData().getIs_reg() == 1) {
                                            setResult(1);
                                            startActivity(new Intent(GuideActivity.this, UserData1Activity.class).putExtra("isFirstRegister", true));
                                            finish();
                                        } else {
                                            setResult(2);
                                            startActivity(new Intent(GuideActivity.this, MainActivity.class));
                                            finish();
                                        }
                                    }
                                } else {
                                    ToastUtil.toast(GuideActivity.this, "登录失败");
                                }
                            }
                        });
            }
        });
    }

    /**
     * Logs only whether a token exists, not its value, then sets isLogin.
     */
    private void checkState(FrameLayout fl_guide_content, TextView btn_guide_register, TextView btn_guide_login) {
        //        判断是否登录
        LogUtil.e("token", TextUtils.isEmpty(LifeApplication.mInstance.getToken()) ? "empty" : "set");
        if (!TextUtils.isEmpty(LifeApplication.mInstance.getToken())) {
            // 已经登录
            isLogin = true;
        } else {
            isLogin = false;
        }
        // INVISIBLE keeps the controls' space in the layout, and invisible views receive no taps.
        if (isLogin) {
            btn_guide_register.setVisibility(View.INVISIBLE);
            btn_guide_login.setVisibility(View.INVISIBLE);
            ll_guide_weixin_title.setVisibility(View.INVISIBLE);
            ib_guide_weixin.setVisibility(View.INVISIBLE);
        }
        // Listeners are attached even for logged-in users, but the hidden buttons cannot be
        // clicked.
        setLisitnerer(btn_guide_register, btn_guide_login);
        startAnimation(fl_guide_content);
    }

    /**
     * throttleFirst lets the first click through and drops any more clicks within 300 ms, so a
     * double tap opens only one screen. Request codes 1 (register) and 2 (login) match the cases
     * in onActivityResult.
     */
    private void setLisitnerer(TextView btn_guide_register, TextView btn_guide_login) {
        //        注册按钮
        RxView.clicks(btn_guide_register)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        startActivityForResult(new Intent(GuideActivity.this, RegisterActivity.class), 1);
                    }
                });
        RxView.clicks(btn_guide_login)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        startActivityForResult(new Intent(GuideActivity.this, LoginActivity.class), 2);
                    }
                });
    }

    private void startAnimation(FrameLayout fl_guide_content) {
        //        开始动画
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(fl_guide_content, "alpha", 0, 1).setDuration(2000);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Navigation happens only for logged-in users whose activity is still alive.
                // Logged-out users stay here with the buttons visible.
                if (isLogin && !isDestroyed) {
                    // The stored value has a default of "". An empty nickname opens
                    // UserData1Activity with isFirstRegister false, and any other value opens
                    // MainActivity.
                    String nickname = String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),
                            "nickname", ""));
                    if (!TextUtils.isEmpty(nickname)) {
                        startActivity(new Intent(GuideActivity.this, MainActivity.class));
                    } else {
                        startActivity(new Intent(GuideActivity.this, UserData1Activity.class).putExtra("isFirstRegister", false));
                    }
                    finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        alphaAnimator.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first for every request code, so UMShareAPI can finish the OAuth flow that
        // doOauthVerify started.
        UMShareAPI.get(GuideActivity.this).onActivityResult(requestCode, resultCode, data);
        // A child's success closes this screen. For example, LoginActivity sets result 2 for
        // request 2, so this screen finishes. Any other combination leaves this screen open.
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    finish();
                }
                break;
            case 2:
                if (resultCode == 2) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // isDestroyed is set after the super call, and the pending fade listener checks it.
        super.onDestroy();
        isDestroyed = true;
    }
}
