/*
 * Lets the user view and add timed reminders that are kept on the server. initData shows a loading
 * dialog. If the stored FIRST_TIME_SET flag is still 0, it first asks the server to create the
 * initial alarms and then fetches them; otherwise it fetches them straight away. handlerData
 * stores the alarm switches and times, saves the flags and a joined string of active times in
 * shared preferences on a worker thread, then hands the list to the adapter on the main thread.
 * Adding a time goes from the picker to setAlarm1 to setAlarm, and a non-null reply runs initData
 * again to reload the list.
 */
package com.example.meirongyangyan;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.meirongyangyan.adapter.ClockTimeSetAdapter;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.AlarmInfo;
import com.example.meirongyangyan.entity.AlarmMessage;
import com.example.meirongyangyan.entity.TimeSet;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.SharePrefrenceUtil;
import com.example.meirongyangyan.utils.TimePickerDialog;
import com.example.meirongyangyan.utils.ToastUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 *  定时提醒设置
 */
public class ClockSetActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Preference key under which the active reminder times are saved as one string joined by "^".
     */
    public static final String REMONDTIME_KEY = "remondtime_key";
    /**
     * Preference key holding the server's is_set_alarm value; 0, which is also the default when
     * nothing is stored, makes initData call initTime first.
     */
    public static final String FIRST_TIME_SET = "first_time_set";
    /**
     * Preference key holding the weekend switch from the last fetched alarmInfo.
     */
    public static final String WEEKCLOSE = "weekclose";
    private PullToRefreshListView plv_time_list;
    /**
     * Shared with clockTimeSetAdapter and refilled in place by handlerData.
     */
    private List<TimeSet> alarmTimes = new ArrayList<>();
    private ClockTimeSetAdapter clockTimeSetAdapter;
    private Dialog dialog;
    /**
     * Null until the first successful getSettedTime; setAlarm1 depends on it.
     */
    private AlarmInfo alarmInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_set);
        initView();
        initData();
    }

    public void initData() {
        // Each call creates a new loading dialog and overwrites this field; the fetch callbacks
        // dismiss whichever dialog the field holds when they run.
        dialog = DialogUtil.createLoadingDialog(ClockSetActivity.this, "正在加载数据...");
        //是否是第一次设置
        if (Integer.valueOf(String.valueOf(SharePrefrenceUtil.getParam(LifeApplication.mInstance.getApplicationContext(), FIRST_TIME_SET, 0))) == 0){
            // The stored value passes through String.valueOf and Integer.valueOf so it is compared
            // as an int; only 0 leads here, and handlerData later replaces it with the server's
            // flag.
            initTime();
        }else {
            getSettedTime();
        }
    }

    /**
     * 初始化时间
     */
    private void initTime() {
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // Asks the server to set up the starting alarms; on success this chains into
        // getSettedTime, which ends the loading state itself.
        myservice.initAlarm()
                //  在IO线程中做事情
                .subscribeOn(Schedulers.io())
                //  在主线程中  显示UI
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("初始化时间","完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("初始化时间","错误"+e.getMessage());
                        DialogUtil.dilogDismiss(dialog);
                        plv_time_list.onRefreshComplete();
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        LogUtil.e("初始化时间",stringCommonData.toString());
                        if (stringCommonData !=null ){
                            // Only code 1 goes on to the fetch; any other code shows the server's
                            // message and stops both the dialog and the refresh spinner.
                            if (stringCommonData.getCode() == 1){
                                getSettedTime();
                            }else {
                                ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), stringCommonData.getMsg());
                                DialogUtil.dilogDismiss(dialog);
                                plv_time_list.onRefreshComplete();
                            }
                        }
                    }
                });

    }

    /**
     * 获取已经设置的时间
     */
    private void getSettedTime() {

        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        // Fetches the current alarm switches and the time list; with code 1 the data goes to
        // handlerData, which dismisses the dialog and ends the refresh.
        myservice.getAlarm()
                //  在IO线程中做事情
                .subscribeOn(Schedulers.io())
                //  在主线程中  显示UI
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<AlarmMessage>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("提醒设置时间","完毕");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("提醒设置时间","错误"+e.getMessage());
                        DialogUtil.dilogDismiss(dialog);
                        plv_time_list.onRefreshComplete();
                    }

                    @Override
                    public void onNext(CommonData<AlarmMessage> alarmMessageCommonData) {
                        LogUtil.e("提醒设置时间",alarmMessageCommonData.toString());
                        if (alarmMessageCommonData !=null ){
                            LogUtil.e("提醒设置时间",String.valueOf(alarmMessageCommonData.getData()));
                            if (alarmMessageCommonData.getCode() == 1){
                                handlerData(alarmMessageCommonData.getData());
                            }else {
                                ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),alarmMessageCommonData.getMsg());
                                DialogUtil.dilogDismiss(dialog);
                                plv_time_list.onRefreshComplete();
                            }
                        }
                    }
                });
    }

    private void handlerData(AlarmMessage data) {
        if (data != null){
            alarmInfo = data.getAlarmInfo();
            // is_close is copied into a final local so the worker thread can read it; a value of 1
            // turns the master switch off, and then no time is saved as active.
            final int is_close = alarmInfo.getIs_close();
            List<TimeSet> tempTimes = data.getAlarm_times();
            // The list is cleared and refilled in place because the adapter holds this same list
            // object.
            alarmTimes.clear();
            alarmTimes.addAll(tempTimes);
            // Because is_set_alarm is stored here, once the server reports that alarms are set,
            // later initData calls skip initTime.
            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), FIRST_TIME_SET, data.getIs_set_alarm());
            SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), WEEKCLOSE, alarmInfo.getWeekend_close());

            // A single-thread executor builds the reminder string off the main thread; calling
            // shutdown right after execute lets that one task finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // 这里可以拼接成提醒传入 添加提醒的列表中去
                    StringBuffer sb = new StringBuffer();
                    // Every row gets view type 1, but only rows whose status is "1" join the
                    // string, with "^" before each one after the first. Example: times A, B, C
                    // with statuses "1", "0", "1" give "A^C", and statuses "0", "1" give "B" with
                    // no leading "^".
                    for (int i = 0 ;i<alarmTimes.size();i++){
                        alarmTimes.get(i).setViewType(1);
                        if (is_close!=1){
                            if (i == 0){
                                if ("1".equals(alarmTimes.get(i).getStatus())){
                                    sb.append(alarmTimes.get(i).toString());
                                }
                            }else {
                                if ("1".equals(alarmTimes.get(i).getStatus())){
                                    if (TextUtils.isEmpty(sb.toString())){
                                        sb.append(alarmTimes.get(i).toString());
                                    }else {
                                        sb.append("^").append(alarmTimes.get(i).toString());
                                    }
                                }

                            }
                        }
                    }
                    // The string is written even when it is empty, so a closed master switch or no
                    // active times clears the stored value.
                    SharePrefrenceUtil.setParam(LifeApplication.mInstance.getApplicationContext(), REMONDTIME_KEY, sb.toString());
                    // The adapter, dialog and list view must be touched on the main thread, so the
                    // refresh is posted back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clockTimeSetAdapter.setData(alarmTimes,alarmInfo);
                            dialog.dismiss();
                            plv_time_list.onRefreshComplete();
                        }
                    });
                }
            });
            executor.shutdown();
        }

    }

    private void initView() {
        ImageButton ib_clock_add = (ImageButton) findViewById(R.id.ib_clock_add);ib_clock_add.setOnClickListener(this);

        plv_time_list = (PullToRefreshListView) findViewById(R.id.plv_time_list);
        // alarmInfo is still null here; the adapter receives the real value later through setData.
        clockTimeSetAdapter = new ClockTimeSetAdapter(this,alarmTimes,alarmInfo);
        plv_time_list.setAdapter(clockTimeSetAdapter);
        plv_time_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reruns the whole load, including the first-time check and a new
                // loading dialog.
                initData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_clock_add:
                try {
                    // Any exception thrown while building or showing the time picker is caught and
                    // printed here instead of reaching the click handler's caller.
                    addTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     *  添加时间
     */
    private void addTime() {
        // The picker starts at the current time, and the chosen time string is passed on unchanged
        // to setAlarm1.
        TimePickerDialog timePickerDialog = new TimePickerDialog(ClockSetActivity.this, new Date());
        timePickerDialog.setOnTimeChanged(new TimePickerDialog.OnTimeChangeLisitener() {
            @Override
            public void onTimeChanged(String time) {
                LogUtil.e("确定ha",time);
                setAlarm1(time);
            }
        });
        timePickerDialog.TimePicKDialog(null);
    }

    /**
     *  按当前开关设置添加一个状态为1的提醒时间
     * @param time 选中的时间
     */
    private void setAlarm1(String time) {

        // Uses the weekend and master switch values from the last fetched alarmInfo, so it needs a
        // completed getSettedTime; before that, nothing is added.
        if (alarmInfo == null){
            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), "提醒设置尚未加载，请下拉刷新");
            return;
        }
        // New times are sent with status 1 and the current weekend and master switch values, so
        // adding a time leaves both switches as they were.
        setAlarm(alarmInfo.getWeekend_close(),alarmInfo.getIs_close(),time,1);
    }

    /**
    * 设置提醒
    *
    * @param weekend_close 周末开关
    * @param is_close 总开关
    * @param alarm_time 要设置的提醒时间点
    * @param status 提醒状态
    */
    public void setAlarm(int weekend_close, int is_close, String alarm_time, int status) {
        LogUtil.e("weekend_close,is_close,alarm_time,status",weekend_close+","+is_close+","+alarm_time+","+status);
        // This local dialog shadows the field, so the add flow dismisses its own dialog and does
        // not touch the one used by the list fetch.
        final Dialog dialog = DialogUtil.createLoadingDialog(ClockSetActivity.this, "正在添加时间...");
        RxGankService myservice = ServiceFactory.getInstance().createService(RxGankService.class);
        myservice.setAlarm( weekend_close,  is_close,  alarm_time,  status)
                //  在IO线程中做事情
                .subscribeOn(Schedulers.io())
                //  在主线程中  显示UI
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        LogUtil.e("设置时间","完毕");
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("设置时间","错误"+e.getMessage());
                        dialog.dismiss();
                    }

                    @Override
                    public void onNext(CommonData<String> stringCommonData) {
                        // The dialog is dismissed here and again in onCompleted or onError,
                        // whichever runs; for any non-null reply the server message is shown and
                        // initData reloads the list, whatever the code.
                        dialog.dismiss();
                        LogUtil.e("设置时间",stringCommonData.toString());
                        if (stringCommonData !=null ){
                            ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(),stringCommonData.getMsg());
                            initData();
                        }
                    }
                });
    }

}
