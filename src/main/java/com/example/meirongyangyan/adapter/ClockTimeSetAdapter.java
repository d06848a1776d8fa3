/*
 * Builds the reminder settings list. Once alarm settings are loaded, the first two rows are
 * switches for all reminders and for weekends, followed by one row per reminder time. Each tap
 * builds a full request for the activity's setAlarm: the value just flipped is combined with the
 * unchanged values read from alarmInfo. The adapter never edits its own fields after a tap; new
 * values appear only when setData replaces times and alarmInfo and refreshes the list.
 */
package com.example.meirongyangyan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.example.meirongyangyan.ClockSetActivity;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.entity.AlarmInfo;
import com.example.meirongyangyan.entity.TimeSet;

import java.util.List;

/**
 * 提醒时间列表：前两行是总开关和周末开关（有 alarmInfo 时），之后每个时间一行（viewType 1）。
 * 每次改动都用 ClockSetActivity 的 setAlarm 发给服务器，它再用 initData() 重新加载。
 */
public class ClockTimeSetAdapter extends BaseAdapter {

    /**
     * Index 0 is empty, so a weekday digit from 1 to 7 maps straight to its name: 1 gives 一 and 7
     * gives 日.
     */
    private static final String[] WEEK = {"", "一", "二", "三", "四", "五", "六", "日"};
    /**
     * Typed as ClockSetActivity rather than Context because the click listeners call its setAlarm.
     */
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
        // For example, with alarmInfo set and 3 times there are 5 rows; with no alarmInfo there
        // are only the 3 time rows.
        return switchCount() + times.size();
    }

    @Override
    public Object getItem(int position) {
        // Both switch rows return the same alarmInfo object. Time rows are shifted back by
        // switchCount, so position 2 maps to times[0] when the switches are shown.
        return position < switchCount() ? alarmInfo : times.get(position - switchCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types are reported even when no switches show, so a recycled switch row is never
        // handed to a time row, or a time row to a switch row.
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
            // The switch means reminders on, so it is checked for any is_close value other than 1.
            sw.setChecked(alarmInfo.getIs_close() != 1);
        } else {
            // weekend_close 为 2 表示周末不提醒
            tv_title.setText("周末不提醒");
            sw.setChecked(alarmInfo.getWeekend_close() == 2);
        }
        // The listener is replaced on every bind because rows are recycled and each listener
        // captures its own final position.
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == 0) {
                    // Keeps the weekend value as it is and sends is_close 0 when switched on and 1
                    // when off, with an empty time and 1 as the last argument.
                    context.setAlarm(alarmInfo.getWeekend_close(), sw.isChecked() ? 0 : 1, "", 1);
                } else {
                    // Sends weekend_close 2 when checked and 1 otherwise, keeping is_close
                    // unchanged.
                    context.setAlarm(sw.isChecked() ? 2 : 1, alarmInfo.getIs_close(), "", 1);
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
        // The switch is checked only when status is exactly the string "1"; null or any other
        // value leaves it off.
        sw.setChecked("1".equals(timeSet.getStatus()));
        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alarmInfo is null whenever no switch rows are shown, so weekend 1 and is_close 0
                // are sent as defaults instead.
                int weekend_close = alarmInfo == null ? 1 : alarmInfo.getWeekend_close();
                int is_close = alarmInfo == null ? 0 : alarmInfo.getIs_close();
                // Names the time by its alarm_time string and sends 1 or 0 for the switch's new
                // state.
                context.setAlarm(weekend_close, is_close, timeSet.getAlarm_time(), sw.isChecked() ? 1 : 0);
            }
        });
        return view;
    }

    /** 每天的显示 HH:mm，每周的 d:HH:mm 显示成“每周X HH:mm” */
    private String showTime(TimeSet timeSet) {
        // A null time becomes empty, so the indexOf check below does not throw and the row shows
        // blank.
        String time = timeSet.getAlarm_time() == null ? "" : timeSet.getAlarm_time();
        // Weekly format is recognised only for type 1 with the colon at index 1, that is, a
        // one-digit day. For example "3:08:30" becomes 每周三 08:30. Daily times such as "08:30" have
        // the colon at index 2 and are returned unchanged.
        if (timeSet.getType() == 1 && time.indexOf(":") == 1) {
            return "每周".concat(WEEK[Integer.parseInt(time.substring(0, 1))]).concat(" ").concat(time.substring(2));
        }
        return time;
    }
}
