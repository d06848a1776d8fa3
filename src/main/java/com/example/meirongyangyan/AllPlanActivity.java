/*
 * Shows a pull-to-refresh list of plan videos that it fetches page by page from the server, and
 * opens a video's detail screen when a row is tapped. onCreate wires the list, seeds the paging
 * state and requests page 1. Pull-down resets to page 1 and pull-up moves to the next page, and
 * both go through getPlanVedios. The shared fields page, limit, type and dowhat are read when the
 * request is built and again when the reply arrives: dowhat 1 replaces the list with the reply and
 * dowhat 2 appends the reply to it.
 */
package com.example.meirongyangyan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.PlanList;
import com.example.meirongyangyan.entity.PlanVedio;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.vedio.VedioDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 *  我的方案界面
 */
public class AllPlanActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private PullToRefreshListView plv_plan_list;
    private CommUseAdapter<PlanVedio> adapter;
    /**
     * Page number sent to the server, starting at 1; pull-up moves it forward by one and pull-down
     * puts it back to 1.
     */
    private int page;
    private int limit;
    private int type;
    /**
     * 1 replaces the list with the reply and 2 appends the reply to it; it is set just before each
     * request and read when the reply arrives.
     */
    private int dowhat;
    private int lastSize;
    /**
     * Backing list owned by this activity and handed to the adapter, so it is changed in place and
     * the adapter is notified instead of the list being replaced.
     */
    private List<PlanVedio> planVedios;
    private ImageButton ib_plan_edit;
    public static final String VEDIONUM = "vedionum";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_plan);
        // initView must run before initdata, because initdata sets the adapter on the list view
        // that initView looks up.
        initView();
        initdata();
        getdata();
    }

    /**
     *  获取网络数据
     */
    private void getdata() {
        getPlanVedios();  // 获取方案视频列表
    }

    /**
     * 获取方案视频列表
     */
    private void getPlanVedios() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // The request runs on the IO scheduler and its callbacks come back on the main thread, so
        // handlerData can update views directly.
        myservice.getPlans(page,limit,type)
                //  在IO线程中做事情
                .subscribeOn(Schedulers.io())
                //  在主线程中  显示UI
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<PlanList>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("我的方案","完毕");

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("我的方案","错误"+e.getMessage());
                        // A failed pull-up gives back its page, so the next pull-up asks for it again.
                        if (dowhat == 2){
                            page = page - 1;
                        }
                        plv_plan_list.onRefreshComplete();
                    }

                    @Override
                    public void onNext(CommonData<PlanList> planlistCommonData) {
                        LogUtil.e("我的方案",String.valueOf(planlistCommonData.getData()));
                        handlerData(planlistCommonData);
                    }
                });
    }

    private void handlerData(CommonData<PlanList> planlistCommonData) {
        // A reply is used only when it exists, carries code 1 and has data; a null plan list
        // inside it also leaves the rows untouched.
        if (planlistCommonData!=null && planlistCommonData.getCode() == 1 && planlistCommonData.getData()!=null){
            List<PlanVedio> temp = planlistCommonData.getData().getPlanList();
            if (temp != null){
                // Clearing happens only after a usable reply, so a pull-down that brings back
                // nothing usable keeps the old rows. Example: with 20 rows shown and 5 returned,
                // dowhat 1 ends with 5 rows and dowhat 2 ends with 25.
                if (dowhat == 1){
                    planVedios.clear();
                }
                planVedios.addAll(temp);
                lastSize = temp.size();
                adapter.notifyDataSetChanged();
                plv_plan_list.onRefreshComplete();
            }
        }
    }

    private void initdata() {
        page = 1;
        limit = 20;
        type = 0;
        dowhat = 1;
        planVedios = new ArrayList<>();
        adapter = new CommUseAdapter<>(this, planVedios, 1);
        plv_plan_list.setAdapter(adapter);
    }

    private void initView() {
        plv_plan_list = (PullToRefreshListView) findViewById(R.id.plv_plan_list);
        plv_plan_list.setOnItemClickListener(this);
        // BOTH turns on both the pull-down and the pull-up gesture.
        plv_plan_list.setMode(PullToRefreshBase.Mode.BOTH);

        plv_plan_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                page = 1;
                limit = 20;
                dowhat = 1;
                getPlanVedios();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after the first load of page 1, successive pull-ups ask for pages 2, 3
                // and so on, each with a limit of 20.
                page = page + 1 ;
                limit = 20;
                dowhat = 2;
                getPlanVedios();
            }
        });

        ib_plan_edit = (ImageButton) findViewById(R.id.ib_plan_edit);

    }

    /**
     * listView的点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list counts its header row in position, so position - 1 is the index
        // into planVedios; the chosen video's id goes to the detail screen under "VEDIO_ID", with
        // request code 0.
        startActivityForResult(new Intent(LifeApplication.mInstance.getApplicationContext(), VedioDetailActivity.class).putExtra("VEDIO_ID", planVedios.get(position - 1).getVideo_id()), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
