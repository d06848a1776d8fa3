// Stand-in for the share SDK's entry point: sign-in always succeeds with the WeChat account in /umeng-wechat.properties.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class UMShareAPI {
    private static UMShareAPI instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> account = new HashMap<>();
    private UMShareConfig config;

    private UMShareAPI() {
        Properties p = new Properties();
        try {
            p.load(new InputStreamReader(UMShareAPI.class.getResourceAsStream("/umeng-wechat.properties"), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : p.stringPropertyNames()) {
            account.put(key, p.getProperty(key));
        }
        account.put("iconurl", System.getProperty("life.server", "http://127.0.0.1:8686/") + account.get("iconurl"));
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    // 授权：action 0
    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 0, listener);
    }

    // 取用户资料：action 2
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 2, listener);
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(platform, action, new HashMap<>(account));
            }
        });
    }

    /**
     * Empty here, whereas in the real SDK this hands the result from the platform's app back to
     * the waiting listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }
}
