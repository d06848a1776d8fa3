/*
 * Runs a guided workout on the phone: each part of the session is a looped local video on a
 * SurfaceView, with looped background music, spoken cues at set times, and a countdown of
 * SoundPool clips before reps or seconds are counted. onCreate reads the parts, builds the current
 * part's file paths and clip list, and starts startCount on a worker thread. When the part uses a
 * countdown, the chain runs from playPreVoice to playFistVoice, then soundPoll, onLoadComplete and
 * go321, and finally timerCal. Parts without a countdown go straight to timerCal. timerCal calls
 * addCount once a millisecond, goToCount turns the tick counter into the count and the clock, and
 * setNums either moves to the next part through playNext or reports the session through
 * endExcerise. pause and resume share the isPause, isPreVoiceEnd, firstIsEnd and soundIsAdd flags,
 * plus the maps of voice players and saved positions. Lifecycle callbacks, screen broadcasts and
 * button clicks all drive them.
 */
package com.example.meirongyangyan.vedio;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.meirongyangyan.BaseActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.LifeVoice;
import com.example.meirongyangyan.entity.VedioPart;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.StatuBarUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.example.meirongyangyan.utils.UriUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The surface callbacks start and stop the video as the drawing surface comes and goes. The
 * SoundPool load listener plays each countdown or count clip once it is loaded. The single click
 * handler serves both this screen's views and the buttons inside the pause and quit dialogs.
 */
public class VedioShowActivity extends BaseActivity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, View.OnClickListener, SoundPool.OnLoadCompleteListener {

    /**
     * 前置ID
     */
    private static final String PREVOICE = "PREVOICE";
    /**
     * 声音加载完成
     */
    private static final int SOUND_LOAD_COMEPLTED = 0;
    private SurfaceView surface;
    private Button btn_show_count;
    private FrameLayout videoLayout;
    private TextView btn_show_ccount;
    private SurfaceHolder surfaceHolder;
    /**
     * player shows the current part's video and loops it on the surface. musicPlayer loops the
     * background track. Both are reset and refilled on each start, not recreated.
     */
    private MediaPlayer player,musicPlayer;
    /**
     * Local path of the current part's video, rebuilt by getMediaPath whenever currindex changes.
     */
    private String datasource;
    private String backmusic;
    private TextView btn_show_tcount;
    private Button btn_show_repeat;
    private Subscription countSubscribe;
    private ExecutorService getVoicesService;
    private ScheduledExecutorService timerCal;
    /**
     * Runs go321 once per second. It stops itself after "go" and is also shut down by pause,
     * playNext and end.
     */
    private ScheduledExecutorService timerCount;
    /**
     * Loads one clip of soundResource per second in soundPoll. A new executor is created on every
     * soundPoll call.
     */
    private ScheduledExecutorService soundExecutor;
    //当前时间，播放动作数
    private int currindex,repeatNum,currVedioIndex,currMusicIndex;

    private TextView tv_show_line;
    /**
     * Reps counted so far across all parts. It is the numerator of the progress bar against
     * loop_num, and getCurrPlayNums recomputes it when the user skips parts.
     */
    private int curr_num;
    private ProgressBar pb_vedio_show_pg;
    private TextView tv_current_vedio;
    private TextView tv_next_vedio;
    private TextView tv_show_brief;
    /**
     * Total used as the progress denominator, taken from the intent or the saved state.
     */
    private int loop_num;
    /**
     * Checked by every timer tick and by the voice and countdown callbacks so that they do nothing
     * while playback is stopped. pause sets it, resume clears it.
     */
    private boolean isPause;
    private Dialog dialog_quit;
    private Dialog dialog_pause;
    private ImageButton ib_show_quit;
    /**
     * Becomes true once the first count clip has been loaded and the video rewound for count 1. It
     * stops setNums(1) from repeating that on each of the many ticks before the first gap.
     * playNext clears it.
     */
    private boolean isFirstSound;
    private LinearLayout ll_show_brief;
    private TextView tv_show_timer;
    /**
     * Milliseconds from finished parts. playNext adds the last part's tick count, and goToCount
     * adds it to currMillSeconds so the on-screen clock keeps running across parts.
     */
    private long baseMillSeconds = 0;
    /**
     * Tick counter of the current part. It starts at 1, rises by one per addCount call, and is
     * reset to 1 by playNext.
     */
    private long currMillSeconds = 1;
    private ScheduledExecutorService executor;
    /**
     * Voice players that are still live, keyed by voice URL or by PREVOICE for the lead-in.
     * Completion listeners remove their own entry, so an entry that remains means that voice has
     * not finished.
     */
    private Map<String, MediaPlayer> voicePlayerMap = new HashMap<>();
    /**
     * Playback positions recorded by pauseVoicePlayer under the same keys. They are used to seek
     * when a voice restarts, and cleared when a new part starts.
     */
    private Map<String,Integer> voiceCurrindexMap=new HashMap<>();
    /**
     * Cue voices of the current part, keyed by start time in milliseconds. addCount looks up the
     * exact tick, so a voice at 5 s fires on tick 5000.
     */
    private Map<Long, LifeVoice> voicemap = new HashMap<>();
    private List<VedioPart> vedioParts = new ArrayList<>();
    /**
     * Countdown value shown by go321. 3, 2 and 1 appear as text, 0 shows "go", and -1 hides the
     * button and starts counting. playNext resets it to 3.
     */
    private int currSencod=3;
    /**
     * Becomes true once startVoice has started a timed voice, or when the part has no countdown.
     * resume uses it to decide between replaying the first voice and restarting the countdown or
     * the counter.
     */
    private boolean isPreVoiceEnd=false;
    /**
     * True once the 3-2-1-go countdown has finished and timerCal is running, or at once for parts
     * without a countdown. In resume it separates the countdown stage from the counting stage.
     */
    private boolean firstIsEnd;
    /**
     * URL of the voice at start time 0. resume uses it to check whether that voice's player is
     * still held in voicePlayerMap.
     */
    private String firstVoiceUrl;
    /**
     * False while a clip load requested by soundPoll is pending, and true after onLoadComplete has
     * played it. pause uses it to choose which StreamID slot to pause.
     */
    private boolean soundIsAdd;
    /**
     * Count clips. Count n plays soundNumer[n - 1], so the array's thirty entries bound the index,
     * and getSoundArray reads repeat_num - 1 from it. For example, a repeat_num of 12 reads
     * soundNumer[11].
     */
    private int[] soundNumer={R.raw.v1,R.raw.v2,R.raw.v3,R.raw.v4,R.raw.v5,R.raw.v6
            ,R.raw.v7,R.raw.v8,R.raw.v9,R.raw.v10,R.raw.v11,R.raw.v12,R.raw.v13,
    R.raw.v14,R.raw.v15,R.raw.v16,R.raw.v17,R.raw.v18,R.raw.v19,R.raw.v20,R.raw.v21,R.raw.v22,R.raw.v23,R.raw.v24,R.raw.v25
            ,R.raw.v26,R.raw.v27,R.raw.v28,R.raw.v29,R.raw.v30};
    /**
     * Built with at most 7 simultaneous streams, matching the seven countdown clips.
     */
    private  SoundPool sndPool;
    /**
     * Slot of soundResource that is to be played next. onLoadComplete advances it from 0 to 7, and
     * playNext resets it to 0.
     */
    private int currentSoundIndex;
    /**
     * Stream ids returned by sndPool.play for each countdown slot, kept so pause can pause the one
     * that is sounding.
     */
    int[] StreamID = new int[7];
    private int vedioId;
    /**
     * 0 means one count per full play of the video, and 1 means one count per second, as set by
     * getTimegap.
     */
    private int timeType;
    /**
     * Milliseconds per count, used by goToCount as the divisor of the tick counter.
     */
    private long timeGap;
    private long duration;
    private VedioUtil vedioUtil;
    /**
     * The seven clips for soundPoll, filled by getSoundArray. Slot 1 depends on the current part's
     * repeat count, and the other slots are fixed.
     */
    private int[] soundResource;
    private int lastCurrNums;
    private MBatInfoReceiver mBatInfoReceiver;
    private int statuVisible;
    /**
     * Runs the delayed layout work in initView on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * 屏幕的朝向
     * 0：portrait
     * 1：landscape
     */
    private int orition;
    /**
     * Video height and width, read from vedioUtil. They keep the video's aspect ratio when the
     * surface is sized for portrait.
     */
    private int vedioheight;
    private int vediowidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception in the setup steps is only printed, which leaves the activity in whatever
        // state it had reached.
        try {
            //设置窗口标志：保持屏幕常亮
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            StatuBarUtil.hideStatusBar(this);
            setContentView(R.layout.activity_vedio_show);
            // The receiver is unregistered in end(). Screen-off pauses playback through it.
            regesterScreenReceiver();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Must run before initData and initView, because both read vedioParts.get(currindex).
            receiveData(savedInstanceState);
            initData();
            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void regesterScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mBatInfoReceiver = new MBatInfoReceiver();
        registerReceiver(mBatInfoReceiver, filter);
    }

