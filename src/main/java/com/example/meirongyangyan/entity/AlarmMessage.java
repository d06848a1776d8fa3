/*
 * Read-only server payload for the reminder screen: the switch values, the list of reminder times,
 * and an int flag for whether reminders were already set.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * getAlarm 返回：开关、提醒时间列表，以及是否已初始化过提醒。
 */
public class AlarmMessage {

    /**
     * Both object fields stay null when the reply leaves out their keys.
     */
    private AlarmInfo alarmInfo;
    private List<TimeSet> alarm_times;
    private int is_set_alarm;

    public AlarmInfo getAlarmInfo() {
        return alarmInfo;
    }

    public List<TimeSet> getAlarm_times() {
        return alarm_times;
    }

    public int getIs_set_alarm() {
        return is_set_alarm;
    }

    @Override
    public String toString() {
        return "AlarmMessage{" +
                "alarmInfo=" + alarmInfo +
                ", alarm_times=" + alarm_times +
                ", is_set_alarm=" + is_set_alarm +
                '}';
    }
}
