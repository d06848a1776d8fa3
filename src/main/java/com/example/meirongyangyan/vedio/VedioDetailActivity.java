/*
 * Shows the detail screen for one exercise video and runs the flow from download to playback. The
 * video id comes from saved state or the launching intent. The id drives a detail request that
 * fills the parts grid, the recent-users list, the text fields and the cover image. Tapping the
 * cover or the go button checks storage permissions and then fetches the part list. The parts are
 * handed to the bound DownLoadService, and a progress bar tracks the download. At 100% the id is
 * recorded in shared preferences, the collect and start requests run in sequence, and
 * VedioShowActivity opens with the parts, loop count and background music. A bottom popup adds or
 * removes the series or shares it, and a publish/share dialog appears when the screen opens with
 * is_end or receives a new intent.
 */
package com.example.meirongyangyan.vedio;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.meirongyangyan.BaseActivity;
import com.example.meirongyangyan.PublishActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyGridView;
import com.example.meirongyangyan.customview.MyListView;
import com.example.meirongyangyan.customview.MyScrollView;
import com.example.meirongyangyan.download.IdownLoadFile;
import com.example.meirongyangyan.entity.JoinUser;
import com.example.meirongyangyan.entity.PlanVedio;
import com.example.meirongyangyan.entity.SitLongKnowgle;
import com.example.meirongyangyan.entity.VedioDown;
import com.example.meirongyangyan.entity.VedioDtail;
import com.example.meirongyangyan.entity.VedioPart;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.GridViewUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.PoupWindowUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding.view.RxView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.xsj.swipelayout.library.SwipeBackLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * description：视频内容详情 <br>
 */
