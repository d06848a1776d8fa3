/*
 * Process-wide application object. It keeps a static reference to itself, a static connectivity
 * flag refreshed by a broadcast receiver, and a shared Gson, and it starts the keep-alive services
 * at launch. Other code reaches the network service, the share API, the saved token and a lazily
 * built upload manager through mInstance. mInstance is set only once onCreate has run.
 */
package com.example.meirongyangyan.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.example.meirongyangyan.keepalive.JobHandlerService;
import com.example.meirongyangyan.keepalive.LocalService;
import com.example.meirongyangyan.keepalive.RemoteSerivice;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.google.gson.Gson;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.umeng.socialize.UMShareAPI;

/**
 * 全局Application：网络状态、Gson、网络服务、七牛上传，并启动保活服务
 */
public class LifeApplication extends Application {
    /**
     * Assigned in onCreate, so it is null before the application object is created.
     */
    public static LifeApplication mInstance;
    /**
     * Written in onCreate and again by the connectivity receiver each time the network changes;
     * readers get whatever value was last written.
     */
    public static boolean isOnNet;
    public static Gson gb = new Gson();
    private UploadManager uploadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // 先读一次网络状态，之后随网络变化广播更新
        isOnNet = readNetState();
        // Registered on the application itself with no reference kept, so it stays registered for
        // the life of the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isOnNet = readNetState();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        startService(new Intent(this, LocalService.class));
        startService(new Intent(this, RemoteSerivice.class));
        // JobHandlerService的onStartCommand会向JobScheduler登记周期任务（API 21起才有）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startService(new Intent(this, JobHandlerService.class));
        }
    }

    private boolean readNetState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline, and so does a network that exists but is not yet
        // connected.
        return info != null && info.isConnected();
    }

    public String getToken() {
        // Falls back to the empty default when no token has been saved.
        return String.valueOf(SharePrefrenceUtil.getParam(this, "token", ""));
    }

    public RxGankService getNetService() {
        return ServiceFactory.getInstance().createService(RxGankService.class);
    }

    public UMShareAPI getmShareAPI() {
        return UMShareAPI.get(this);
    }

    /**
     * 上传到 life.server 的 host:port（不用https）
     */
    public UploadManager getUploadManager() {
        // Built on first call and reused on later calls.
        if (uploadManager == null) {
            String host = Uri.parse(ServiceFactory.baseUrl()).getAuthority();
            Configuration config = new Configuration.Builder()
                    .zone(new FixedZone(new String[]{host}))
                    .useHttps(false)
                    .build();
            uploadManager = new UploadManager(config);
        }
        return uploadManager;
    }
}
