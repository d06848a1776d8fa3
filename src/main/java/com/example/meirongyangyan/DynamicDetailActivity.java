/*
 * Shows one post, whose id comes from the intent extra "AMIC_ID", and lets the user praise it,
 * follow its author, comment on it and, for their own post, delete it. onCreate runs init to find
 * the views, initdata to create the lists, adapters and paging state, and then starts the detail
 * request (getdata) and the first comment page (getCommentData). Each request runs on the io
 * scheduler and its result comes back on the main thread. The handlers then update views and the
 * fields shared across methods: page and pageModel drive comment paging, and is_focus and
 * is_parise track the follow and praise toggles. Pull down reloads both the detail and the first
 * comment page, while pull up fetches only the next comment page.
 */
package com.example.meirongyangyan;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyGridView;
import com.example.meirongyangyan.customview.MyListView;
import com.example.meirongyangyan.customview.RoundImageView;
import com.example.meirongyangyan.entity.Discuss;
import com.example.meirongyangyan.entity.DiscussList;
import com.example.meirongyangyan.entity.DynamicDetail;
import com.example.meirongyangyan.entity.Recommend;
import com.example.meirongyangyan.entity.User;
import com.example.meirongyangyan.rxjava.PostBiz;
import com.example.meirongyangyan.rxjava.RxBus;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.GridViewUtil;
import com.example.meirongyangyan.utils.InputMethodUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.PoupWindowUtil;
import com.example.meirongyangyan.utils.RoundImageViewUtil;
import com.example.meirongyangyan.utils.ScreenUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.xsj.swipelayout.library.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 动态详情页
 */
