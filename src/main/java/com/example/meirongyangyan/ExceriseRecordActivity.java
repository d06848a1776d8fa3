/*
 * Loads one page of the user's activity record, up to 20 entries from page 1, and shows the total
 * count, the run of consecutive days and a list of entries. The request runs on an IO thread and
 * its result is handled on the main thread. onCreate binds the views, then builds the empty list
 * and its adapter, then starts the request. That order matters because the subscriber writes into
 * the views and the list that the first two steps create.
 */
package com.example.meirongyangyan;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.meirongyangyan.commonadapter.CommUseAdapter;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.customview.MyListView;
import com.example.meirongyangyan.entity.ExceriseRecord;
import com.example.meirongyangyan.entity.ExceriseVedio;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 活动记录
 */

public class ExceriseRecordActivity extends BaseActivity {


    private TextView tv_record_time, tv_record_longday;
    private MyListView mlv_activity_record;
    private List<ExceriseVedio> exceriseVedioList;
    private CommUseAdapter<ExceriseVedio> adapter;
    /**
     * Paging values sent with the request; nothing changes them after initdata, so only page 1
     * with limit 20 is ever fetched.
     */
    private int page, limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excerise_record);
        init();
        initdata();
        getExceriseRecord();


    }

    private void init() {
        tv_record_time = (TextView) findViewById(R.id.tv_record_time);
        RelativeLayout rl_excerise_head = (RelativeLayout) findViewById(R.id.rl_excerise_head);
        rl_excerise_head.requestFocus();
        tv_record_longday = (TextView) findViewById(R.id.tv_record_longday);
        mlv_activity_record = (MyListView) findViewById(R.id.mlv_activity_record);
    }

    private void initdata() {
        page = 1;
        limit = 20;
        exceriseVedioList = new ArrayList<>();
        // The adapter holds this same list object, which onNext clears and refills, so the list
        // must not be reassigned or the adapter would stop seeing updates.
        adapter = new CommUseAdapter<>(ExceriseRecordActivity.this, exceriseVedioList, 1);
        mlv_activity_record.setAdapter(adapter);

    }

    private void getExceriseRecord() {

        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.exceriseRecords(page, limit).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<ExceriseRecord>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("获取活动记录", "完成");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("获取活动记录", "错误" + e.getMessage());
                    }

                    @Override
                    public void onNext(CommonData<ExceriseRecord> exceriseRecordCommonData) {
                        // Only a non-null reply with data and code 1 touches the views; any other
                        // reply, and any error, only logs and leaves the screen as laid out.
                        if (exceriseRecordCommonData != null && exceriseRecordCommonData.getData() != null) {
                            LogUtil.e("获取活动记录", exceriseRecordCommonData.getData().toString());
                            if (exceriseRecordCommonData.getCode() == 1) {
                                tv_record_time.setText(String.valueOf(exceriseRecordCommonData.getData().getEx_num()));
                                // For example, ex_num 5 and long_days 3 show "5" and "您已经连续活动3天".
                                tv_record_longday.setText("您已经连续活动".concat(String.valueOf(exceriseRecordCommonData.getData().getStatis().getLong_days())).concat("天"));
                                // A null or empty entry list keeps the rows already shown instead
                                // of clearing them.
                                if (exceriseRecordCommonData.getData().getElist() != null && exceriseRecordCommonData.getData().getElist().size() > 0) {
                                    exceriseVedioList.clear();
                                    exceriseVedioList.addAll(exceriseRecordCommonData.getData().getElist());
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        }
                    }
                });
    }


}
