/*
 * Runs a fitness activity page that loads a summary and a plan list from a server and fills
 * counters, a progress image, the launcher badge and a red "new videos" dot. It reloads whenever
 * the event bus posts -2 or -6. Tapping a list item opens a detail screen, with a 500 ms guard
 * against double taps. play(position) starts a chain of steps: loading dialog, storage
 * permissions, part info request, download through a bound service, then collect and start
 * requests, then the player screen. The fields vedio_id, dialog, parts, saveparts, loop_num and
 * backMusicUrl carry state from one step to the next, and each step reads what an earlier one set.
 * Network calls run on the io scheduler and deliver their results on the main thread, so callbacks
 * can touch views directly.
 */
package com.example.meirongyangyan.fragment;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.meirongyangyan.AllPlanActivity;
import com.example.meirongyangyan.ExceriseRecordActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyListView;
import com.example.meirongyangyan.download.IdownLoadFile;
import com.example.meirongyangyan.entity.ExerciseActivity;
import com.example.meirongyangyan.entity.FirstPage;
import com.example.meirongyangyan.entity.VedioDown;
import com.example.meirongyangyan.entity.VedioPart;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxBus;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.example.meirongyangyan.vedio.DownLoadService;
import com.example.meirongyangyan.vedio.VedioDetailActivity;
import com.example.meirongyangyan.vedio.VedioShowActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The fragment is both the list item listener and the click listener for the footer add view and
 * the more-plan view, and onClick tells them apart by view id.
 */
