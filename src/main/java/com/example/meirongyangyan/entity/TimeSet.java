/*
 * Represents one reminder setting read from the server, plus a client-side viewType stored through
 * setViewType.
 */
package com.example.meirongyangyan.entity;

/**
 * 一个提醒时间：type 0 每天（alarm_time 为 HH:mm），1 每周（d:HH:mm，周一为1）；status "1" 为开启。
 */
public class TimeSet {

    private int id;
    private int type;
    private String alarm_time;
    private String content;
    private String status;
    // 只在客户端使用，不参与 JSON
    private transient int viewType;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getAlarm_time() {
        return alarm_time;
    }

    public String getContent() {
        return content;
    }

    public String getStatus() {
        return status;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * PushReceiver 按 id|type|time|content 解析。
     */
    @Override
    public String toString() {
        // With id 3, type 0, alarm_time 08:30 and content Stand up, this returns 3|0|08:30|Stand
        // up. status and viewType are left out.
        return id + "|" + type + "|" + alarm_time + "|" + content;
    }
}
