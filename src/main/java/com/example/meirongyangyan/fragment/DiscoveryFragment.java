/*
 * Shows a discovery screen with a recommendation list and a grid of picks, both filled from one
 * network reply and reloaded by pulling the scroll view in either direction. onCreateView finds
 * the views, binds two adapters to lists that stay the same objects for the view's lifetime, then
 * starts the request. Each reply clears and refills those lists in place on the main thread, and
 * every path through handlerData ends the pull-to-refresh spinner. A tap on either list opens the
 * detail screen with that entry's id. A return from a detail screen opened from the recommendation
 * list reloads the data when the detail screen sends back its result code.
 */
package com.example.meirongyangyan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.example.meirongyangyan.DynamicDetailActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyGridView;
import com.example.meirongyangyan.customview.MyListView;
import com.example.meirongyangyan.entity.Cream;
import com.example.meirongyangyan.entity.Discovery;
import com.example.meirongyangyan.entity.Recommend;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DiscoveryFragment extends Fragment implements AdapterView.OnItemClickListener {
    private MyListView mlv_discovery_recommend;
    private MyGridView mgv_discovery_cream;
    private PullToRefreshScrollView prsv_discovery;
    private CommUseAdapter<Cream> cadapter;
    private List<Cream> creams;
    private CommUseAdapter<Recommend> radapter;
    private List<Recommend> recommends;
    /**
     * Set by a tap and cleared 500 ms later on a background thread, so a second tap on either list
     * within that window is ignored.
     */
    private boolean isClicked;
    /**
     * Holds only the latest request, because each getData call overwrites it, so onDestroyView
     * unsubscribes just that one.
     */
    private Subscription subscription;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_discovery,null);
        // init must come first because initData sets adapters on the views it finds, and getData
        // comes last so a reply never meets null lists or adapters.
        init(v);
        initData();
        getData();
        return v;
    }

    private void getData() {
        getDiscovery();
    }

    private void initData() {
        recommends=new ArrayList<>();
        // The adapters keep these exact list objects, and handlerData clears and refills them, so
        // they must never be swapped for new instances.
        radapter=new CommUseAdapter<Recommend>(getActivity(),recommends,1);
        mlv_discovery_recommend.setAdapter(radapter);
        creams=new ArrayList<>();
        cadapter=new CommUseAdapter<Cream>(LifeApplication.mInstance.getApplicationContext(),creams,1);
        mgv_discovery_cream.setAdapter(cadapter);
    }

    private void init(View v) {
        mlv_discovery_recommend = (MyListView) v.findViewById(R.id.mlv_discovery_recommend);
        mlv_discovery_recommend.setOnItemClickListener(this);
        mlv_discovery_recommend.requestFocus();
        mgv_discovery_cream = (MyGridView) v.findViewById(R.id.mgv_discovery_cream);
        mgv_discovery_cream.setOnItemClickListener(this);
        prsv_discovery = (PullToRefreshScrollView) v.findViewById(R.id.prsv_discovery);
        //下拉刷新
        prsv_discovery.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            // Pulling down and pulling up run the same full reload, so pulling up replaces both
            // lists rather than appending to them.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                getData();
            }
        });
    }

    private void getDiscovery() {
        RxGankService myservice= ServiceFactory.getInstance().createService(RxGankService.class);
        // The request runs on the io scheduler and its callbacks arrive on the main thread, which
        // lets handlerData touch the adapters and views directly.
        subscription = myservice.getDiscovey()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<Discovery>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("发现页","完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure both lists keep their previous contents and only the spinner
                        // is stopped.
                        LogUtil.e("发现页","错误"+e.getMessage());
                        prsv_discovery.onRefreshComplete();
                    }

                    @Override
                    public void onNext(CommonData<Discovery> discoveryCommonData) {
                        LogUtil.e("发现页",String.valueOf(discoveryCommonData.getData()));
                        handlerData(discoveryCommonData);
                    }
                });
    }

    private void handlerData(CommonData<Discovery> discoveryCommonData) {
        if (discoveryCommonData!=null){
            // Any code other than 1 counts as a failed reply: nothing is replaced and the spinner
            // is stopped.
            if (discoveryCommonData.getCode()!=1) {
                prsv_discovery.onRefreshComplete();
                return;
            }
            Discovery dicovery = discoveryCommonData.getData();
            if (dicovery != null) {
                List<Recommend> temp = dicovery.getTuijian();
                // Each section is replaced only when it is non-null. For example, a reply with
                // picks but no recommendations updates the grid and leaves the list as it was.
                if (temp != null) {
                    recommends.clear();
                    recommends.addAll(temp);
                    radapter.notifyDataSetChanged();
                }
                List<Cream> tempCreams = dicovery.getJinghua();
                if (tempCreams != null) {
                    creams.clear();
                    creams.addAll(tempCreams);
                    cadapter.notifyDataSetChanged();
                }
            }
        }
        // Reached for a null reply and for a successful one, so the refresh ends on every path.
        prsv_discovery.onRefreshComplete();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.e("动态",position);
        // Both views share this listener, so the parent's id tells the recommendation list and the
        // grid apart.
        switch (parent.getId()){
            case R.id.mlv_discovery_recommend:
                if (!isClicked) {
                    isClicked = true;
                    // Request code 0 is the one onActivityResult checks. The grid uses plain
                    // startActivity, so returning from a detail screen opened from the grid never
                    // reloads the data.
                    startActivityForResult(new Intent(LifeApplication.mInstance.getApplicationContext(), DynamicDetailActivity.class)
                            .putExtra("AMIC_ID", recommends.get(position).getId()), 0);
                    // Each tap makes a new one-thread executor. Shutting it down right after
                    // scheduling still lets the delayed reset run under the default policy, and
                    // the thread then ends.
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            isClicked = false;
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                    executor.shutdown();
                }
                break;
            case R.id.mgv_discovery_cream:
                if (!isClicked) {
                    isClicked = true;
                    startActivity(new Intent(LifeApplication.mInstance.getApplicationContext(), DynamicDetailActivity.class)
                            .putExtra("AMIC_ID", creams.get(position).getId()));
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            isClicked = false;
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                    executor.shutdown();
                }
                    break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for request 0 when the detail screen returned its own AMICDETAILACTIVITY
        // result code. Any other result, such as a cancel, leaves the lists unchanged.
        if (requestCode==0&&resultCode==DynamicDetailActivity.AMICDETAILACTIVITY){
            getData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that arrives after the views are gone is dropped; onCreateView asks again.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