    /**
     * getTimegap creates vedioUtil from datasource, so datasource must be set first and the width
     * and height can only be read afterwards.
     */
    private void initData() {
        datasource=getMediaPath();
        getTimegap();
        vediowidth = vedioUtil.getWidth();
        vedioheight = vedioUtil.getHeight();
        sndPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
        sndPool.setOnLoadCompleteListener(this);
        soundResource = new int[7];
        // Needs soundPool's clip list ready before startCount may call soundPoll.
        getSoundArray();
        // Starts the cue chain off the main thread. The video itself starts separately, once
        // surfaceCreated fires.
        startCount();
    }

    /**
     * Type 0 makes one count last the whole video, and type 1 makes it last 1000 ms. For example,
     * a 4000 ms clip of type 0 gives a timeGap of 4000, so the count rises every 4000 ticks. Any
     * other type leaves timeGap at 0.
     */
    private void getTimegap() {
        vedioUtil = new VedioUtil(datasource);
        duration = vedioUtil.getDurition();
        timeType = vedioParts.get(currindex).getTime_type();
        timeGap = 0;
        switch (timeType) {
            case 0:
                timeGap = duration;
                break;
            case 1:
                timeGap = 1000;
                break;
        }
        LogUtil.e("时间类型，时间间隔：",timeType+","+timeGap);
    }

    /**
     * Fills the seven slots in the order they are played. Slot 1 is the current part's repeat
     * count as a clip: a repeat_num of 10 gives soundNumer[9].
     */
    private void getSoundArray() {
        for (int i = 0; i < soundResource.length; i++) {
            switch (i) {
            case 0:
                soundResource[0] = R.raw.gong;
                break;
            case 1:
                soundResource[1] = soundNumer[vedioParts.get(currindex).getRepeat_num()-1];
                break;
            case 2:
                soundResource[2] = R.raw.ci;
                break;
            case 3:
                soundResource[3] = R.raw.v3;
                break;
            case 4:
                soundResource[4] = R.raw.v2;
                break;
            case 5:
                soundResource[5] = R.raw.v1;
                break;
            case 6:
                soundResource[6] = R.raw.go;
                break;
            }
        }
    }

