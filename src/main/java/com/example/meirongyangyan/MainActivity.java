/*
 * Runs the app's main screen: a top bar and three bottom tabs that swap fragments inside one
 * container, plus three network requests fired at start-up. onCreate sizes the bar, builds the
 * views and the first tab, then requests app info and the latest version, and requests the alarm
 * schedule only when no reminder string is stored. Replies are handled on the main thread. The
 * version reply and the app-info reply can each show a dialog whose confirm button calls
 * gotoDownLoadApp, which stores the URL in appUrl, checks storage permissions and binds the
 * download service; that service's connection reads appUrl. A tab click sets currIndex, then
 * changeButtonState and showFragment compare it with lastIndex, and only showFragment moves
 * lastIndex, so the two must run in that order.
 */
package com.example.meirongyangyan;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.AlarmInfo;
import com.example.meirongyangyan.entity.AlarmMessage;
import com.example.meirongyangyan.entity.AppInfos;
import com.example.meirongyangyan.entity.AppVersion;
import com.example.meirongyangyan.entity.TimeSet;
import com.example.meirongyangyan.fragment.ActivityFragment;
import com.example.meirongyangyan.fragment.DiscoveryFragment;
import com.example.meirongyangyan.fragment.MineFragment;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.AlertDialogUtil;
import com.example.meirongyangyan.utils.ApkDownLoadUtil;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.example.meirongyangyan.utils.VersionUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity implements View.OnClickListener, MineFragment.OnFragmentInteractionListener {

    /**
     * Bottom tab buttons, indexed 0 to 2 in the same order as fragments_content and the currIndex
     * values.
     */
    private Button[] btnMenus;
    /**
     * Tab fragments filled lazily: initFragment creates slot 0, and showFragment creates slots 1
     * and 2 on their first visit. A null slot means that tab has not been added yet.
     */
    private Fragment[] fragments_content;
    /**
     * Tab shown before the latest click; only showFragment sets it to currIndex.
     */
    private int lastIndex;
    /**
     * Tab picked by the latest click; onClick also uses it to choose what the right top button
     * does.
     */
    private int currIndex;

    private ImageButton ib_mainc_left;
    private ImageButton ib_main_right;
    private TextView tv_main_title;
    private RelativeLayout rl_main_top;

    /**
     * Filled from the app-info reply only when its code is 1; until then they are null, so a share
     * opened earlier gets a null title and description.
     */
    private String appinfo_brief;
    private String appinfo_share_title;
    private String appinfo_share_text;
    private String appinfo_title;
    /**
     * Carries the URL from gotoDownLoadApp to downLoadConnection, which reads it once the service
     * connects.
     */
    private String appUrl;
    /**
     * Result of the last bindService call; onDestroy unbinds only when it is true.
     */
    private boolean isBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rl_main_top = (RelativeLayout) findViewById(R.id.rl_main_top);
        // KITKAT and later get a 73dp bar and older versions get 53dp; the FLAG_TRANSLUCENT_STATUS
        // added below lets the window draw under the status bar on KITKAT and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this,73));
            rl_main_top.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this,53));
            rl_main_top.setLayoutParams(layoutParams);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Views are looked up before any request starts, so the callbacks that write tv_main_title
        // find it set.
        initView();
        getAppInfo();
        checkVision();
        // The alarm schedule is fetched only when the stored reminder string is empty. handlerData
        // also stores an empty string when no time is active or alarms are closed, so in that case
        // the fetch repeats on every start.
        if (TextUtils.isEmpty(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "remondtime_key","")))) {
            getSettedTime();
        }

    }

    /**
     * Requests the alarm settings on an IO thread and receives the reply on the main thread. Code
     * 1 passes the data to handlerData, any other code shows the server message as a toast, a null
     * reply is ignored, and errors are only logged.
     */
    private void getSettedTime() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        Observable<CommonData<AlarmMessage>> observable = myservice.getAlarm()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new Subscriber<CommonData<AlarmMessage>>() {
            @Override
            public void onCompleted() {
                LogUtil.e("提醒设置时间","完毕");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("提醒设置时间","错误"+e.getMessage());
            }

            @Override
            public void onNext(CommonData<AlarmMessage> alarmMessageCommonData) {
                LogUtil.e("提醒设置时间",String.valueOf(alarmMessageCommonData));
                if (null != alarmMessageCommonData) {
                    LogUtil.e("提醒设置时间",String.valueOf(alarmMessageCommonData.getData()));
                    // Code 1 is the success value checked by every reply handler in this class.
                    if (alarmMessageCommonData.getCode() == 1) {
                        handlerData(alarmMessageCommonData.getData());
                    } else {
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), alarmMessageCommonData.getMsg());
                    }
                }
            }
        });
    }

    /**
     * Saves the two alarm flags at once, then rebuilds "remondtime_key" on a one-task background
     * thread as the active times joined by "^". Example: three times with status "1", "0", "1"
     * store "A^C", where A and C are their toString forms. With is_close equal to 1, every time is
     * skipped and the key ends up empty.
     */
    private void handlerData(AlarmMessage data) {
        if (null != data) {
            AlarmInfo alarmInfo = data.getAlarmInfo();
            final int is_close = alarmInfo.getIs_close();
            final List<TimeSet> tempTimes = data.getAlarm_times();
            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "first_time_set", data.getIs_set_alarm()); //闹钟是否已打开
            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "weekclose", alarmInfo.getWeekend_close());//周末是否屏蔽
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() { //只有一条线程的
                @Override
                public void run() {
                    // The key is cleared before the rebuild, so a reader during the loop sees an
                    // empty value rather than the old list.
                    SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "remondtime_key", "");
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < tempTimes.size(); i++) {
                        // Every entry gets view type 1, even a skipped one, because this runs
                        // before the is_close check.
                        tempTimes.get(i).setViewType(1);
                        if (is_close == 1) {
                            continue;
                        }
                        // The i == 0 branch and the isEmpty check both keep a leading "^" out. If
                        // the first entry is inactive, sb stays empty and the next active entry is
                        // appended with no separator.
                        if (i == 0) {
                            if ("1".equals(tempTimes.get(i).getStatus())) {
                                sb.append(tempTimes.get(i).toString());
                            }
                        } else {
                            if ("1".equals(tempTimes.get(i).getStatus())) {
                                if (TextUtils.isEmpty(sb.toString())) {
                                    sb.append(tempTimes.get(i).toString());
                                } else {
                                    sb.append("^").append(tempTimes.get(i).toString());
                                }
                            }
                        }
                    }
                    SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "remondtime_key", sb.toString());
                }
            });
            // shutdown still runs the task already queued, then ends the thread, so each call
            // leaves no executor running.
            executor.shutdown();
        }
    }

    /**
     * Requests the latest version. When the code is 1 and its versionCode is above the installed
     * one from VersionUtil, a dialog titled with the version name in brackets is shown. Example:
     * server 12 and installed 11 show the dialog; server 11 and installed 11 show nothing. Confirm
     * downloads the given URL, and any other button does nothing.
     */
    private void checkVision() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        Observable<CommonData<AppVersion>> observable = myservice.getVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new Subscriber<CommonData<AppVersion>>() {
            @Override
            public void onCompleted() {
                LogUtil.e("获取版本号", "完毕");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("获取版本号", "错误" + e.getMessage());
            }

            @Override
            public void onNext(final CommonData<AppVersion> appVersion) {
                LogUtil.e("获取版本号", appVersion);
                if (appVersion.getCode() == 1 && appVersion.getData().getVersionCode() > VersionUtil.getVisionCode(LifeApplication.mInstance.getApplicationContext())) {
                    // The Handler is built inside onNext, which runs on the main thread, so
                    // handleMessage also runs on the main thread.
                    AlertDialogUtil.showDialog(MainActivity.this, "版本更新[".concat(appVersion.getData().getVersionName()).concat("]"), appVersion.getData().getMsg(), new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case AlertDialogUtil.CONFIRM:
                                    gotoDownLoadApp(appVersion.getData().getUrl());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the title and share texts and counts launches in "usecount". When is_upgrade is 1 and
     * the server's use_count is below the stored count, it shows an upgrade dialog.
     */
    private void getAppInfo() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        Observable<CommonData<AppInfos>> observable = myservice.getAppInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new Subscriber<CommonData<AppInfos>>() {
            @Override
            public void onCompleted() {
                LogUtil.e("获取app分版信息", "完毕");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("获取app分版信息", "错误" + e.getMessage());
            }

            @Override
            public void onNext(final CommonData<AppInfos> appInfosCommonData) {
                LogUtil.e("获取app分版信息", appInfosCommonData.getData());
                // Reading through String.valueOf and Integer.valueOf parses the count whether it
                // was stored as a number or as text; the default is 0.
                int usecount = Integer.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "usecount", 0)));
                if (appInfosCommonData.getCode() == 1) {
                    appinfo_brief = appInfosCommonData.getData().getAppInfo().getBrief();
                    appinfo_share_title = appInfosCommonData.getData().getAppInfo().getShare_title();
                    appinfo_share_text = appInfosCommonData.getData().getAppInfo().getShare_text();
                    appinfo_title = appInfosCommonData.getData().getAppInfo().getTitle();
                    // An empty title falls back to the same fixed text that changeButtonState uses
                    // for tab 0.
                    if (!TextUtils.isEmpty(appinfo_title)) {
                        tv_main_title.setText(appinfo_title);
                    } else {
                        tv_main_title.setText("八段锦");
                    }
                    // Example: use_count 3 and a stored count of 5 show the dialog and store 6; a
                    // stored count of 3 shows no dialog and stores 4. Each branch of onNext adds
                    // one and saves it, so a launch counts only when a reply arrives, not on
                    // error.
                    if (appInfosCommonData.getData().getAppInfo().getIs_upgrade() == 1 && appInfosCommonData.getData().getAppInfo().getUse_count() < usecount) {//更新
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "usecount",++usecount);
                        AlertDialogUtil.showDialog(MainActivity.this, "升级到Life加加", appInfosCommonData.getData().getAppInfo().getUpgrade_text(), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case AlertDialogUtil.CONFIRM:
                                        gotoDownLoadApp(appInfosCommonData.getData().getAppInfo().getUpgrade_url_android());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    } else {
                        SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "usecount",++usecount);
                    }
                } else {
                    SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), "usecount",++usecount);
                    ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), appInfosCommonData.getMsg());
                }

            }
        });
    }

    /**
     * Both upgrade dialogs end here. The URL is kept in a field because the service connection
     * receives nothing from this call.
     */
    private void gotoDownLoadApp(String url) {
        appUrl = url;
        requestPowrOfWrite();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request gives empty arrays; after a denial with "don't ask again" no new request is made.
        if (requestCode == 0 && grantResults.length > 1) {
            // The results follow the order of the array passed by requestPowrOfWrite: write first,
            // then read.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Intent startIntent = new Intent(MainActivity.this, ApkDownLoadUtil.class);
                isBound = bindService(startIntent, downLoadConnection, Context.BIND_AUTO_CREATE);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A denial that still allows a rationale asks again right away, so the prompt
                // repeats until both are granted or asking is blocked.
                requestPowrOfWrite();
            }
        }
    }

    /**
     * Binds at once when read and write access are both granted. Otherwise it requests both with
     * code 0, and onRequestPermissionsResult handles the answer.
     */
    private void requestPowrOfWrite() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {//拥有读写开关
            Intent startIntent = new Intent(MainActivity.this, ApkDownLoadUtil.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the return value is kept
            // so onDestroy knows whether to unbind.
            isBound = bindService(startIntent, downLoadConnection, Context.BIND_AUTO_CREATE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);//没有，去请求，方法回调执行
        }
    }

    /**
     * Starts the download as soon as the service connects, by casting the binder to
     * ApkDownLoadUtil.MyBinder and passing appUrl. The progress and completion callbacks take no
     * action here.
     */
    private ServiceConnection downLoadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((ApkDownLoadUtil.MyBinder) service).startDownLoad(appUrl, new ApkDownLoadUtil.onFileIsLoaded() {
                @Override
                public void onFileIsLoaded(int state, int progress, Object o) {
                    //apk下载完成
                }

                @Override
                public void onPartFileIsLoaded(int state, int progress, Object o) {
                    //apk下载中
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Wires both top buttons and all three tabs to onClick, marks tab 0 selected, and adds the
     * first fragment. Both indexes start at 0, so tapping tab 0 first changes nothing.
     */
    private void initView() {
        ib_mainc_left = (ImageButton) findViewById(R.id.ib_main_left);
        ib_mainc_left.setOnClickListener(this);
        ib_main_right = (ImageButton) findViewById(R.id.ib_main_right);
        ib_main_right.setOnClickListener(this);
        tv_main_title = (TextView) findViewById(R.id.tv_main_title);
        // The size 3 must match fragments_content and the tab cases in onClick, changeButtonState
        // and showFragment.
        btnMenus = new Button[3];
        Button btn_homepage_1 = (Button) findViewById(R.id.btn_homepage_1);
        btn_homepage_1.setSelected(true);
        btn_homepage_1.setOnClickListener(this);
        btnMenus[0] = btn_homepage_1;
        Button btn_homepage_2 = (Button) findViewById(R.id.btn_homepage_2);
        btn_homepage_2.setOnClickListener(this);
        btnMenus[1] = btn_homepage_2;
        Button btn_homepage_3 = (Button) findViewById(R.id.btn_homepage_3);
        btn_homepage_3.setOnClickListener(this);
        btnMenus[2] = btn_homepage_3;
        fragments_content = new Fragment[3];
        initFragment();
        lastIndex = 0;
        currIndex = 0;
    }

    /**
     * After the activity is recreated, the fragment manager restores earlier tab fragments.
     * Removing them in the same transaction that adds a new ActivityFragment leaves one fragment
     * in the container, which matches both indexes being reset to 0.
     */
    private void initFragment() {
        ActivityFragment activityFragment = new ActivityFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ActivityFragment || f instanceof DiscoveryFragment || f instanceof MineFragment) {
                t.remove(f); //重建时恢复的页面，从首页重新开始
            }
        }
        t.add(R.id.fl_main_content, activityFragment, ActivityFragment.class.getSimpleName());
        t.commit();
        // Slots 1 and 2 stay null, so showFragment creates them on their first visit.
        fragments_content[0] = activityFragment;
    }

    /**
     * The left button opens ClockSetActivity, the right button acts according to the current tab,
     * and the tab buttons set currIndex. changeButtonState and showFragment run after every click
     * but act only when currIndex differs from lastIndex, so a top-button click changes no tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_main_left: {
                startActivity(new Intent(this, ClockSetActivity.class));
                break;
            }
            case R.id.ib_main_right:
                switch (currIndex) {
                    case 0: {
                        try {
                            // The cast unboxes an Integer, with -1 when no userid is stored. A
                            // value of another type throws ClassCastException, which the catch
                            // below prints.
                            final int userid = (int) SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "userid", -1);
                            UMShareConfig config = new UMShareConfig();
                            config.isOpenShareEditActivity(true);
                            config.setSinaAuthType(2);
                            UMShareAPI.get(this).setShareConfig(config);
                            UMImage thumb = new UMImage(this, R.mipmap.logo);
                            // The shared link carries the userid, so without a stored id it
                            // carries -1.
                            UMWeb web = new UMWeb("http://invite.example/h5/invitation?userid=" + userid + "&app_source=baduanjin");
                            web.setTitle(appinfo_share_title);//标题
                            web.setThumb(thumb);
                            web.setDescription(appinfo_share_text);//描述
                            new ShareAction(this).setDisplayList(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA)
                                    .withMedia(web)
                                    .setCallback(new UMShareListener() {
                                        @Override
                                        public void onStart(SHARE_MEDIA share_media) {

                                        }

                                        @Override
                                        public void onResult(SHARE_MEDIA share_media) {

                                        }

                                        @Override
                                        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                                        }

                                        @Override
                                        public void onCancel(SHARE_MEDIA share_media) {

                                        }
                                    }).open();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 1: {
                        startActivity(new Intent(this, PublishActivity.class));
                        break;
                    }
                    case 2: {
                        // Request code 0 ties this call to onActivityResult, which finishes this
                        // activity when ConfigActivity returns result 1.
                        startActivityForResult(new Intent(this, ConfigActivity.class), 0);
                        break;
                    }
                }

                break;
            case R.id.btn_homepage_1:
                currIndex = 0;
                break;
            case R.id.btn_homepage_2:
                currIndex = 1;
                break;
            case R.id.btn_homepage_3:
                currIndex = 2;
                break;
        }
        changeButtonState();
        showFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the share SDK receives the results of the screens it opened.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtil.e("MainActivity.onActivityResult", requestCode + "," + resultCode);
        if (requestCode == 0 && resultCode == 1) {
            this.finish();
        }
    }

    /**
     * A tab not yet created is added, and the old one is hidden in the same transaction; an
     * existing tab is shown and the old one hidden. Each path sets lastIndex. Example: going from
     * 0 to 2 the first time adds MineFragment, hides slot 0 and sets lastIndex to 2; going back to
     * 0 hides 2 and shows 0.
     */
    private void showFragment() {
        if (lastIndex != currIndex) {
            if (fragments_content[currIndex] == null) {
                switch (currIndex) {
                    // Reached only when slot 0 is null; initFragment normally fills it.
                    case 0: {
                        ActivityFragment activityFragment = new ActivityFragment();
                        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                        t.add(R.id.fl_main_content, activityFragment, ActivityFragment.class.getSimpleName());
                        fragments_content[currIndex] = activityFragment;
                        t.hide(fragments_content[lastIndex]);
                        lastIndex = currIndex;
                        t.commit();
                        break;
                    }
                    case 1: {
                        DiscoveryFragment discoveryFragment = new DiscoveryFragment();
                        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                        t.add(R.id.fl_main_content, discoveryFragment, DiscoveryFragment.class.getSimpleName());
                        fragments_content[currIndex] = discoveryFragment;
                        t.hide(fragments_content[lastIndex]);
                        lastIndex = currIndex;
                        t.commit();
                        break;
                    }
                    case 2: {
                        MineFragment mineFragment = MineFragment.newInstance(null, null);
                        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                        t.add(R.id.fl_main_content, mineFragment, MineFragment.class.getSimpleName());
                        fragments_content[currIndex] = mineFragment;
                        t.hide(fragments_content[lastIndex]);
                        lastIndex = currIndex;
                        t.commit();
                        break;
                    }
                }
            } else {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.hide(fragments_content[lastIndex]);
                t.show(fragments_content[currIndex]);
                lastIndex = currIndex;
                t.commit();
            }
        }
    }

    /**
     * Must run before showFragment, since it reads lastIndex before showFragment changes it. It
     * updates the selected tab button and the top bar for the new tab.
     */
    private void changeButtonState() {
        if (lastIndex != currIndex) {
            btnMenus[lastIndex].setSelected(false);
            btnMenus[currIndex].setSelected(true);
            switch (currIndex) {
                case 0: {
                    rl_main_top.setBackgroundResource(R.color.purple1);
                    ib_mainc_left.setVisibility(View.VISIBLE);
                    ib_main_right.setVisibility(View.VISIBLE);
                    ib_mainc_left.setImageResource(R.mipmap.clock_set);
                    ib_main_right.setImageResource(R.mipmap.share);
                    if (!TextUtils.isEmpty(appinfo_title)) {
                        tv_main_title.setText(appinfo_title);
                    } else {
                        tv_main_title.setText("八段锦");
                    }
                    break;
                }
                // Tab 1 does not set the right button's visibility, and tab 2 does not set the
                // background, so each keeps whatever the previous tab left.
                case 1:
                    rl_main_top.setBackgroundResource(R.color.black);
                    ib_mainc_left.setVisibility(View.GONE);
                    ib_main_right.setImageResource(R.mipmap.icon_camera);
                    tv_main_title.setText("发现");
                    break;
                case 2:
                    ib_mainc_left.setVisibility(View.GONE);
                    ib_main_right.setImageResource(R.mipmap.icon_fiting);
                    ib_main_right.setVisibility(View.VISIBLE);
                    tv_main_title.setText("个人中心");
                    break;
            }
        }
    }

    /**
     * Unbinding only when the bind succeeded avoids the IllegalArgumentException that
     * unbindService throws for a connection that was never registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isBound) {
            unbindService(downLoadConnection);
        }
    }

    /**
     * Required by MineFragment.OnFragmentInteractionListener; it has no effect here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Forwards to the first tab. initFragment always puts an ActivityFragment in slot 0, so the
     * cast holds.
     */
    public void play(int position) {
        ((ActivityFragment) fragments_content[0]).play(position);
    }

}