public class DynamicDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Root layout, used only as the anchor when the delete popup is shown at the bottom of the
     * screen.
     */
    private LinearLayout ll_dynamic;
    private RoundImageView riv_amic_head;
    private ImageButton ib_amic_share;
    private TextView tv_amic_nickname, tv_amic_time, tv_amic_detail_title, tv_amic_detail_detail,tv_amic_focus;
    private ImageView iv_amic_detail_img;
    private MyGridView mgv_amic_detail;      //点赞
    private MyListView mlv_amic_detail;      //评论
    private EditText et_amic_pub_content;    //评论内容
    private TextView tv_amic_publish;        //发布
    /**
     * Popup content built in init, holding the tv_do_del delete action; it is reachable only
     * through ib_amic_share, which handlerData shows just for the post's owner.
     */
    private View deleteView;
    /**
     * Loading dialog shared by the delete and publish requests; each request overwrites it and
     * dismisses it in its own callbacks.
     */
    private Dialog dialog;

    // 动态ID
    private int amic_id;

    private List<User> pariseUsers;          //点赞用户列表
    private CommUseAdapter<User> pariseAdapter;               //点赞的适配
    /**
     * Starts at 1 in initdata and is reset to 1 on pull down and after publishing a comment; pull
     * up increments it, and a failed pull up decrements it again.
     */
    private int page;                //分页共用一个page
    /**
     * Page size sent with every comment request; set once to 20 in initdata.
     */
    private int limit;                //limit 20
    private List<Discuss> discusses;         //评论列表
    private CommUseAdapter<Discuss> commentAdapter;           //评论适配器
    /**
     * RxBus subscription made in initdata; it is kept only so onDestroy can unsubscribe it.
     */
    private Subscription mSubscription;
    /**
     * Image opened by PhotoViewActivity when the picture is tapped; it stays null until the detail
     * loads or when the detail has no dynamic part.
     */
    private String big_img;           //动态图片大图
    private String detail_img;        //动态图片小图
    /**
     * Defaults to 0, so the first comment load replaces the list; handlerCommentData reads it to
     * choose between clearing and appending.
     */
    private int pageModel;    //页面模式  0下拉刷新  1上拉加载
    private PullToRefreshScrollView psv_amic;
    /**
     * Author id taken from the detail, or 0 when the author info is missing; it is the id sent by
     * gotoFocus and the one compared with the logged-in user to show the delete button.
     */
    private int userid;
    /**
     * Mirrors the server's follow state: handlerData sets it from getIs_follow, and each
     * successful focus call flips it together with the button text.
     */
    private boolean is_focus;
    /**
     * Also the author id, but set only when author info is present; it is passed to
     * OtherUserActivity and is still 0 if the head is tapped before the detail loads.
     */
    private int user_id;
    /**
     * Praise toggle flipped by gotoPraise on success and overwritten by RxBus events in initdata.
     */
    private boolean is_parise;


    /**
     * Result code passed to setResult after a successful delete, so the caller can tell that the
     * post is gone.
     */
    public static final int AMICDETAILACTIVITY = 1;


    /**
     * Order matters here: init must come first because initdata sets adapters on views that init
     * finds. initdata must run before the requests because they read amic_id, page and limit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_detail);
        SwipeBackLayout layout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.base, null);
        layout.attachToActivity(this);
        init();
        //初始化数据
        initdata();
        //获取网络数据
        getdata();//动态详情
        // The detail and comment requests run in parallel, and their results arrive independently.
        getCommentData();//获取评论列表
    }

    /**
     * 请求网络获取评论列表
     */
    private void getCommentData() {

        // Requests the comment page given by page and limit for this post. Whether the call fails
        // or succeeds, the pull-to-refresh indicator is stopped, in onError or in
        // handlerCommentData.
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.getDiscussList(page, limit, amic_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<DiscussList>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("动态评论列表", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("动态评论列表", "错误" + e.getMessage());
                        // A failed pull up gives back its page, so the next pull up asks for it again.
                        if (pageModel == 1) {
                            page--;
                        }
                        // Without this, a failed request would leave the pull indicator spinning.
                        psv_amic.onRefreshComplete();
                    }

                    @Override
                    public void onNext(CommonData<DiscussList> discussCommonData) {
                        LogUtil.e("动态评论列表", String.valueOf(discussCommonData.getData()));
                        handlerCommentData(discussCommonData);
                    }
                });
    }

    /**
     * 处理评论列表数据
     *
     * @param discussCommonData
     */
    private void handlerCommentData(CommonData<DiscussList> discussCommonData) {
        // The list changes only when the response has code 1 and a non-empty page. A null
        // response, another code or an empty page leaves the shown comments as they are, even on a
        // pull down.
        if (discussCommonData != null) {
            if (discussCommonData.getCode() == 1) {
                DiscussList discusslist = discussCommonData.getData();
                if (discusslist != null) {
                    List<Discuss> templist = discusslist.getDiscusslist();
                    if (templist != null && templist.size() > 0) {
                        // On a pull down, page 1 replaces the old list; on a pull up, the page is
                        // appended. For example, 20 comments from page 1 plus 20 from page 2 give
                        // 40 rows.
                        if (pageModel == 0) {  //下拉刷新
                            discusses.clear();
                        }
                        // 这里要根据是上拉加载还是下拉刷新分别作处理
                        discusses.addAll(templist);
                        commentAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
        // Reached for every response, including ones with a failure code, so the refresh indicator
        // always stops once a result arrives.
        psv_amic.onRefreshComplete();
    }


    /**
     * 请求网络获取该动态详情
     */
    private void getdata() {
        // Fetches the post detail for amic_id; onCreate, pull down and each successful praise call
        // it again.
        LogUtil.e("点赞", "获取数据");
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.getamicDetail(amic_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<DynamicDetail>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("动态详情页", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed detail request is only logged: the views keep whatever they
                        // showed before.
                        LogUtil.e("动态详情页", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<DynamicDetail> dynamicDetailCommonData) {
                        LogUtil.e("动态详情页", String.valueOf(dynamicDetailCommonData.getData()));
                        handlerData(dynamicDetailCommonData);
                    }
                });

    }

    /**
     * 处理数据
     *
     * @param amicDetailCommonData
     */
    private void handlerData(CommonData<DynamicDetail> amicDetailCommonData) {
        // Unlike the comment handler, this one does not check the response code; only a null
        // response or null data triggers the failure toast.
        if (amicDetailCommonData != null) {
            DynamicDetail amicDetail = amicDetailCommonData.getData();
            if (amicDetail != null) {
                // Reads the large image separately from detail_img below: the page shows the small
                // image, and the large one is opened on tap.
                big_img =amicDetail.getDynamic() == null ? null : amicDetail.getDynamic().getBig_image();
                userid = amicDetail.getDynamic_uinfo() == null ? 0 : amicDetail.getDynamic_uinfo().getUserid();
                // The logged-in id is read from shared preferences under "userid", with -1 as the
                // default, and is converted through String because getParam returns an Object. The
                // more button, and with it delete, appears only when that id equals the author's
                // id.
                if (userid == Integer.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), "userid", -1))))
                {
                    ib_amic_share.setVisibility(View.VISIBLE);
                }
                else {
                    ib_amic_share.setVisibility(View.GONE);
                }
                // Only 0 and 1 are handled; any other status leaves is_focus and the button text
                // unchanged.
                int status = amicDetailCommonData.getData().getIs_follow();    //关注状态
                //0：未关注 1：已关注
                switch (status){
                    case 0:
                        is_focus = false;
                        tv_amic_focus.setText("关注");
                        break;
                    case 1:
                        is_focus = true;
                        tv_amic_focus.setText("取消关注");
                        break;
                }
                User u =amicDetail.getDynamic_uinfo();
                if (u!=null){
                    user_id = u.getUserid();
                    tv_amic_nickname.setText(TextUtils.isEmpty(u.getNickname())?"":u.getNickname());
                    RoundImageViewUtil.loadImageViewTarget(u.getHead_image() ,riv_amic_head);
                }
                Recommend recommend = amicDetail.getDynamic();
                if (recommend!=null){
                    tv_amic_time.setText(TextUtils.isEmpty(recommend.getCreate_time())?"":recommend.getCreate_time());
                    tv_amic_detail_title.setText(TextUtils.isEmpty(recommend.getTitle())?"":recommend.getTitle());
                    tv_amic_detail_detail.setText(TextUtils.isEmpty(recommend.getDetail())?"":recommend.getDetail());
                    // Glide delivers the decoded bitmap to this target, which puts it into the
                    // post's image view.
                    SimpleTarget target = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {

                            iv_amic_detail_img.setImageBitmap(bitmap);
                        }
                    };
                    detail_img=recommend.getImage();
                    // Loads the small image center-cropped to a square with the screen width as
                    // both sides, and caches the transformed result on disk.
                    Glide.with(this).load(detail_img).asBitmap().centerCrop().override(ScreenUtil.getScreenWidth(this),ScreenUtil.getScreenWidth(this)).diskCacheStrategy(DiskCacheStrategy.RESULT).into(target);

                    List<User> pariseusers = amicDetail.getPraise_user();
                    LogUtil.e("点赞",pariseusers == null ? 0 : pariseusers.size() );
                    // An empty list clears the grid; a missing one leaves it in place.
                    if (pariseusers!=null) {

                        pariseUsers.clear();
                        pariseUsers.addAll(pariseusers);
                        GridViewUtil.set(mgv_amic_detail,pariseUsers.size(),DynamicDetailActivity.this,10, DensityUtil.dip2px(this,40));
                        pariseAdapter.notifyDataSetChanged();
                    }

                }else {
                    ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"获取数据失败");
                }

            }else {
                ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"获取数据失败");
            }

        }else {
            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),"获取数据失败");
        }

    }


    /**
     * 初始化数据
     */
    private void initdata() {
        //动态ID
        amic_id = this.getIntent().getIntExtra("AMIC_ID",-1);
        pariseUsers = new ArrayList<>();
        // The adapter wraps pariseUsers itself, so handlerData can refresh the grid by clearing
        // and refilling that list instead of creating a new adapter.
        pariseAdapter = new CommUseAdapter<>(LifeApplication.mInstance.getApplicationContext(), pariseUsers, 1);
        mgv_amic_detail.setAdapter(pariseAdapter);

        discusses = new ArrayList<>();
        // Same pattern for comments: handlerCommentData changes discusses and then notifies this
        // adapter.
        commentAdapter = new CommUseAdapter<>(LifeApplication.mInstance.getApplicationContext(),discusses,1);
        mlv_amic_detail.setAdapter(commentAdapter);
        page = 1; //页面
        limit = 20;  //页面加载显示数目
        // Listens for Integer events on RxBus. is_parise becomes true only when the event value
        // equals the logged-in user id from preferences (-1 if none is stored); any other value
        // sets it to false.
        mSubscription = RxBus.getInstance().tObservable(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer s) {
                int myid = (Integer) SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(),"userid",-1);
                if (myid==s){
                    is_parise = true;
                }else {
                    is_parise = false;
                }
            }
        });
    }

    /**
     * 初始化界面组件
     */
    private void init() {

        // 整个布局
        ll_dynamic = (LinearLayout) this.findViewById(R.id.ll_dynamic);
        riv_amic_head = (RoundImageView) findViewById(R.id.riv_amic_head);
        riv_amic_head.setOnClickListener(this);
        ib_amic_share = (ImageButton) findViewById(R.id.ib_amic_share);
        ib_amic_share.setOnClickListener(this);
        tv_amic_nickname = (TextView) findViewById(R.id.tv_amic_nickname);
        tv_amic_time = (TextView) findViewById(R.id.tv_amic_time);
        tv_amic_detail_title = (TextView) findViewById(R.id.tv_amic_detail_title);
        tv_amic_detail_detail = (TextView) findViewById(R.id.tv_amic_detail_detail);
        iv_amic_detail_img = (ImageView) findViewById(R.id.iv_amic_detail_img);
        iv_amic_detail_img.setOnClickListener(this);
        mgv_amic_detail = (MyGridView) findViewById(R.id.mgv_amic_detail);
        mlv_amic_detail = (MyListView) findViewById(R.id.mlv_amic_detail);
        this.tv_amic_focus = (TextView) findViewById(R.id.tv_amic_focus);
        ImageView iv_amic_detail_priase = (ImageView) findViewById(R.id.iv_amic_detail_priase);
        iv_amic_detail_priase.setOnClickListener(this);
        tv_amic_focus.setOnClickListener(this);


        et_amic_pub_content = (EditText) findViewById(R.id.et_amic_pub_content);

        tv_amic_publish = (TextView) findViewById(R.id.tv_amic_publish);
        tv_amic_publish.setOnClickListener(this);

        // Inflated once with the application context and not attached to the layout; the popup in
        // onClick hosts it.
        deleteView = LayoutInflater.from(LifeApplication.mInstance.getApplicationContext()).inflate(R.layout.delete, null);
        TextView tv_do_del = (TextView) deleteView.findViewById(R.id.tv_do_del);
        tv_do_del.setOnClickListener(this);

        psv_amic = (PullToRefreshScrollView) findViewById(R.id.psv_amic);
        // Pull down restarts paging and reloads both the detail and the comments; pull up only
        // advances the comment page.
        psv_amic.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                page = 1; //页码
                pageModel = 0; //下拉刷新
                getdata();//动态详情
                getCommentData();//获取评论列表
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                page++; //自增
                pageModel = 1; //上拉加载
                getCommentData();//获取评论列表
            }
        });

    }


    // 点击响应
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //更多
            case R.id.ib_amic_share:
                // 自定义PopupWindow
                PoupWindowUtil.getInstance(deleteView, getResources().getDrawable(R.color.activity_title_color), 0, true, true, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                PoupWindowUtil.showPoupWinow(ll_dynamic, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.riv_amic_head:    //跳转个人主页
                // Opens the author's profile with comfrom 1 and user_id, which is 0 if the detail
                // has not loaded.
                startActivity(new Intent(DynamicDetailActivity.this, OtherUserActivity.class).putExtra("comfrom",1).putExtra("user_id",user_id));
                break;

            // 负责点击一个关注，取消关注响应事件
            case R.id.tv_amic_focus:
                gotoFocus();
                break;
            //查看大图
            case R.id.iv_amic_detail_img:
                // big_img may still be null if the detail has not arrived yet.
                startActivity(new Intent(DynamicDetailActivity.this, PhotoViewActivity.class).putExtra("view_img", big_img));
                break;
           //点赞
            case R.id.iv_amic_detail_priase:
                gotoPraise();
                break;
          //发布评论
            case R.id.tv_amic_publish:
                // Trimming makes a comment of only spaces count as empty, so it is rejected before
                // any request.
                String content = et_amic_pub_content.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "评论内容不能为空");
                } else {
                    gotoPub(content);
                }
                break;

            // 删除动态
            case R.id.tv_do_del:
                gotoDelDynamic();
                break;
        }
    }

    /**
     * 删除动态
     */
    private void gotoDelDynamic() {
        // A loading dialog covers the request. On code 1 the popup is closed, the result code is
        // set and the screen finishes; any other code shows the server's message.
        dialog = DialogUtil.createLoadingDialog(this, "正在删除...");
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.deleleDynamic(amic_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("删除动态", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("删除动态", "错误" + e.getMessage());
                        DialogUtil.dilogDismiss(dialog);
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "联网失败,请检查你的网络");
                    }

                    @Override
                    public void onNext(CommonData<String> commonData) {
                        DialogUtil.dilogDismiss(dialog);
                        LogUtil.e("删除动态", commonData);
                        if (commonData != null && commonData.getCode() == 1) {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "删除成功");
                            PoupWindowUtil.dismiss();
                            // 返回结果
                            setResult(AMICDETAILACTIVITY);
                            finish();
                        } else {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), commonData.getMsg());
                        }
                    }
                });
    }

    /**
     * 发表评论
     *
     * @param content
     */
    private void gotoPub(String content) {
        // Sends the trimmed comment. On code 1 it clears the input, reloads the comments from page
        // 1 and hides the keyboard; any other code shows the server's message.
        dialog = DialogUtil.createLoadingDialog(this, "正在发布评论...");
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.sendDiscuss(amic_id, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("评论", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("评论", "错误" + e.getMessage());
                        DialogUtil.dilogDismiss(dialog);
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "联网失败,请检查你的网络");
                    }

                    @Override
                    public void onNext(CommonData<String> commonData) {
                        DialogUtil.dilogDismiss(dialog);
                        LogUtil.e("评论", commonData);
                        if (commonData != null && commonData.getCode() == 1) {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "发布成功");
                            et_amic_pub_content.setText("");
                            // Reloads the comments from page 1, as the pull down does.
                            page = 1;
                            pageModel = 0;
                            getCommentData();
                            InputMethodUtil.hideKeyboard(DynamicDetailActivity.this);
                        } else {
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), commonData.getMsg());
                        }
                    }
                });
    }

    /**
     * 点赞
     */
    private void gotoPraise() {
        // No loading dialog is shown, and errors are only logged. On code 1 it posts -3 through
        // PostBiz, flips is_parise and reloads the detail in both branches, so the praise grid
        // shows the server's new list.
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.praise(amic_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("点赞", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("点赞", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("点赞", stringCommonData);
                        if (stringCommonData.getCode() == 1) {
                            PostBiz postBiz = new PostBiz();
                            // 通知其他页面点赞状态已变
                            postBiz.postMessage(-3);
                            if (is_parise){
                                is_parise = false;
                                getdata();
                            }else {
                                is_parise = true;
                                getdata();
                            }

                        }

                    }
                });

    }

    /**
     * 关注取消关注
     */
    private void gotoFocus() {
        // Sends the same request to follow or unfollow, using the author id from the detail, which
        // is 0 before it loads. On code 1 only the local state and button text flip; the detail is
        // not fetched again.
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.focus(userid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("关注", "完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("关注", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("关注", stringCommonData);
                        if (stringCommonData.getCode() == 1) {
                            if (is_focus) {
                                is_focus = false;
                                tv_amic_focus.setText("关注");
                            } else {
                                is_focus = true;
                                tv_amic_focus.setText("取消关注");
                            }


                        }

                    }
                });


    }

    /**
     * Releases the RxBus subscription made in initdata, so its callback no longer runs once the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }
}