public class VedioDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton ib_detail_edit;
    private ImageView iv_vedio_detail_top;
    private ImageView iv_vedio_detail_vedio;

    private TextView tv_detail_title;
    private TextView tv_vedio_detail_brief;
    private TextView tv_vedio_detail_slogan;
    private TextView tv_vedio_detail_durition;
    private TextView tv_vedio_detail_donum;
    private TextView tv_vedio_detail_lifeadd;

    private MyGridView mgv_vedio_parts;
    /**
     * Backing list of vpadapter; handlerData clears and refills this same instance, so the adapter
     * sees the new rows after notifyDataSetChanged.
     */
    private List<VedioPart> vedioParts;
    private CommUseAdapter<VedioPart> vpadapter;

    private MyListView mlv_vedio_recenter;
    private List<JoinUser> recenters;
    private CommUseAdapter<JoinUser> radapter;
    private LinearLayout ll_vedio_detail_go;
    private TextView tv_vedio_detail_go;
    private ProgressBar pb_vedio_detail_pg;
    //保存当前访问视频是否被下载过
    private boolean isLoaded;
    //从发布活动回调，展示对应视图
    private boolean is_end;
    //添加动作的积分
    private int lifeAdd;
    //点击发布或分享给点赞tip进行绑定
    private TextView tv_pub_share_add; //积分展示
    private TextView tv_pub_share_tip;//知识词
    private Dialog dialog_pub_share;
    /**
     * Copied from PlanVedio in handlerData and handed to the player under "loop_num"; it stays 0
     * if the detail never arrives.
     */
    private int loop_num;
    //是否在添加系列
    private int isShow;
    //防止快速点开两次弹框
    private boolean isClicked;

    /**
     * Set from the part response; when non-empty, the response object itself is queued as the
     * first download, and the URL is passed to the player under "backmusic".
     */
    private String backMusicUrl;

    /**
     * Shared-preferences key for a JSON map whose keys and values are both the ids of videos that
     * finished downloading.
     */
    public static final String ISLOADEDVEDIOID = "isloadedvedioid";

    /**
     * Inflated once in init and handed to PoupWindowUtil on every edit tap, so tv_do_del keeps the
     * label handlerData last set.
     */
    private View deleteView;//pop布局
    private TextView tv_do_del;//删除不想做的动作
    private MyScrollView sv_vedio_activity;

    /**
     * Holds only the VedioPart entries, without the music entry, and is what the player receives.
     */
    private List<VedioPart> saveparts;

    /**
     * The download queue given to DownLoadService. With background music it holds one more entry
     * than saveparts: three parts plus music give four entries here and three there.
     */
    private List<IdownLoadFile> parts;

    /**
     * Stays -1 when neither the saved state nor the intent carries an id.
     */
    private int vedio_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The calls in the try block must keep their order: views are found before listeners are
        // set, the id is read before getData, and the lists and adapters exist before handlerData
        // fills them. An exception in any step skips every step after it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_detail);
        LogUtil.e("VedioDetailActivity", "oncreate");
        // The base layout is inflated as a SwipeBackLayout and attached to this activity, so the
        // screen is hosted inside it.
        SwipeBackLayout layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.base,
                null);
        layout.attachToActivity(this);
        try {
            init();
            setLisienter();
            receiveData(savedInstanceState);
            initData();
            getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void receiveData(Bundle savedInstanceState) {
        // After recreation only vedio_id is restored; is_end is not, so the publish dialog is not
        // shown a second time.
        if (savedInstanceState != null) {
            vedio_id = savedInstanceState.getInt("vedio_id", -1);
        } else {
            vedio_id = getIntent().getIntExtra("VEDIO_ID", -1);
            is_end = getIntent().getBooleanExtra("is_end", false);
            if (is_end) {
                // Runs before initData and getData, so the dialog first shows a lifeAdd of 0 until
                // handlerData updates tv_pub_share_add.
                popPublish();
            }
        }
    }

    private void setLisienter() {
        ib_detail_edit.setOnClickListener(this);
        iv_vedio_detail_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first cover tap sets the flag, and later cover taps on this instance are
                // ignored.
                if (!isClicked) {
                    isClicked = true;
                    requestPowrOfWrite();
                }
            }
        });

        // throttleFirst lets the first click through and drops any others for 3 seconds. Clicks at
        // 0 s, 1 s, 2.5 s and 3.2 s pass only at 0 s and 3.2 s.
        RxView.clicks(ll_vedio_detail_go).throttleFirst(3, TimeUnit.SECONDS)
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if (!isLoaded) {
                            requestPowrOfWrite();
                        }
                    }
                });

    }


    private void getData() {

        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);

        // The request runs on an io thread and the callbacks run on the main thread, so
        // handlerData can touch views. A failure is only logged, and the views stay empty.
        myservice.getVedioDetail(vedio_id).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread()).subscribe
                (new Subscriber<CommonData<VedioDtail>>() {

                    @Override
                    public void onCompleted() {
                        LogUtil.e("视频详情", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("视频详情", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<VedioDtail> vedioDtailCommonData) {
                        LogUtil.e("视频详情", vedioDtailCommonData.getData().toString());
                        handlerData(vedioDtailCommonData);
                    }
                });
    }

    private void handlerData(CommonData<VedioDtail> vedioDtailCommonData) {
        LogUtil.e("视频详情", vedioDtailCommonData.toString());
        try {
            // Only code 1 with a non-null payload counts as success; any other answer leaves the
            // screen as it was.
            if (vedioDtailCommonData != null && vedioDtailCommonData.getCode() == 1 &&
                    vedioDtailCommonData.getData() != null) {
                List<VedioPart> temp = vedioDtailCommonData.getData().getVedioPart();
                if (temp != null) {
                    vedioParts.clear();
                    vedioParts.addAll(temp);
                    // The grid size is recomputed from the new part count, with 160dp converted to
                    // pixels.
                    GridViewUtil.set(mgv_vedio_parts, temp.size(), this, 10, DensityUtil.dip2px(LifeApplication.mInstance.getApplicationContext(), 160));
                    vpadapter.notifyDataSetChanged();
                }
                List<JoinUser> tmepusers = vedioDtailCommonData.getData().getRecent();
                if (tmepusers != null) {
                    recenters.clear();
                    recenters.addAll(tmepusers);
                    radapter.notifyDataSetChanged();
                }

                PlanVedio planVedio = vedioDtailCommonData.getData().getVedio();
                if (planVedio != null) {
                    tv_detail_title.setText(planVedio.getTitle());
                    tv_vedio_detail_brief.setText(planVedio.getBrief());
                    tv_vedio_detail_slogan.setText(planVedio.getSlogan());
                    tv_vedio_detail_durition.setText(" " + planVedio.getDuration_minite());
                    lifeAdd = planVedio.getLife_add();
                    tv_vedio_detail_lifeadd.setText(lifeAdd + "");
                    // Non-null only once the publish dialog has been built; this refreshes a
                    // dialog that opened before the detail arrived.
                    if (tv_pub_share_add != null) {
                        tv_pub_share_add.setText(String.valueOf(lifeAdd));
                    }
                    // Value 1 means the series is already added, so the popup offers removal; any
                    // other value offers adding, and onClick branches on the same field.
                    isShow = planVedio.getIs_show();
                    if (isShow == 1) {
                        tv_do_del.setText("取消动作系列");
                    } else {
                        tv_do_del.setText("添加动作系列");
                    }
                    // Glide loads with the application context, shows the default background on
                    // error, and caches the transformed result on disk.
                    Glide.with(LifeApplication.mInstance.getApplicationContext()).load(planVedio.getFirst_image()).centerCrop().error(R.mipmap
                            .default_list_bg).diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .crossFade().into(iv_vedio_detail_top);
                }
                // The exercise count is shown even when the payload has no PlanVedio.
                long nums = vedioDtailCommonData.getData().getExercise_num();
                if (planVedio != null) {
                    loop_num = planVedio.getLoop_num();
                }
                tv_vedio_detail_donum.setText(" " + nums);


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initData() {
        // Each list is created before its adapter and is never replaced, because the adapters keep
        // the reference.
        vedioParts = new ArrayList<>();
        vpadapter = new CommUseAdapter<>(LifeApplication.mInstance.getApplicationContext(), vedioParts, 1);
        mgv_vedio_parts.setAdapter(vpadapter);

        recenters = new ArrayList<>();
        radapter = new CommUseAdapter<>(LifeApplication.mInstance.getApplicationContext(), recenters, 1);
        mlv_vedio_recenter.setAdapter(radapter);

        parts = new ArrayList<>();
        saveparts = new ArrayList<>();
    }

    private void init() {
        // The popup view is inflated apart from the activity layout, and both of its buttons route
        // to this activity's onClick.
        deleteView = LayoutInflater.from(LifeApplication.mInstance.getApplicationContext()).inflate(R.layout.delete, null);
        tv_do_del = (TextView) deleteView.findViewById(R.id.tv_do_del);
        TextView tv_do_share = (TextView) deleteView.findViewById(R.id.tv_do_share);
        tv_do_del.setOnClickListener(this);
        tv_do_share.setOnClickListener(this);


        sv_vedio_activity = (MyScrollView) findViewById(R.id.sv_vedio_activity);
        final RelativeLayout rl_amic_titlebar = (RelativeLayout) findViewById(R.id.rl_amic_titlebar);

        // On API 23 and above the platform scroll listener is used; older versions use
        // MyScrollView's own listener. Both show the title bar only while scrollY is at most 20
        // px, so 15 keeps it visible and 21 hides it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sv_vedio_activity.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if (sv_vedio_activity.getScrollY() <= 20) {
                            rl_amic_titlebar.setVisibility(View.VISIBLE);
                        } else {
                            rl_amic_titlebar.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                sv_vedio_activity.setScrollViewListener(new MyScrollView.ScrollViewListener() {
                    @Override
                    public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
                        if (scrollView.getScrollY() <= 20) {
                            rl_amic_titlebar.setVisibility(View.VISIBLE);
                        } else {
                            rl_amic_titlebar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These lookups come after the scroll setup but before setLisienter and initData, which
        // use these views.
        ib_detail_edit = (ImageButton) findViewById(R.id.ib_detail_edit);
        iv_vedio_detail_top = (ImageView) findViewById(R.id.iv_vedio_detail_top);
        tv_detail_title = (TextView) findViewById(R.id.tv_detail_title);
        tv_vedio_detail_brief = (TextView) findViewById(R.id.tv_vedio_detail_brief);
        tv_vedio_detail_slogan = (TextView) findViewById(R.id.tv_vedio_detail_slogan);
        tv_vedio_detail_durition = (TextView) findViewById(R.id.tv_vedio_detail_durition);
        tv_vedio_detail_donum = (TextView) findViewById(R.id.tv_vedio_detail_donum);
        tv_vedio_detail_lifeadd = (TextView) findViewById(R.id.tv_vedio_detail_lifeadd);
        mgv_vedio_parts = (MyGridView) findViewById(R.id.mgv_vedio_detail);
        mlv_vedio_recenter = (MyListView) findViewById(R.id.mlv_vedio_detail);
        ll_vedio_detail_go = (LinearLayout) findViewById(R.id.ll_vedio_detail_go);
        tv_vedio_detail_go = (TextView) findViewById(R.id.tv_vedio_detail_go);
        pb_vedio_detail_pg = (ProgressBar) findViewById(R.id.pb_vedio_detail_pg);
        iv_vedio_detail_vedio = (ImageView) findViewById(R.id.iv_vedio_detail_vedio);
    }

    /**
     * Both write and read must be granted
     * before the part list is requested, otherwise both are asked for with request code 0.
     */
    private void requestPowrOfWrite() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            getVedioPartInfo();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches the request made in requestPowrOfWrite. When both results are
        // granted the part list is fetched; after a denial the check runs again only while the
        // system may still ask (not "don't ask again"), and a cancelled, empty result stops here.
        if (requestCode == 0) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getVedioPartInfo();
            } else if (grantResults.length > 1 && ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPowrOfWrite();
            }
        }
    }

    private void getVedioPartInfo() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // Results arrive on the main thread, so handlerPartData can bind the service directly;
        // errors are only logged and nothing downloads.
        myservice.getVedioParts(vedio_id).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread()).subscribe
                (new Subscriber<CommonData<VedioDown>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("视频片段", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("视频片段", "错误" + e.getMessage());

                    }

                    @Override
                    public void onNext(CommonData<VedioDown> vedioDownCommonData) {
                        LogUtil.e("视频片段", vedioDownCommonData.getData().toString());
                        handlerPartData(vedioDownCommonData);

                    }
                });

    }

    private void handlerPartData(CommonData<VedioDown> vedioPartCommonData) {
        if (vedioPartCommonData != null && vedioPartCommonData.getCode() == 1 &&
                vedioPartCommonData.getData() != null) {
            List<VedioPart> tmeplist = vedioPartCommonData.getData().getParts();
            backMusicUrl = vedioPartCommonData.getData().getBackground_music();
            // An empty or missing part list binds no service, so the progress bar never appears.
            if (tmeplist != null && tmeplist.size() > 0) {
                parts.clear();
                parts.addAll(tmeplist);
                if (!TextUtils.isEmpty(backMusicUrl)) {
                    // The VedioDown payload itself goes in front as an IdownLoadFile entry so the
                    // music downloads with the parts.
                    parts.add(0, vedioPartCommonData.getData());
                }
                //为了播放使用保存
                saveparts.clear();
                saveparts.addAll(tmeplist);
                gotoDownLoad();
            }
        }
    }

    private void gotoDownLoad() {
        Intent startIntent = new Intent(this, DownLoadService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback fires later on
        // the main thread, and a false return leaves isBound false.
        isBound = bindService(startIntent, downLoadConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * True from bindService until unbindService, so onDestroy unbinds a download still running.
     */
    private boolean isBound;

    private ServiceConnection downLoadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The go text and icon are replaced by the progress bar for the length of the
            // download.
            tv_vedio_detail_go.setVisibility(View.GONE);
            iv_vedio_detail_vedio.setVisibility(View.GONE);
            pb_vedio_detail_pg.setVisibility(View.VISIBLE);

            LogUtil.e("下载开始", new Date());
            ((DownLoadService.MyBinder) iBinder).startDownLoad(parts, vedio_id, new
                    DownLoadService.onFileIsLoaded() {
                        @Override
                        public void onFileIsLoaded(int progress, int isCompleted, Object currObj) {
                            // The bar follows the overall progress only. Completion is detected
                            // solely by progress reaching exactly 100, and isCompleted and currObj
                            // are not read.
                            pb_vedio_detail_pg.setProgress(progress);
                            LogUtil.e("下载", progress);

                            if (progress == 100) {
                                // The service is unbound as soon as the download finishes and the
                                // flag is cleared, so onDestroy does not unbind a second time.
                                unbindService(downLoadConnection);
                                isBound = false;
                                tv_vedio_detail_go.setVisibility(View.VISIBLE);
                                pb_vedio_detail_pg.setVisibility(View.GONE);
                                // INVISIBLE keeps the icon's space in the layout, unlike the GONE
                                // used when the download started.
                                iv_vedio_detail_vedio.setVisibility(View.INVISIBLE);
                                // The preference read-modify-write and the start chain run on a
                                // fresh single-thread executor, off the main thread.
                                Executors.newSingleThreadExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {

                                        // A missing entry reads as an empty string, which leads to
                                        // a new map instead of parsing.
                                        String isLoadedString = String.valueOf(SharePrefrenceUtil
                                                .getParam(LifeApplication.mInstance
                                                        .getApplicationContext(), ISLOADEDVEDIOID,
                                                        ""));
                                        Map<Integer, Integer> map = null;
                                        if (!TextUtils.isEmpty(isLoadedString)) {
                                            // The TypeToken gives Gson the generic Map<Integer,
                                            // Integer> type so the keys come back as integers.
                                            map = LifeApplication.gb.fromJson(isLoadedString, new
                                                    TypeToken<Map<Integer, Integer>>() {
                                            }.getType());
                                        } else {
                                            map = new HashMap<Integer, Integer>();
                                        }
                                        // The id maps to itself, so a repeat download overwrites
                                        // the same entry. For id 42 the stored JSON becomes
                                        // {"42":42}, because Gson writes map keys as strings.
                                        map.put(vedio_id, vedio_id);
                                        String json = LifeApplication.gb.toJson(map);
                                        SharePrefrenceUtil.setParam(LifeApplication.mInstance
                                                .getApplicationContext(), ISLOADEDVEDIOID, json);
                                        // Called from the executor thread; beforeStart's own
                                        // schedulers move the network work to io and the results
                                        // to the main thread.
                                        beforeStart();
                                    }
                                });

                            }
                        }

                        // Per-part progress is not shown; only the overall callback drives the
                        // bar.
                        @Override
                        public void onPartFileIsLoaded(int progress, int isCompleted, Object
                                currObj) {

                        }
                    });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private void beforeStart() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);

        // The start request is chained onto the collect request and runs only when collect answers
        // with code 1, after -2 is posted through PostBiz, the same value popPublish posts.
        myservice.collectActivity(vedio_id).flatMap(new Func1<CommonData<String>, Observable<CommonData<String>>>() {
            @Override
            public Observable<CommonData<String>> call(CommonData<String> stringCommonData) {
                Observable<CommonData<String>> observable = null;
                if (stringCommonData != null && stringCommonData.getCode() == 1) {
                    LogUtil.e("收藏活动", stringCommonData.toString());
                    PostBiz postBiz = new PostBiz();
                    postBiz.postMessage(-2);
                    observable = myservice.startActivitys(vedio_id);
                }
                return observable;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new
                                                                                                    Subscriber<CommonData<String>>() {
                                                                                                        @Override
                                                                                                        public void onCompleted() {
                                                                                                            LogUtil.e("开始活动", "结束");
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onError(Throwable e) {
                                                                                                            LogUtil.e("开始活动", "错误" + e.getMessage());
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onNext(CommonData<String> stringCommonData) {

                                                                                                            // Only a code 1 answer to the start request opens
                                                                                                            // the player; any other answer shows a network-error
                                                                                                            // toast.
                                                                                                            if (stringCommonData != null &&
                                                                                                                    stringCommonData.getCode()
                                                                                                                            == 1) {
                                                                                                                LogUtil.e("开始活动", stringCommonData.toString());
                                                                                                                gotoPlay();
                                                                                                            } else {
                                                                                                                ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "网络出现异常");
                                                                                                            }
                                                                                                        }
                                                                                                    });
    }

    private void gotoPlay() {
        Intent in = new Intent(this, VedioShowActivity.class);
        LogUtil.e("视频下载片段", saveparts.size());
        // The list is passed as Serializable; it is the ArrayList created in initData, in part
        // order without the music entry.
        in.putExtra("vedioparts", (Serializable) saveparts);
        in.putExtra("vedioId", vedio_id);
        in.putExtra("loop_num", loop_num);
        in.putExtra("backmusic", backMusicUrl);
        startActivity(in);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the publish dialog is shown here. getIntent still returns the original intent
        // because setIntent is not called, so vedio_id and is_end keep their earlier values.
        LogUtil.e("VedioDetailActivity", "onNewIntent");
        popPublish();
    }

    private void popPublish() {
        pop_pub_share();
        PostBiz postBiz = new PostBiz();
        postBiz.postMessage(-2);
    }


    private void pop_pub_share() {
        // The callback receives the inflated dialog view so its buttons and text fields can be
        // wired before use.
        dialog_pub_share = DialogUtil.createDialog(this, R.layout.layout_pub_share, R.style
                .Dialog, null, false, true, new DialogUtil.OnDialogCreateLisitener() {
            @Override
            public void onCreat(View dialogView) {
                handlerBackDialogView(dialogView);

            }
        });

    }

    private void handlerBackDialogView(View dialogView) {
        ImageButton ib_pub_share_close = (ImageButton) dialogView.findViewById(R.id
                .ib_pub_share_close);
        ib_pub_share_close.setOnClickListener(this);
        // Kept in a field so a later handlerData can refresh the points once the detail arrives.
        tv_pub_share_add = (TextView) dialogView.findViewById(R.id.tv_pub_share_add);
        tv_pub_share_add.setText(String.valueOf(lifeAdd));
        TextView tv_pub_share = (TextView) dialogView.findViewById(R.id.tv_pub_share);
        tv_pub_share.setOnClickListener(this);
        TextView tv_pub_pub = (TextView) dialogView.findViewById(R.id.tv_pub_pub);
        tv_pub_pub.setOnClickListener(this);

        // Kept in a field so getTip's asynchronous answer can fill it; a new tip is requested each
        // time the dialog is built.
        tv_pub_share_tip = (TextView) dialogView.findViewById(R.id.tv_pub_share_tip);
        getTip();
    }

    private void getTip() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.randTip().subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread()).subscribe
                (new Subscriber<CommonData<SitLongKnowgle>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("分享小知识", "完毕");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtil.e("分享小知识", "错误" + throwable.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<SitLongKnowgle> sitLongKnowgleCommonData) {
                        LogUtil.e("分享小知识", sitLongKnowgleCommonData.getData().toString());
                        // Runs on the main thread, so the dialog text can be set directly.
                        tv_pub_share_tip.setText(sitLongKnowgleCommonData.getData().getTip());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_detail_edit:
                // The shared popup is configured with deleteView, full width and wrap-content
                // height, before it is shown at the bottom of the scroll view.
                PoupWindowUtil.getInstance(deleteView, getResources().getDrawable(R.color
                        .activity_title_color), 0, true, true, ViewGroup.LayoutParams
                        .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                PoupWindowUtil.showPoupWinow(sv_vedio_activity, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.ib_pub_share_close:
                if (dialog_pub_share != null) {
                    dialog_pub_share.dismiss();
                }
                break;
            case R.id.tv_pub_share:
            case R.id.tv_do_share:
                // only the share button inside the publish dialog closes that dialog
                if (v.getId() == R.id.tv_pub_share && dialog_pub_share != null) {
                    dialog_pub_share.dismiss();
                }
                // The stored user id is read back and unboxed to int, with -1 when none is saved;
                // it goes into the shared page's query next to the video id.
                int userid = (int) SharePrefrenceUtil.getParam(LifeApplication.mInstance
                                .getApplicationContext()
                        , "userid", -1);
                UMImage thumb = new UMImage(this, R.mipmap.logo);
                UMWeb web = new UMWeb("http://app.example/h5/exercise?vedioid=" +
                        vedio_id + "&userid=" + userid);
                // The share title quotes the title currently shown, which is empty until the
                // detail has loaded.
                web.setTitle("我刚刚做了\"" + tv_detail_title.getText().toString().trim() + "\"," +
                        "你也别坐着，站起来活动");//标题
                web.setThumb(thumb);  //缩略图
                web.setDescription("坐一个小时,用Life加加活动5分钟");//描述

                // The share panel offers only the two platforms listed; every result callback is
                // left empty, so success, error and cancel behave alike.
                new ShareAction(this)
                        .setDisplayList(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN)
                        .withMedia(web)
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onStart(SHARE_MEDIA platform) {

                            }

                            @Override
                            public void onResult(SHARE_MEDIA platform) {
                            }

                            @Override
                            public void onError(SHARE_MEDIA platform, Throwable t) {
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA platform) {

                            }
                        })
                        .open();
                break;
            case R.id.tv_pub_pub:
                // Opens the publish screen for the same video under the key "vedio_id".
                startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(),
                        PublishActivity.class).putExtra("vedio_id", vedio_id));
                break;
            case R.id.tv_do_del:
                // Removing goes straight to the delete request. Adding dismisses the popup and
                // follows the same permission, download and start path as a cover tap, where
                // collectActivity runs.
                if (isShow == 1) {
                    delExceirse();
                } else {
                    PoupWindowUtil.dismiss();
                    requestPowrOfWrite();
                }
                break;
            default:
                break;
        }
    }

    private Dialog dialog;

    private void delExceirse() {
        // Stored in a field so both result callbacks can dismiss the loading dialog.
        dialog = DialogUtil.createLoadingDialog(this, "正在删除...");
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.deleteExecise(vedio_id).subscribeOn(Schedulers.io()).observeOn
                (AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("删除首页练习记录", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request closes the loading dialog and shows a network-error
                        // toast; the screen stays open.
                        LogUtil.e("删除首页练习记录", "错误" + e.getMessage());
                        dialog.dismiss();
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "网络出现异常");
                    }

                    // Any answer closes the loading dialog; only code 1 posts -6 and finishes this
                    // screen, other codes show the server's message.
                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("删除首页练习记录", stringCommonData.toString());
                        dialog.dismiss();
                        if (stringCommonData.getCode() == 1) {
                            PostBiz postBiz = new PostBiz();
                            postBiz.postMessage(-6);
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),
                                    "删除成功!");
                            finish();
                        } else {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),
                                    stringCommonData.getMsg());
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the share SDK gets the results of the platform screens it opened.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; the lists and texts are fetched again by getData after recreation.
        outState.putInt("vedio_id", vedio_id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while a download is still bound; a finished download has already unbound
        // and cleared the flag.
        if (isBound) {
            unbindService(downLoadConnection);
        }
    }
}
