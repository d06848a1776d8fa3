/*
 * Fetches one page of same-city data when the screen is created and writes the result to the log.
 * initdata fixes the query values before the request, which runs on the IO scheduler with its
 * callbacks on the main thread; errors and the received data are only logged.
 */
package com.example.meirongyangyan;

import android.os.Bundle;

import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.CommonCity;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.LogUtil;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 同城界面
 */
public class CommonCityActivity extends BaseActivity{

    /**
     * Query values sent with cityList; initdata sets them to page 1, 20 items and state id 60
     * before getCommonCity reads them.
     */
    private int page ;
    private int limit ;
    private int stateid ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_city);
        initdata();
        getCommonCity();
    }

    private void initdata() {
        page = 1;
        limit = 20;
        stateid = 60;
    }

    /**
     *  网络异步获取同城数据
     */
    private void getCommonCity() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.cityList(page, limit, stateid)
                //  在IO线程中做事情
                .subscribeOn(Schedulers.io())
                //  在主线程中  显示UI
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<CommonCity>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("同城页","完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("同城页","错误"+e.getMessage());

                    }

                    @Override
                    public void onNext(CommonData<CommonCity> commonCityCommonData) {
                        // Data is logged only when both the reply and its data are non-null.
                        if (commonCityCommonData!=null && commonCityCommonData.getData()!=null){
                            LogUtil.e("同城页",commonCityCommonData.getData().toString());
                        }
                    }
                });
    }
}
