package com.example.meirongyangyan.adapter;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.example.meirongyangyan.ClockSetActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.application.LifeApplication;
import com.example.meirongyangyan.commonentity.CommonData;
import com.example.meirongyangyan.entity.AlarmInfo;
import com.example.meirongyangyan.entity.TimeSet;
import com.example.meirongyangyan.rxjava.RxGankService;
import com.example.meirongyangyan.rxjava.ServiceFactory;
import com.example.meirongyangyan.utils.DialogUtil;
import com.example.meirongyangyan.utils.LogUtil;
import com.example.meirongyangyan.utils.ToastUtil;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 提醒时间列表：前两行是总开关和周末开关（有 alarmInfo 时），之后每个时间一行（viewType 1）。
 * 每次改动都用 setAlarm 发给服务器，然后 ClockSetActivity.initData() 重新加载。
 */
public class ClockTimeSetAdapter extends BaseAdapter {

    private static final String[] WEEK = {"", "一", "二", "三", "四", "五", "六", "日"};
    private ClockSetActivity context;
    private List<TimeSet> times;
    private AlarmInfo alarmInfo;

    public ClockTimeSetAdapter(ClockSetActivity context, List<TimeSet> times, AlarmInfo alarmInfo) {
        this.context = context;
        this.times = times;
        this.alarmInfo = alarmInfo;
    }

    public void setData(List<TimeSet> times, AlarmInfo alarmInfo) {
        this.times = times;
        this.alarmInfo = alarmInfo;
        notifyDataSetChanged();
    }

    /** 开关行的数目：还没拿到 alarmInfo 时没有 */
    private int switchCount() {
        return alarmInfo == null ? 0 : 2;
    }

    @Override
    public int getCount() {
        return switchCount() + times.size();
    }

    @Override
    public Object getItem(int position) {
        return position < switchCount() ? alarmInfo : times.get(position - switchCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < switchCount() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            return getSwitchView(position, convertView, parent);
        }
        return getTimeView(times.get(position - switchCount()), convertView, parent);
    }

    private View getSwitchView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_clock_switch, parent, false);
        }
        TextView tv_title = (TextView) view.findViewById(R.id.tv_clock_switch_title);
        final Switch sw = (Switch) view.findViewById(R.id.sw_clock_switch);
        if (position == 0) {
            // is_close 为 1 表示关闭全部提醒
            tv_title.setText("开启提醒");
            sw.setChecked(alarmInfo.getIs_close() != 1);
        } else {
            // weekend_close 为 2 表示周末不提醒
            tv_title.setText("周末不提醒");
            sw.setChecked(alarmInfo.getWeekend_close() == 2);
        }
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    setAlarm(alarmInfo.getWeekend_close(), sw.isChecked() ? 0 : 1, "", 1);
                } else {
                    setAlarm(sw.isChecked() ? 2 : 1, alarmInfo.getIs_close(), "", 1);
                }
            }
        });
        return view;
    }

    private View getTimeView(final TimeSet timeSet, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_clock_time, parent, false);
        }
        TextView tv_time = (TextView) view.findViewById(R.id.tv_clock_time);
        TextView tv_content = (TextView) view.findViewById(R.id.tv_clock_content);
        final Switch sw = (Switch) view.findViewById(R.id.sw_clock_time);
        tv_time.setText(showTime(timeSet));
        tv_content.setText(timeSet.getContent());
        sw.setChecked("1".equals(timeSet.getStatus()));
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int weekend_close = alarmInfo == null ? 1 : alarmInfo.getWeekend_close();
                int is_close = alarmInfo == null ? 0 : alarmInfo.getIs_close();
                setAlarm(weekend_close, is_close, timeSet.getAlarm_time(), sw.isChecked() ? 1 : 0);
            }
        });
        return view;
    }

    /** 每天的显示 HH:mm，每周的 d:HH:mm 显示成“每周X HH:mm” */
    private String showTime(TimeSet timeSet) {
        String time = timeSet.getAlarm_time() == null ? "" : timeSet.getAlarm_time();
        if (timeSet.getType() == 1 && time.indexOf(":") == 1) {
            return "每周".concat(WEEK[Integer.parseInt(time.substring(0, 1))]).concat(" ").concat(time.substring(2));
        }
        return time;
    }

    /** 同 ClockSetActivity 的 setAlarm：发送后提示服务器的消息并重新加载 */
    private void setAlarm(int weekend_close, int is_close, String alarm_time, int status) {
        LogUtil.e("weekend_close,is_close,alarm_time,status", weekend_close + "," + is_close + "," + alarm_time + "," + status);
        final Dialog dialog = DialogUtil.createLoadingDialog(context, "正在设置...");
        ServiceFactory.getInstance().createService(RxGankService.class)
                .setAlarm(weekend_close, is_close, alarm_time, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CommonData<String>>() {
                    @Override
                    public void onCompleted() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.e("设置时间", "错误" + e.getMessage());
                        dialog.dismiss();
                        // 开关已经变了，按服务器的状态刷回来
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(CommonData<String> commonData) {
                        dialog.dismiss();
                        LogUtil.e("设置时间", commonData.toString());
                        ToastUtil.toast(LifeApplication.mInstance.getApplicationContext(), commonData.getMsg());
                        context.initData();
                    }
                });
    }
}
