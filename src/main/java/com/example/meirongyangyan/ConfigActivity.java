/*
 * Settings screen with four actions: log out, open the about screen, open the feedback screen, and
 * clear the download cache. Clearing first asks for confirmation through AlertDialogUtil, which
 * reports back through mHandler. On confirm, files in the app's folder under the public Downloads
 * directory are deleted on a worker thread; then the stored "isloadedvedioid" is emptied and
 * PostBiz posts -2. Logging out calls the server and, on code 1, clears the stored login values,
 * sets result 1 and closes the screen.
 */
package com.example.meirongyangyan;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.AlertDialogUtil;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ConfigActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Loading dialog for logout, created in onClick just before loginOut and dismissed by its
     * callbacks.
     */
    private Dialog dialog;
    /**
     * Loading dialog for cache clearing, created in mHandler and dismissed by whichever clearing
     * path runs.
     */
    private Dialog clearDialog;


    /**
     * Handles the confirmation from AlertDialogUtil; only AlertDialogUtil.CONFIRM (confirm clear) does
     * anything, and other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 确认清除缓存
                case AlertDialogUtil.CONFIRM:
                    clearDialog = DialogUtil.createLoadingDialog(ConfigActivity.this, "正在清除缓存");
                    // 判断是否存在缓存
                    String cachPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "Life++";
                    File cachFile = new File(cachPath);
                    // listFiles returns null when the folder is missing or cannot be listed, so
                    // the null check below covers that case.
                    File[] cachFileList = cachFile.listFiles();
                    // With nothing to delete, the same reset of "isloadedvedioid" and the -2 post
                    // happen at once, without the success toast.
                    if (cachFile.exists() && cachFileList != null && cachFileList.length > 0) {
                        delCach(cachFileList);
                    } else {
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "isloadedvedioid", "");
                        new PostBiz().postMessage(-2);
                        clearDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        init();
    }

    private void init() {
        TextView tv_config_quit = (TextView) findViewById(R.id.tv_config_quit);tv_config_quit.setOnClickListener(this);
        TextView tv_config_us = (TextView) findViewById(R.id.tv_config_us);tv_config_us.setOnClickListener(this);
        TextView tv_config_response = (TextView) findViewById(R.id.tv_config_response);tv_config_response.setOnClickListener(this);
        TextView tv_config_clear = (TextView) findViewById(R.id.tv_config_clear);tv_config_clear.setOnClickListener(this);
    }

    /**
     * 删除缓存中的数据
     *
     * @param cachFileList 缓存文件列表
     */
    private void delCach(final File[] cachFileList) {
        // Deleting runs on a single background thread; calling shutdown right after execute lets
        // the queued task finish and then stops the thread.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the entries listed before the task started are deleted, one call each, and
                // the loop continues even when a delete returns false.
                for (int i = 0; i < cachFileList.length; i++) {
                    cachFileList[i].delete();
                }

                // The dialog, the toast and the follow-up run on the main thread after all the
                // deletes; the toast is shown whatever each delete returned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearDialog.dismiss();
                        ToastUtil.toast(ConfigActivity.this, "清除成功");
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "isloadedvedioid", "");
                        new PostBiz().postMessage(-2);
                    }
                });
            }
        });
        executor.shutdown();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_config_quit:
                // The dialog field is set before loginOut so that its callbacks can dismiss it.
                dialog = DialogUtil.createLoadingDialog(ConfigActivity.this, "正在退出...");
                loginOut();
                break;
            case R.id.tv_config_us:
                startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), AboutActivity.class));
                break;
            case R.id.tv_config_response:
                startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), SugestionsActivity.class));
                break;
            case R.id.tv_config_clear:
                // Nothing is deleted here; clearing starts only when the confirm message reaches
                // mHandler.
                AlertDialogUtil.showDialog(ConfigActivity.this, "消息", "确定要清除缓存吗?", mHandler);
                break;

        }
    }

    /**
     *  退出登录
     */
    private void loginOut() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.loginOut()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<User>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("退出登录", "完毕");
                        DialogUtil.dilogDismiss(dialog);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("退出登录", "错误" + e.getMessage());
                        DialogUtil.dilogDismiss(dialog);
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "退出登录失败");
                    }

                    @Override
                    public void onNext(CommonData<User> userCommonData) {
                        LogUtil.e("退出登录", userCommonData);
                        // Local login data is cleared only on code 1: userid is set to -1, and
                        // token, nickname and head image are set to empty strings.
                        if (userCommonData != null && userCommonData.getCode() == 1){
                            //  友盟统计登出
                            MobclickAgent.onProfileSignOff();
                            // 清楚登录数据
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "token", "");
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "userid", -1);
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "nickname", "");
                            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "head_image", "");
                            // Result code 1 is returned to the activity that started this one with
                            // startActivityForResult.
                            setResult(1);
                            finish();
                        }else {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),userCommonData.getMsg());
                        }
                    }
                });
    }
}