    /**
     * 接受数据并初始化
     */
    private void receiveData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currVedioIndex = savedInstanceState.getInt("currVedioIndex");
            currindex = savedInstanceState.getInt("currindex");
            vedioId = savedInstanceState.getInt("vedioId");
            loop_num = savedInstanceState.getInt("loop_num");
            backmusic = savedInstanceState.getString("backmusic");
            List<VedioPart> templist = (List<VedioPart>) savedInstanceState.getSerializable("vedioParts");
            if (templist != null && templist.size() > 0) {
                vedioParts.clear();
                vedioParts.addAll(templist);
            }
        } else {
            vedioId = getIntent().getIntExtra("vedioId", -1);
            loop_num = getIntent().getIntExtra("loop_num", -1);
            backmusic = getIntent().getStringExtra("backmusic");
            List<VedioPart> tvedioParts = (List<VedioPart>) getIntent().getSerializableExtra("vedioparts");
            vedioParts.clear();
            vedioParts.addAll(tvedioParts);
            LogUtil.e("vedioshow","viewparts:"+vedioParts.size());
            currindex = 0;
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        surface = (SurfaceView) findViewById(R.id.sv_show_viedio);
        surface.setOnClickListener(this);
        surfaceHolder = surface.getHolder();
        surfaceHolder.addCallback(this);
        ImageButton ib_show_last = (ImageButton) findViewById(R.id.ib_show_last);
        ib_show_last.setOnClickListener(this);

        ImageButton ib_show_next = (ImageButton) findViewById(R.id.ib_show_next);
        ib_show_next.setOnClickListener(this);

        btn_show_count = (Button) findViewById(R.id.btn_show_count);
        btn_show_ccount = (TextView) findViewById(R.id.btn_show_ccount);
        btn_show_tcount = (TextView) findViewById(R.id.btn_show_tcount);
        btn_show_repeat = (Button) findViewById(R.id.btn_show_repeat);
        setRepeatMessage();

        ImageButton ib_show_switch = (ImageButton) findViewById(R.id.ib_show_switch);
        ib_show_switch.setOnClickListener(this);

        pb_vedio_show_pg = (ProgressBar) findViewById(R.id.pb_vedio_show_pg);
        tv_current_vedio = (TextView) findViewById(R.id.tv_current_vedio);
        tv_next_vedio = (TextView) findViewById(R.id.tv_next_vedio);


        //亮出梦棒
        ll_show_brief = (LinearLayout) findViewById(R.id.ll_show_brief);
        tv_show_brief = (TextView) findViewById(R.id.tv_show_brief);
        setMengbangView();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //设置时间
                tv_show_timer = (TextView) findViewById(R.id.tv_show_timer);
                // Places the timer at the bottom-right corner: screen width minus 25 dp, the
                // timer's own width and the navigation bar height. The top is screen height minus
                // 10 dp and the timer height.
                int left = ScreenUtil.getScreenWidth(VedioShowActivity.this) - DensityUtil.dip2px(LifeApplication.mInstance, 25)
                        - tv_show_timer.getWidth() - ScreenUtil.getNavigationBarHeight(VedioShowActivity.this);
                int top = ScreenUtil.getScreenHeight(VedioShowActivity.this)
                        - DensityUtil.dip2px(LifeApplication.mInstance, 10) - tv_show_timer.getHeight();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(left, top, 0, 0);
                tv_show_timer.setLayoutParams(layoutParams);
                tv_show_timer.setText("00:00");
                //设置线
                tv_show_line = (TextView) findViewById(R.id.tv_show_line);
                int[] location = new int[2];
                Rect rect = new Rect();
                LinearLayout ll_show_actionname = (LinearLayout) findViewById(R.id.ll_show_actionname);
                ll_show_actionname.getLocationOnScreen(location);
                rect.left = ll_show_actionname.getLeft();
                rect.top = ll_show_actionname.getTop();
                rect.right = ll_show_actionname.getRight();
                rect.bottom = ll_show_actionname.getBottom();
                int xLocation = location[0];
                int yLocation = location[1];
                // The divider is half a dp tall. Its top margin is the action-name block's height
                // plus its on-screen y plus 8 dp, so it sits just under that block.
                LinearLayout.LayoutParams line_params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(VedioShowActivity.this,0.5f));
                line_params.setMargins(xLocation,rect.bottom-rect.top+yLocation+DensityUtil.dip2px(VedioShowActivity.this,8),rect.left,0);
                tv_show_line.setLayoutParams(line_params);
            }
        },100);
        if (vedioParts.size() > 0) {
            tv_current_vedio.setText(vedioParts.get(currindex).getTitle());
            // A "next" title is shown only when there is more than one part. Otherwise the label
            // is hidden but still takes its space.
            if (vedioParts.size() > 1) {
                tv_next_vedio.setText("下一个:" + vedioParts.get(currindex + 1).getTitle());
            } else {
                tv_next_vedio.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the part's caption in a panel one third of the screen wide. An empty caption leaves
     * the panel as it was. goToCount hides the panel after 10 s of the part.
     */
    private void setMengbangView() {
        String text = vedioParts.get(currindex).getCaption();
        if (!TextUtils.isEmpty(text)) {
            int ll_widht = ScreenUtil.getScreenWidth(this) / 3;
            FrameLayout.LayoutParams ll_show_layoutParams = new FrameLayout.LayoutParams(ll_widht, ViewGroup.LayoutParams.MATCH_PARENT);
            ll_show_layoutParams.setMargins(0, 0, 0, 0);
            ll_show_brief.setLayoutParams(ll_show_layoutParams);
            ll_show_brief.setVisibility(View.VISIBLE);
            tv_show_brief.setText(text);
        }
    }

    /**
     * Only hides the panel. It is called from the main thread via goToCount.
     */
    private void startBreifAnamation(LinearLayout ll_show_brief) {
        ll_show_brief.setVisibility(View.GONE);
    }

    /**
     * Sets repeatNum from the current part, shown as counts (type 0) or seconds (type 1).
     */
    private void setRepeatMessage() {
        // Also refreshes timeType and repeatNum for the new part. goToCount and setNums compare
        // against repeatNum, so this must run before counting resumes.
        timeType = vedioParts.get(currindex).getTime_type();
        repeatNum = vedioParts.get(currindex).getRepeat_num();
        switch (timeType) {
            case 0:
                btn_show_repeat.setText("一组".concat(String.valueOf(repeatNum)).concat("次"));
                break;
            case 1:
                btn_show_repeat.setText("一组".concat(String.valueOf(repeatNum)).concat("秒"));
                break;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 释放语音播放器
     */
    private void releaseVoicePlayer(final OnVoicePlayerIsRemovedLisienter onVoicePlayerIsRemovedLisienter) {
        voicemap.clear();
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //循环销毁语音播放器
                    Iterator<HashMap.Entry<String, MediaPlayer>> voiceIterator = voicePlayerMap.entrySet().iterator();
                    while (voiceIterator.hasNext()) {
                        HashMap.Entry<String, MediaPlayer> entry = voiceIterator.next();
                        MediaPlayer tempPlayer = entry.getValue();
                        if (tempPlayer != null) {
                            tempPlayer.release();
                        }
                        voiceIterator.remove();
                    }
                    if (onVoicePlayerIsRemovedLisienter != null) {
                        onVoicePlayerIsRemovedLisienter.voicePlayerIsRemoved();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * reset is required before a reused MediaPlayer takes a new data source. The seek to
     * currVedioIndex continues from the position surfaceDestroy saved, and music then resumes at
     * its own saved position. With looping on, the video keeps running until counting ends the
     * part.
     */
    private void startActivityVedio() {
        try {
            if (player == null) {
                player = new MediaPlayer();
            }
            player.setOnCompletionListener(this);
            player.reset();
            player.setLooping(true);
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(datasource);
            player.prepare();
            player.seekTo(currVedioIndex);
            player.start();
            startMusic();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty backmusic uses the bundled track; otherwise the file must already be in the
     * download folder. Volume defaults to full (1.0) when no preference has been saved.
     */
    private void startMusic() throws IOException {
        if (musicPlayer == null) {
            musicPlayer = new MediaPlayer();
        }
        musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        // Resetting lets the same player be refilled on every resume. Volume is read here only, so
        // a changed music slider takes effect the next time this runs.
        musicPlayer.reset();
        musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (TextUtils.isEmpty(backmusic)) {
            musicPlayer.setDataSource(LifeApplication.mInstance.getApplicationContext(),
                    UriUtil.resourceIdToUri(LifeApplication.mInstance.getApplicationContext(),R.raw.back));
        } else {
            musicPlayer.setDataSource(getVoicePath(backmusic));
        }
        musicPlayer.prepare();
        musicPlayer.setVolume(Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "backMusicLeftVolume", 1.0f)))
                , Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "backMusicRightVolume", 1.0f))));
        musicPlayer.setLooping(true);
        // Continues from the position surfaceDestroy stored, or from 0 at the first start.
        musicPlayer.seekTo(currMusicIndex);
        musicPlayer.start();
    }

    /**
     * Runs on its own thread and takes one of three routes. A countdown part with voices fills
     * voicemap and plays the lead-in. For example, voices at 0 s and 5 s become keys 0 and 5000. A
     * countdown part without voices goes straight to the clip countdown. Any other part sets all
     * three stage flags and starts the counter.
     */
    private void startCount() {
        //清空缓存区
        voicemap.clear();
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //获得当前视频
                if (vedioParts != null && vedioParts.size() > 0) {
                    VedioPart vediopart = vedioParts.get(currindex);
                    List<LifeVoice> voices = vediopart.getVoices();
                    //开始语音播放
                    if (vediopart.getIs_countdown() == 1) {
                        if (voices != null && voices.size() > 0) {
                            for (int i = 0; i < voices.size(); i++) {
                                LifeVoice lifevoice = voices.get(i);
                                //将秒转换成毫秒
                                voicemap.put((long) (lifevoice.getStart_time() * 1000), lifevoice);
                            }
                            //播放视频前置语音
                            MediaPlayer voicePlayer = new MediaPlayer();
                            // Registered before playing so that pause and resume can find, stop
                            // and restart the lead-in under PREVOICE.
                            voicePlayerMap.put(PREVOICE, voicePlayer);
                            playPreVoice(voicePlayer);
                        } else {
                            soundPoll();
                        }
                    } else {
                        isPreVoiceEnd = true;
                        soundIsAdd = true;
                        firstIsEnd = true;
                        timerCal();
                    }
                }
            }
        });
    }

    /**
     * Picks the lead-in clip by position. Part 0 gets the first clip, the last part gets the last
     * clip, and every other part gets the next clip; a session of one part counts as first. On
     * completion the player removes itself and the first timed voice starts. A completion while
     * paused is ignored, and reStartVoice replays the lead-in later.
     */
    private void playPreVoice(MediaPlayer voicePlayer) {
        Uri intentUri = UriUtil.resourceIdToUri(LifeApplication.mInstance.getApplicationContext(),R.raw.next);
        try {
            if (currindex == 0) {
                intentUri = UriUtil.resourceIdToUri(LifeApplication.mInstance.getApplicationContext(),R.raw.first);
            } else if (currindex == vedioParts.size() - 1) {
                intentUri = UriUtil.resourceIdToUri(LifeApplication.mInstance.getApplicationContext(),R.raw.last);
            }
            voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if(mp!=null&&!isPause) {
                        voicePlayerMap.remove(PREVOICE);
                        mp.release();
                        playFistVoice();
                    }
                }
            });
            voicePlayer.reset();
            voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            voicePlayer.setDataSource(LifeApplication.mInstance.getApplicationContext(), intentUri);
            voicePlayer.setVolume(Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipLeftVolume",1.0f)))
                    ,Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipRightVolume",1.0f))));
            voicePlayer.prepare();
            // Seeks to the position recorded at the last pause, or to 0 when there is none.
            voicePlayer.seekTo(voiceCurrindexMap.get(PREVOICE)==null?0:voiceCurrindexMap.get(PREVOICE));
            voicePlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放第一个提示音频
     */
    private void playFistVoice() {
        //播放第一个提示语音
        LifeVoice lifeVoice = voicemap.get(0l);
        if (lifeVoice != null) {
            firstVoiceUrl = lifeVoice.getVoice_url();
            if (!TextUtils.isEmpty(firstVoiceUrl)) {
                startVoice(lifeVoice);
            }
        }
    }

    /**
     * A new single-thread scheduler fires every millisecond, so currMillSeconds tracks the part's
     * elapsed milliseconds. Ticks while isPause is set are skipped, and pause, playNext and
     * setNums shut it down.
     */
    private void timerCal() {
        try {
            timerCal = Executors.newSingleThreadScheduledExecutor();
            timerCal.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (!isPause) {
                        addCount();
                    }
                }
            }, 0, 1, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the activity, the same lock used by goToCount and onLoadComplete. The voice
     * lookup needs an exact millisecond key, and the counter advances only after the count and the
     * clock have been updated.
     */
    public synchronized void addCount() {
        try {
            LifeVoice lifeVoice = voicemap.get(currMillSeconds);
            if (lifeVoice != null) {
                startVoice(lifeVoice);
            }
            goToCount();
            currMillSeconds++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only when playing, then releases. Passing null does nothing.
     */
    private void releasePlayer(MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.e("vedioshow","surfaceCreated");
        try {
            startActivityVedio();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.e("vedioshow","surfaceDestroyed");
        try {
            surfaceDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions are saved only when the player was playing. Otherwise the last saved position
     * stays, which startActivityVedio and startMusic seek to.
     */
    private void surfaceDestroy() {
        //停止视频和背景音乐
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
                currVedioIndex = player.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.stop();
                currMusicIndex = musicPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each voice gets a fresh player registered under its URL, and starting any timed voice marks
     * the lead-in stage as over.
     */
    private void startVoice(LifeVoice lifeVoice) {
        try {
            final String voiceurl = lifeVoice.getVoice_url();
            MediaPlayer voicePlayer = new MediaPlayer();
            voicePlayerMap.put(voiceurl, voicePlayer);
            isPreVoiceEnd = true;
            startVoicePlayer(voiceurl, voicePlayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When any timed voice finishes, its player is removed and released and soundPoll is called.
     * After the countdown has run, currentSoundIndex is 7, so that poller shuts itself down on its
     * first tick.
     */
    private void startVoicePlayer(final String voiceurl, MediaPlayer voicePlayer) throws IOException {
        voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != null) {
                    voicePlayerMap.remove(voiceurl);
                    mp.release();
                    soundPoll();
                }
            }
        });
        voicePlayer.reset();
        voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Plays the file already in the download folder, named from the voice URL's hash.
        voicePlayer.setDataSource(getVoicePath(voiceurl));
        voicePlayer.setVolume(Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipLeftVolume",1.0f)))
                ,Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipRightVolume",1.0f))));
        voicePlayer.prepare();
        voicePlayer.seekTo(voiceCurrindexMap.get(voiceurl)==null?0:voiceCurrindexMap.get(voiceurl));
        voicePlayer.start();
    }

    /**
     * Every second, requests a load of the clip at currentSoundIndex. The index is advanced only
     * in onLoadComplete, which also plays the clip. Once all seven slots are done, the executor
     * stops itself.
     */
    private void soundPoll() {
        soundExecutor = Executors.newSingleThreadScheduledExecutor();
        soundExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                soundIsAdd = false;
                if(currentSoundIndex>soundResource.length-1){
                        if(soundExecutor!=null)
                        soundExecutor.shutdownNow();
                    }else {
                        sndPool.load(VedioShowActivity.this, soundResource[currentSoundIndex], 1);
                    }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Countdown clips are played into StreamID at their slot. Once four have played (gong, repeat
     * count, ci, v3), the count button appears and go321 starts. Count clips loaded later by
     * setNums arrive when the index is already 7, so they take the else branch and are just
     * played. Priority 7, no loop, normal rate.
     */
    @Override
    public void onLoadComplete(final SoundPool soundPool, final int sampleId, int status) {
        try {
            synchronized (VedioShowActivity.this) {
                if (currentSoundIndex < soundResource.length) {
                    StreamID[currentSoundIndex] = sndPool.play(sampleId, Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipLeftVolume",1.0f)))
                            ,Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipRightVolume",1.0f))), 7, 0, 1.0f);
                    currentSoundIndex++;
                    soundIsAdd = true;
                    if (currentSoundIndex == 4) {
                        btn_show_count.setVisibility(View.VISIBLE);
                        go321();
                    }
                } else {
                    sndPool.play(sampleId, Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipLeftVolume",1.0f)))
                            ,Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipRightVolume",1.0f))), 7, 0, 1.0f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放3，2，1，go
     */
    private void go321() {
        // Each tick posts to the main thread. Starting from 3, ticks show 3, 2 and 1, the fourth
        // shows "go", and the fifth hides the button, stops this timer, marks the countdown done
        // and starts the counter. A paused tick leaves currSencod unchanged.
        timerCount = Executors.newSingleThreadScheduledExecutor();
        timerCount.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                      if(!isPause) {
                          LogUtil.e("vedioshow","currSencod:"+currSencod);
                          if (currSencod == 0) {
                              btn_show_count.setText("go");
                          } else if (currSencod == -1) {
                              btn_show_count.setVisibility(View.GONE);
                              timerCount.shutdownNow();
                              firstIsEnd = true;
                              timerCal();
                          } else {
                              btn_show_count.setText(String.valueOf(currSencod));
                          }
                          currSencod--;
                      }
                   }
               });
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * nums = currMillSeconds / timeGap. With a timeGap of 1000 and a repeatNum of 10, ticks 1 to
     * 999 give setNums(1), tick 1000 gives setNums(2), and tick 10000 gives setNums(11). That last
     * value is repeatNum + 1, which ends the part in setNums.
     */
    private void goToCount() {
        synchronized (this) {
            long nums = currMillSeconds / timeGap;
            if ((currMillSeconds % timeGap == 0 || currMillSeconds<timeGap) && nums<=repeatNum) {
                setNums(1 + nums);
            }
            long timemillseconds = baseMillSeconds + currMillSeconds;

            //每整秒刷新时间，十秒后梦棒消失
            if (timemillseconds % 1000 == 0) {
                // The condition is checked again on the main thread because the tick that queued
                // the hide has moved on by then.
                if (currMillSeconds >= 10 * 1000 && ll_show_brief.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currMillSeconds >= 10 * 1000 && ll_show_brief.getVisibility() == View.VISIBLE) {
                                startBreifAnamation(ll_show_brief);
                            }
                        }
                    });

                }
                int min = (int) (timemillseconds / (1000 * 60));
                int sec = (int) (timemillseconds % (1000 * 60)) / 1000;
                String ssec;
                String smin;
                if (min > 9) {
                    smin = String.valueOf(min);
                } else {
                    smin = "0".concat(String.valueOf(min));
                }
                if (sec > 9) {
                    ssec = String.valueOf(sec);
                } else {
                    ssec = "0".concat(String.valueOf(sec));
                }

                setTimers(smin, ssec);
            }

        }
    }

    /**
     * Posts the text to the main thread because goToCount runs on the timer thread.
     */
    private void setTimers(final String smin, final String ssec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_show_timer.setText(smin.concat(":").concat(ssec));
            }
        });
    }

    /**
     * Count 1 loads the first clip once and rewinds the video so the first rep lines up. Each
     * higher count loads clip n - 1, raises curr_num and refreshes the progress bar. repeatNum + 1
     * ends the part: after a one-second sleep on the main thread it moves to the next part, or on
     * the last part stops the counter and reports the session.
     */
    private void setNums(final long nums) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nums <= repeatNum) {
                    btn_show_ccount.setText(String.valueOf(nums));
                    btn_show_tcount.setText("/".concat(String.valueOf(repeatNum)));
                    if (!isFirstSound) {
                        isFirstSound = true;
                        sndPool.load(VedioShowActivity.this, soundNumer[0], 1);
                        player.seekTo(0);
                    }
                    if (nums > 1) {
                        int n = Long.valueOf(nums).intValue();
                        sndPool.load(VedioShowActivity.this,soundNumer[n-1], 1);
                        curr_num++;
                        showTimeProgress();
                    }
                }
                if (nums == repeatNum + 1) {
                    try {
                        Thread.sleep(1000);
                        if (currindex < vedioParts.size() - 1) {
                            playNextVedio();
                        } else {
                            // endExcerise is reached only when timerCal exists, which holds once
                            // counting has started.
                            if (timerCal != null) {
                                timerCal.shutdownNow();
                                endExcerise();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends the completion for vedioId on an io thread and handles the result on the main thread.
     * Only onNext opens the detail screen with is_end set and finishes this one. An error is only
     * logged, and the activity stays open.
     */
    private void endExcerise() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.activityCompleted(vedioId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("训练结束","完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("训练结束","错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("训练结束",stringCommonData.getMsg());
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"训练结束");
                        startActivity(new Intent(VedioShowActivity.this,VedioDetailActivity.class)
                                .putExtra("VEDIO_ID",vedioId).putExtra("is_end",true));
                        finish();
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same keys that receiveData reads back. The list is the ArrayList field, which
        // can be stored as Serializable.
        super.onSaveInstanceState(outState);
        outState.putInt("currVedioIndex", currVedioIndex);
        outState.putInt("currindex", currindex);
        outState.putInt("vedioId", vedioId);
        outState.putInt("loop_num", loop_num);
        outState.putString("backmusic", backmusic);
        outState.putSerializable("vedioParts", (Serializable) vedioParts);
    }

    /**
     * Builds Downloads/Life++/v{vedioId}v{hash}.mp3 from the URL's hashCode, which can be
     * negative. For example, a vedioId of 12 with a hash of -345 gives "v12v-345.mp3".
     */
    private String getVoicePath(String voice_url) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                File.separator + "Life++" + File.separator + "v" + vedioId + "v"+voice_url.hashCode()+ ".mp3";
    }

    /**
     * Same naming as getVoicePath, but with .mp4 and the current part's file URL.
     */
    private String getMediaPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                File.separator + "Life++" + File.separator + "v" + vedioId + "v"+vedioParts.get(currindex).getFileUrl().hashCode()+ ".mp4";
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Callback that releaseVoicePlayer runs on its worker thread once every voice player has been
     * released.
     */
    interface OnVoicePlayerIsRemovedLisienter {
        void voicePlayerIsRemoved();
    }

    /**
     * Past the last part, the index is clamped back, a toast is shown and the current part's video
     * is restarted. Otherwise the repeat text, the media and cue chain, the progress bar and the
     * titles are switched to the new part. setRepeatMessage comes first so repeatNum is ready
     * before counting starts.
     */
    private void playNextVedio() {
        //切换到下一个动作
        currindex++;
        if (currindex > vedioParts.size() - 1) {
            currindex = vedioParts.size() - 1;
            ToastUtil.toast(this, "已经是最后一个了");
            resume();
            startActivityVedio();
        } else {
            setRepeatMessage();
            playNext();
            showTimeProgress();
            showVedioTitle();
        }
    }

    /**
     * Percent of reps done over the session, with integer truncation. For example, a curr_num of
     * 15 and a loop_num of 60 gives 25. The countdown button is hidden as well.
     */
    private void showTimeProgress() {
        btn_show_count.setVisibility(View.GONE);
        //设置进度
        int vedioprogress = (int) (curr_num * 100.0 / loop_num);
        pb_vedio_show_pg.setProgress(vedioprogress);
    }

    /**
     * The parameter shadows the field and is changed only locally. curr_num becomes the sum of
     * repeat_num for parts 0 up to a target index. Previous (flag 0) targets currindex - 2: from
     * part 3 it sums parts 0 and 1, the reps before part 2. From part 1 the target is -1, which
     * gives 0. Next (flag 1) targets currindex itself. From part 0 with flag 0, or from the last
     * part with flag 1, curr_num is left unchanged.
     */
    private void getCurrPlayNums(int currindex, int flag) {
        //flag为0点击上一个
        if (flag == 0) {
            if (currindex > 0) {
                currindex = currindex - 2;
            } else {
                return;
            }
        } else {
            if (currindex >= vedioParts.size() - 1) {
                return;
            }
        }
        curr_num = 0;
        if (currindex >= 0) {
            for (int i = 0; i < vedioParts.size(); i++) {
                curr_num += vedioParts.get(i).getRepeat_num();
                if (i == currindex) {
                    break;
                }
            }
        } else {
            return;
        }
    }

    /**
     * Clears the count display, because the new part's count only appears once setNums runs.
     */
    private void showVedioTitle() {
        btn_show_ccount.setText("");
        btn_show_tcount.setText("");
        tv_current_vedio.setText(vedioParts.get(currindex).getTitle());
        if (currindex + 1 <= vedioParts.size() - 1) {
            tv_next_vedio.setText("下一个:".concat(vedioParts.get(currindex + 1).getTitle()));
            tv_next_vedio.setVisibility(View.VISIBLE);
        } else {
            tv_next_vedio.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors playNextVedio. Below part 0 it clamps to part 0, shows a toast and restarts the
     * current video.
     */
    private void playLastVedio() {
        currindex--;
        if (currindex < 0) {
            currindex = 0;
            ToastUtil.toast(this, "这是第一个");
            resume();
            startActivityVedio();
        } else {
            setRepeatMessage();
            playNext();
            showTimeProgress();
            showVedioTitle();
        }
    }

    @Override
    public void onResume() {
        // The pause dialog is dismissed first so that playback resumes without it showing.
        super.onResume();
        if(dialog_pause!=null&&dialog_pause.isShowing()){
            dialog_pause.dismiss();
        }
        resume();
    }

    /**
     * Acts only when paused, and only once the lead-in player is gone. If isPreVoiceEnd is false,
     * the first voice is replayed. If it is true and the first voice's player is gone, the stage
     * decides what to do: the countdown stage restarts the clip poller, plus go321 when more than
     * three clips have already played, and the counting stage steps the tick counter back by the
     * saved video position and restarts the counter.
     */
    private void resume() {
        LogUtil.e("resume",isPause+","+(voicePlayerMap.get(PREVOICE)==null)+","+isPreVoiceEnd+","+(voicePlayerMap.get(firstVoiceUrl)==null));
        if(isPause) {
            if (voicePlayerMap.get(PREVOICE) == null) {
                if (isPreVoiceEnd) {
                    if (voicePlayerMap.get(firstVoiceUrl) == null) {
                        //播放3，2，1，go阶段
                        if (!firstIsEnd) {
                            soundPoll();
                            if (currentSoundIndex > 3) {
                                go321();
                            }
                        } else {
                            //梦棒阶段
                            currMillSeconds -= currVedioIndex;
                            timerCal();
                        }
                    }
                } else {
                    playFistVoice();
                }
            }
        }
        // Cleared on every call, paused or not. Any voice players still held are then rebuilt from
        // their saved positions.
        isPause = false;
        reStartVoice();
    }

    /**
     * On a new thread, each held voice player is rebuilt. PREVOICE gets the lead-in clip, and
     * every other key is treated as a voice URL and replayed from the downloaded file, each from
     * its recorded position.
     */
    private void reStartVoice() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //循环重启语音播放器
                Iterator<HashMap.Entry<String, MediaPlayer>> voiceIterator = voicePlayerMap.entrySet().iterator();
                while (voiceIterator.hasNext()) {
                    HashMap.Entry<String, MediaPlayer> entry = voiceIterator.next();
                    String url = entry.getKey();
                    MediaPlayer tempPlayer = entry.getValue();
                    if (tempPlayer != null) {
                        try {
                            if (!PREVOICE.equals(url)) {
                                startVoicePlayer(url,tempPlayer);
                            } else {
                               playPreVoice(tempPlayer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.e("vedioshow","onpause");
        // pause also runs for the screen-off broadcast and for taps on the video, so it can be
        // called more than once.
        pause();
    }

    /**
     * The flag is set first so that timer ticks already queued skip their work. Countdown clips
     * stop too. If the last requested load was played, the sounding stream is at currentSoundIndex
     * - 1, and otherwise it is at currentSoundIndex. Only slots up to 6 are paused.
     */
    private void pause() {
        isPause = true;
        if(executor!=null){
            executor.shutdownNow();
        }
        if(timerCal!=null) {
            timerCal.shutdownNow();
        }
        if(timerCount!=null) {
            timerCount.shutdownNow();
        }
        if (soundExecutor != null) {
            soundExecutor.shutdownNow();
            try {
                if (currentSoundIndex <= 6) {
                    if (soundIsAdd) {
                        sndPool.pause(StreamID[currentSoundIndex - 1]);
                    } else {
                        sndPool.pause(StreamID[currentSoundIndex]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pauseVoicePlayer();
    }

    /**
     * Players are stopped but kept in the map with their position recorded. resume's checks and
     * reStartVoice depend on finding them, and startVoicePlayer and playPreVoice re-prepare them.
     */
    private void pauseVoicePlayer() {
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //循环暂停语音播放器
                Iterator<HashMap.Entry<String, MediaPlayer>> voiceIterator = voicePlayerMap.entrySet().iterator();
                while (voiceIterator.hasNext()) {
                    HashMap.Entry<String, MediaPlayer> entry = voiceIterator.next();
                    String key = entry.getKey();
                    MediaPlayer tempPlayer = entry.getValue();
                    if (tempPlayer != null) {
                        tempPlayer.stop();
                        voiceCurrindexMap.put(key,tempPlayer.getCurrentPosition());
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        end();
    }

    /**
     * The release order is: receiver, then video and music players, then the voice players on a
     * worker thread, then SoundPool, then the counting and countdown timers.
     */
    private void end() {
        unregisterReceiver(mBatInfoReceiver);
        releasePlayer(player);
        releasePlayer(musicPlayer);
        releaseVoicePlayer(new OnVoicePlayerIsRemovedLisienter() {
            @Override
            public void voicePlayerIsRemoved() {

            }
        });
        sndPool.release();
        releaseMap();
        if(timerCal!=null){
            timerCal.shutdownNow();
        }
        if(timerCount!=null){
            timerCount.shutdownNow();
        }
    }

    private void releaseMap() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait keeps the video's ratio: screen width × height / width. For example, a
        // 1080-pixel-wide screen and a 1280×720 video give 1080 × 720 / 1280 = 607. Multiplying
        // first keeps integer division from truncating the ratio to 0.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orition = 0;
            surface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtil.getScreenWidth(this) * vedioheight / vediowidth));
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orition = 1;
            LogUtil.e("宽度：",ScreenUtil.getScreenWidth(this));
            surface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    //切换屏幕方向
    public void change(View v) {
        switch (orition) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Moves everything to the new currindex. It rebuilds the paths, clips and timeGap, and holds
     * isPause set while the old timers are stopped. It then resets the countdown state, adds the
     * old tick count to baseMillSeconds and restarts the counter at 1. The next part's startCount
     * runs only after the old voice players are released, and the video restarts from its
     * beginning.
     */
    private void playNext() {
        try {
            datasource =getMediaPath();
            getSoundArray();
            getTimegap();
            isPause = true;
            if (timerCount != null) {
                timerCount.shutdownNow();
            }
            if(timerCal!=null) {
                timerCal.shutdownNow();
            }
            if (soundExecutor != null) {
                soundExecutor.shutdownNow();
            }
            isFirstSound = false;
            currentSoundIndex = 0;
            baseMillSeconds += currMillSeconds;
            currMillSeconds = 1;
            currSencod = 3;
            btn_show_count.setText(String.valueOf(currSencod));
            setMengbangView();
            firstIsEnd = false;
            soundIsAdd = false;
            isPause=false;
            releaseVoicePlayer(new OnVoicePlayerIsRemovedLisienter() {
                @Override
                public void voicePlayerIsRemoved() {
                    // Runs on the release thread once every voice player of the old part has been
                    // released.
                    startCount();
                }
            });
            voiceCurrindexMap.clear();
            player.reset();
            player.setDataSource(datasource);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the video stops video, music and cues, then shows the pause dialog. The pause
     * dialog's previous and next buttons restart the music first, because the tap had stopped it.
     * getCurrPlayNums must run before the index changes, since it reads the current currindex.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sv_show_viedio:
                try {
                    if (!isPause) {
                        pause();
                        surfaceDestroy();
                    }
                    dialog_pause = DialogUtil.createDialog(this, R.layout.layout_pause, R.style.Dialog,
                            null, false, true, new DialogUtil.OnDialogCreateLisitener() {
                                @Override
                                public void onCreat(View dialogView) {
                                    handlerBackDialogView(dialogView);
                                }
                            });
                    } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ib_show_last:
                getCurrPlayNums(currindex, 0);
                playLastVedio();
                break;
            case R.id.ib_show_switch:
                try {
                    if (!isPause) {
                        pause();
                        surfaceDestroy();
                    } else {
                        resume();
                        startActivityVedio();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ib_show_next:
                getCurrPlayNums(currindex, 1);
                playNextVedio();
                break;
            case R.id.tv_show_end:
                dialog_quit.dismiss();
                back(v);
                break;
            case R.id.tv_show_continue:
                dialog_quit.dismiss();
                break;
            case R.id.ib_pause_last:
                if(dialog_pause!=null)
                dialog_pause.dismiss();
                try {
                    startMusic();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getCurrPlayNums(currindex, 0);
                playLastVedio();
                break;
            case R.id.ib_pause_play:
                if(dialog_pause!=null)
                dialog_pause.dismiss();
                resume();
                startActivityVedio();
                break;
            case R.id.ib_pause_next:
                if(dialog_pause!=null)
                dialog_pause.dismiss();
                try {
                    startMusic();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getCurrPlayNums(currindex, 1);
                playNextVedio();
                break;
            case R.id.ib_show_quit:
                if(dialog_pause!=null)
                dialog_pause.dismiss();
                // Playback resumes first, and the quit dialog then asks for confirmation.
                resume();
                startActivityVedio();
                dialog_quit = DialogUtil.createDialog(this, R.layout.layout_is_quit, R.style.Dialog, null, false, false, new DialogUtil.OnDialogCreateLisitener() {
                    @Override
                    public void onCreat(View dialogView) {
                        handlerDialogView(dialogView);
                    }
                });
                break;
        }
    }

    /**
     * 处理暂停弹窗
     */
    private void handlerBackDialogView(View dialogView) {
        ImageButton ib_pause_play=(ImageButton)dialogView.findViewById(R.id.ib_pause_play);
        ib_pause_play.setOnClickListener(this);
        ImageButton ib_pause_next=(ImageButton)dialogView.findViewById(R.id.ib_pause_next);
        ib_pause_next.setOnClickListener(this);
        ImageButton ib_pause_last=(ImageButton)dialogView.findViewById(R.id.ib_pause_last);
        ib_pause_last.setOnClickListener(this);
        ib_show_quit=(ImageButton)dialogView.findViewById(R.id.ib_show_quit);
        ib_show_quit.setOnClickListener(this);
        SeekBar seekbar_backmusic= (SeekBar)dialogView.findViewById(R.id.seekbar_backmusic);
        seekbar_backmusic.setProgress((int)(Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backMusicLeftVolume",1.0f)))*100));
        seekbar_backmusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(),"backMusicLeftVolume",(float)progress/100);
                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(),"backMusicRightVolume",(float)progress/100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar seekbar_backtip= (SeekBar)dialogView.findViewById(R.id.seekbar_backtip);
        seekbar_backtip.setProgress((int)(Float.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"backTipLeftVolume",1.0f)))*100));
        seekbar_backtip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(),"backTipLeftVolume",(float)progress/100);
                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(),"backTipRightVolume",(float)progress/100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Both buttons go to onClick. "end" dismisses the dialog and leaves the screen through back,
     * and "continue" only dismisses the dialog.
     */
    private void handlerDialogView(View dialogView) {
        TextView tv_show_end = (TextView) dialogView.findViewById(R.id.tv_show_end);
        TextView tv_show_continue = (TextView) dialogView.findViewById(R.id.tv_show_continue);
        //绑定事件
        tv_show_end.setOnClickListener(this);
        tv_show_continue.setOnClickListener(this);
    }

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b=false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if(dialog_pause!=null&&dialog_pause.isShowing()){
                dialog_pause.dismiss();
                resume();
                startActivityVedio();
            }
            if(dialog_quit!=null&&dialog_quit.isShowing()){
                dialog_quit.dismiss(); // 消失
            }else {
                dialog_quit = DialogUtil.createDialog(this, R.layout.layout_is_quit, R.style.Dialog, null, false, false, new DialogUtil.OnDialogCreateLisitener() {
                    @Override
                    public void onCreat(View dialogView) {
                        handlerDialogView(dialogView);
                    }
                });
            }
        }else {
            b=super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * 接收关屏广播
     */
    class MBatInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {  // 开屏
                LogUtil.e("vedioshowactivity",action+","+isPause);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                LogUtil.e("vedioshowactivity",action+","+isPause);
                try {
                    pause();
                    surfaceDestroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                LogUtil.e("vedioshowactivity",action+","+isPause);
                try {
                    if (!isPause) {
                        resume();
                        startActivityVedio();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())){
                LogUtil.e("vedioshowactivity",action+","+isPause);
            }
        }
    }
}
