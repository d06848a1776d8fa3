/*
 * Read-only reminder switch values parsed from the server. ClockTimeSetAdapter treats is_close 1
 * as all reminders off and weekend_close 2 as no weekend reminders.
 */
package com.example.meirongyangyan.entity;

/**
 * 提醒的总开关 is_close 和周末开关 weekend_close（1 开启，其他关闭）。
 */
public class AlarmInfo {

    private int is_close;
    private int weekend_close;

    public int getIs_close() {
        return is_close;
    }

    public int getWeekend_close() {
        return weekend_close;
    }

    @Override
    public String toString() {
        return "AlarmInfo{" +
                "is_close=" + is_close +
                ", weekend_close=" + weekend_close +
                '}';
    }
}
