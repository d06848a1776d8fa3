/*
 * Read-only latest-release reply: a numeric versionCode that can be compared with the installed
 * build's code, plus a display name, a message and a download URL.
 */
package com.example.meirongyangyan.entity;

/**
 * getVersion 返回的最新版本信息。
 */
public class AppVersion {

    /**
     * Reads 0 when the reply leaves it out.
     */
    private int versionCode;
    private String versionName;
    private String msg;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "AppVersion{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", msg='" + msg + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
