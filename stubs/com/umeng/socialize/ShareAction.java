// Stand-in for the share SDK's share panel: it logs what it would share and reports success.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] platforms;
    private UMWeb web;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.platforms = platforms;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    // 不弹面板：记录分享内容，按第一个平台报告成功
    public void open() {
        // The real SDK's open() shows a share panel and reports the platform the user picks.
        Log.i("ShareAction", "share to " + platforms[0] + " title=" + web.getTitle()
                + " link=" + web.toUrl() + " description=" + web.getDescription());
        listener.onStart(platforms[0]);
        listener.onResult(platforms[0]);
    }
}