public class ActivityFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{
    private TextView tv_activity_add;
    private TextView tv_activity_complete;
    private MyListView mlv_activity_plan;
    private TextView tv_activity_addday;
    private TextView tv_activity_addwhat;
    private TextView tv_activity_addmin;
    private TextView tv_activity_addcount;
    private ImageView iv_activity_pb;
    private TextView tv_activity_moreplan;
    private ImageView iv_activity_red;
    private List<ExerciseActivity> myActivitys;
    private CommUseAdapter<ExerciseActivity> adapter;
    /**
     * True from an item tap until the scheduled reset 500 ms later. While it is set, onItemClick
     * ignores taps. The reset writes it from the executor's thread.
     */
    private boolean isClicked;
    /**返回视频文件片段*/
    private List<IdownLoadFile> parts = new ArrayList<IdownLoadFile>();
    private Subscription mSubscription;
    /**
     * Latest video count from the server. It is saved under "vedionum" only when the more-plan
     * view is clicked, and that saved value decides the red dot on later loads.
     */
    private int newNum;
    /**
     * loop_num and backMusicUrl come from the part info reply and go unchanged into the player
     * intent.
     */
    private int loop_num;
    private String backMusicUrl;
    /**
     * Holds only the server's parts, without the VedioDown entry that parts may get at index 0.
     * This is the list handed to the player.
     */
    private ArrayList<VedioPart> saveparts=new ArrayList<VedioPart>();
    /**
     * Loading dialog created by play. Every branch that ends the chain, whether success, error or
     * denial, dismisses it.
     */
    private Dialog dialog;
    /**
     * Set in play and reused by the part request, the download, the collect and start requests,
     * and the player intent.
     */
    private int vedio_id;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Inflated with no parent, so the XML root's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.fragment_activity, null);
        // Order matters. init finds mlv_activity_plan before initdata sets its adapter, and
        // getdata runs last because handlerData writes into myActivitys and the adapter.
        init(view);
        initdata();
        getdata();
        return view;
    }
    private void initdata() {
        // The subscription is kept so onDestroy can unsubscribe it. beforeStart posts -2 itself,
        // so starting an activity also refreshes this page.
        // A view created again for the same fragment drops the subscription of the earlier view.
        if(mSubscription!=null)
            mSubscription.unsubscribe();
        mSubscription = RxBus.getInstance().tObservable(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer s) {
                // Only -2 and -6 cause a reload. Any other Integer on the bus is ignored.
                if(s==-2||-6==s){
                    LogUtil.e("活动页面刷新",s);
                    getdata();
                }
            }
        });
        // handlerData clears and refills this same list instance, then notifies the adapter.
        myActivitys= new ArrayList<>();
        adapter=new CommUseAdapter<>(getActivity(),myActivitys,1);
        mlv_activity_plan.setAdapter(adapter);

    }
    private void init(View view ) {
        // The count row opens the exercise record screen.
        LinearLayout ll_activity_addcount= view.findViewById(R.id.ll_activity_addcount);
        ll_activity_addcount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(),ExceriseRecordActivity.class));
            }
        });
        tv_activity_complete =  view.findViewById(R.id.tv_activity_complete);
        mlv_activity_plan= view.findViewById(R.id.mlv_activity_plan);
        mlv_activity_plan.setOnItemClickListener(this);
        tv_activity_addday=  view.findViewById(R.id.tv_activity_addday);
        tv_activity_addwhat=view.findViewById(R.id.tv_activity_addwhat);
        tv_activity_addmin= view.findViewById(R.id.tv_activity_addmin);
        tv_activity_addcount= view.findViewById(R.id.tv_activity_addcount);
        iv_activity_pb= view.findViewById(R.id.iv_activity_pb);
        tv_activity_moreplan= view.findViewById(R.id.tv_activity_moreplan);
        tv_activity_moreplan.setOnClickListener(this);
        iv_activity_red= view.findViewById(R.id.iv_activity_red);
        //底部加号，直接添加健身活动
        final View vs = LayoutInflater.from(LifeApplication.mInstance.getApplicationContext()).inflate(R.layout.footer_view_add, null);
        AbsListView.LayoutParams layoutParams= new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        vs.setLayoutParams(layoutParams);
        tv_activity_add=  vs.findViewById(R.id.tv_activity_add);
        tv_activity_add.setOnClickListener(this);
        vs.setPadding(0,0,0,0);
        // The footer is added here, before initdata sets the adapter.
        mlv_activity_plan.addFooterView(vs);
        // Hidden right after being added, so the add entry stays registered for clicks but is not
        // shown.
        vs.setVisibility(View.GONE);
    }
    private void getdata() {
        getFirstPage();
    }

    private void getFirstPage() {
        // The result arrives on the main thread. Errors are only logged, so the page keeps
        // whatever values it last showed.
        ServiceFactory.getInstance().createService(RxGankService.class).firstPageInfo(1,20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<FirstPage>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("获取首页信息","完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("获取首页信息","错误"+e.getMessage());

                    }

                    @Override
                    public void onNext(CommonData<FirstPage> firstPageCommonData) {
                        LogUtil.e("获取首页信息",firstPageCommonData.getData());
                        // Only code 1 is applied. Any other code leaves the page unchanged.
                        if(firstPageCommonData.getCode()==1){
                            handlerData(firstPageCommonData);
                        }
                    }
                });
    }
    private void handlerData(CommonData<FirstPage> firstPageCommonData) {
        if(firstPageCommonData!=null){
            FirstPage firstPage = firstPageCommonData.getData();
            if(firstPage!=null){
                tv_activity_addday. setText(String.valueOf(firstPage.getLifeadd()));
                tv_activity_addmin. setText(String.valueOf(firstPage.getToday_need()));
                tv_activity_addcount. setText(String.valueOf(firstPage.getExercise_nums()));
                // The stored value may come back as any Object, so it goes through String before
                // parsing, and it defaults to 0. Example: stored 5 and server 7 shows the dot;
                // once more-plan saves 7, the next load hides it.
                int currnum=  Integer.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"vedionum",0)));
                newNum=firstPage.getVedio_num();
                if(currnum!=newNum){
                    iv_activity_red.setVisibility(View.VISIBLE);
                }else{
                    iv_activity_red.setVisibility(View.GONE);
                }
                // A need of 0 shows the complete label and clears the launcher badge. Otherwise
                // the badge shows the need, so 3 puts 3 on the icon.
                if(firstPage.getToday_need()==0){
                    tv_activity_complete.setVisibility(View.VISIBLE);
                    ShortcutBadger.removeCount(LifeApplication.mInstance.getApplicationContext());
                }else{
                    tv_activity_complete.setVisibility(View.GONE);
                    ShortcutBadger.applyCount(LifeApplication.mInstance.getApplicationContext(),firstPage.getToday_need());
                }
                // Values 0 to 10 pick images p0 to p10. Any other value leaves the previous image
                // in place.
                switch (firstPage.getPic_need()){
                    case 0:
                        iv_activity_pb.setImageResource(R.mipmap.p0);
                        break;
                    case 1:
                        iv_activity_pb.setImageResource(R.mipmap.p1);
                        break;
                    case 2:
                        iv_activity_pb.setImageResource(R.mipmap.p2);
                        break;
                    case 3:
                        iv_activity_pb.setImageResource(R.mipmap.p3);
                        break;
                    case 4:
                        iv_activity_pb.setImageResource(R.mipmap.p4);
                        break;
                    case 5:
                        iv_activity_pb.setImageResource(R.mipmap.p5);
                        break;
                    case 6:
                        iv_activity_pb.setImageResource(R.mipmap.p6);
                        break;
                    case 7:
                        iv_activity_pb.setImageResource(R.mipmap.p7);
                        break;
                    case 8:
                        iv_activity_pb.setImageResource(R.mipmap.p8);
                        break;
                    case 9:
                        iv_activity_pb.setImageResource(R.mipmap.p9);
                        break;
                    case 10:
                        iv_activity_pb.setImageResource(R.mipmap.p10);
                        break;
                }
                List<ExerciseActivity> temp = firstPage.getElist();
                // A null list keeps the current items. An empty list clears them.
                if(temp!=null){
                    myActivitys.clear();
                    myActivitys.addAll(temp);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }
    //进入视频详情页面
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Exceptions from building or starting the intent are printed and not rethrown.
        try {
            if(!isClicked){
                isClicked=true;
                startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), VedioDetailActivity.class)
                        .putExtra("VEDIO_ID",myActivitys.get(position).getVideo_id()));
                //500毫秒后允许再次点击
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        isClicked=false;
                    }
                }, 500, TimeUnit.MILLISECONDS);
                // shutdown stops new tasks but, by the default policy, still runs the already
                // delayed reset, and the thread ends after it.
                executor.shutdown();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /** 循环旋转动画*/
    private ObjectAnimator startRoateAnim(final ImageView iv_activity_paly) {

        // Turns from 0 to 360000 degrees over 1,000,000 ms, which is 1000 turns at one turn per
        // second. The end listener then starts a new animator, so the spin never stops.
        ObjectAnimator anim = ObjectAnimator.ofFloat(iv_activity_paly,
                "rotation", 0f, 360000f);
        anim.setDuration(1000000);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Each restart builds a new animator. The caller holds only the first one
                // returned.
                startRoateAnim(iv_activity_paly);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
        return anim;
    }

    /**
     * Flow: loading dialog, storage permission check, part info request, bound-service download,
     * collect and start requests, then the player. The dialog is dismissed when the start
     * request succeeds or when a step fails.
     */
    public void play(int position) {
        dialog= DialogUtil.createLoadingDialog(getActivity(),"正在初始化播放...");
        // position indexes myActivitys, the list currently shown.
        vedio_id = myActivitys.get(position).getVideo_id();
        requestPowrOfWrite();
    }
    private void requestPowrOfWrite() {
        // Both permissions must already be granted to go straight to the part request.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
            getVedioPartInfo();
        }else{//申请读写权限
            // Requested through the fragment, so the answer comes back to this fragment's
            // onRequestPermissionsResult with request code 0.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},0);
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled. Other codes do nothing here.
        switch (requestCode){
            case 0:
                // Both permissions must be granted. If either is denied, the check runs again,
                // which asks again, unless "don't ask again" was chosen or the request was
                // interrupted (empty arrays); then the loading dialog is closed.
                if(grantResults.length>1&&grantResults[0]==PackageManager.PERMISSION_GRANTED&&grantResults[1]==PackageManager.PERMISSION_GRANTED){
                    getVedioPartInfo();
                }else if(grantResults.length>1&&shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    requestPowrOfWrite();
                }else{
                    DialogUtil.dilogDismiss(dialog);
                }
                break;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mSubscription!=null)
            mSubscription.unsubscribe();
    }

    @Override
    public void onClick(View view) {
        // Both views open the full plan list.
        switch (view.getId()){
            case R.id.tv_activity_add:
                startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), AllPlanActivity.class));
                break;
            case R.id.tv_activity_moreplan:
                startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), AllPlanActivity.class));
                // Only more-plan clears the dot and saves newNum as seen. Before any page load,
                // newNum is still 0.
                iv_activity_red.setVisibility(View.GONE);
                SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(),"vedionum",newNum);
                break;
        }
    }
    /**--------------------------------------------------下载视频片段----------------------------------------*/
    //在服务端获取视频分段
    private void getVedioPartInfo() {
        RxGankService myservice= ServiceFactory.getInstance().createService(RxGankService.class);
        // Uses the vedio_id that play set.
        Observable<CommonData<VedioDown>> obs = myservice.getVedioParts(vedio_id);
        obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<VedioDown>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("视频片段","完毕");

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("视频片段","错误"+e.getMessage());
                        // The dialog is closed on error only. onCompleted leaves it open because
                        // the success path goes on to the download.
                        DialogUtil.dilogDismiss(dialog);

                    }

                    @Override
                    public void onNext(CommonData<VedioDown> vedioDownCommonData) {
                        LogUtil.e("视频片段",String.valueOf(vedioDownCommonData.getData()));
                        handlerPartData(vedioDownCommonData);

                    }
                });
    }
    private void handlerPartData(CommonData<VedioDown> vedioPartCommonData) {
        // Nothing but closing the loading dialog happens unless code is 1, data is present and
        // there is at least one part.
        if(vedioPartCommonData!=null&&vedioPartCommonData.getCode()==1&&vedioPartCommonData.getData()!=null){
            // loop_num and the music URL are stored even when the part list later turns out empty.
            loop_num=vedioPartCommonData.getData().getLoop_num();
            backMusicUrl=vedioPartCommonData.getData().getBackground_music();
            List<VedioPart> tmeplist=vedioPartCommonData.getData().getParts();
            if(tmeplist!=null&&tmeplist.size()>0){
                parts.clear();
                parts.addAll(tmeplist);
                // With a non-empty music URL, the VedioDown itself goes first in the download
                // list. For example, 3 parts plus music give 4 downloads, while saveparts holds 3.
                if(!TextUtils.isEmpty(backMusicUrl))
                    parts.add(0,vedioPartCommonData.getData());
                saveparts.clear();
                saveparts.addAll(tmeplist);

                // The return skips the dismissal below, so the dialog stays open through the
                // download and the requests.
                gotoDownLoad();
                return;
            }
        }
        DialogUtil.dilogDismiss(dialog);
    }

    private void gotoDownLoad() {
        Intent startIntent=new Intent(getActivity(),DownLoadService.class);
        // BIND_AUTO_CREATE creates the service if needed, and the download begins in
        // onServiceConnected.
        getActivity().bindService(startIntent,downLoadConnection,Service.BIND_AUTO_CREATE);   //绑定服务并启动服务

    }
    //下载片段
    private ServiceConnection downLoadConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.e("下载开始",new Date());
            ((DownLoadService.MyBinder)service).startDownLoad(  parts ,vedio_id,new DownLoadService.onFileIsLoaded() {
                @Override
                public void onFileIsLoaded(int progress,int isCompleted,Object o) {
                    LogUtil.e("下载",progress);
                    // Progress 100 is taken as done. Lower values are only logged, and isCompleted
                    // and o are not read.
                    if(progress==100){
                        // The fragment unbinds as soon as the download is done, before the collect
                        // and start requests run.
                        getActivity().unbindService(downLoadConnection);
                        beforeStart();
                    }
                }

                @Override
                public void onPartFileIsLoaded(int progress, int isCompleted, Object o) {
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**下载完成*/
    private void beforeStart() {
        //请求success ，是否收藏成功
        final RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
       // The collect request runs first, and the start request is chained inside flatMap only
       // after it succeeds.
       Observable<CommonData<String>> observable= myservice.collectActivity(vedio_id);
        // Collecting must succeed (code 1) before the start request is chained; any other reply
        // goes on to onNext as the failure. On success, -2 is posted so this fragment reloads its
        // plan list.
        observable.flatMap(new Func1<CommonData<String>, Observable<CommonData<String>>>() {
            @Override
            public Observable<CommonData<String>> call(CommonData<String> commonData) {
                if(commonData!=null&&commonData.getCode()==1){
                    LogUtil.e("收藏活动",commonData.toString());
                    PostBiz postBiz= new PostBiz();
                    postBiz.postMessage(-2);
                    return myservice.startActivitys(vedio_id);
                }else{
                    // A failed collect reply is passed along as is, so onNext sees its non-1 code.
                    return Observable.just(commonData);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CommonData<String>>() {
            @Override
            public void onCompleted() {
                LogUtil.e("开始活动","结束");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("开始活动","错误"+e.getMessage());
                DialogUtil.dilogDismiss(dialog);
            }

            @Override
            public void onNext(CommonData<String> commonData) {
                // A failed collect or start closes the dialog, shows a network error toast and
                // skips the player.
                if(commonData!=null&&commonData.getCode()==1){
                    LogUtil.e("开始活动",commonData.toString());
                    DialogUtil.dilogDismiss(dialog);
                    gotoPlay();
                }else{
                    DialogUtil.dilogDismiss(dialog);
                    ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"网络出现异常");
                }
            }
        });
    }
    //跳转到播放页面
    private void gotoPlay() {
        // saveparts goes to the player, not parts, so the music entry is sent only as its URL.
        Intent in=new Intent(LifeApplication.mInstance.getApplicationContext(),VedioShowActivity.class);
        LogUtil.e("视频下载片段",saveparts.size());
        in.putExtra("vedioparts",saveparts);
        in.putExtra("vedioId",vedio_id);
        in.putExtra("loop_num",loop_num);
        // May be null or empty when the reply has no background music, and it is passed as is.
        in.putExtra("backmusic",backMusicUrl);

        startActivity(in);
    }
}
