/*
 * Read-only wrappers for the app info reply. The outer object holds only the nested AppInfo, whose
 * fields carry the intro, sharing texts, title and upgrade prompt. There are no setters, so the
 * fields are filled by name from the reply's keys.
 */
package com.example.meirongyangyan.entity;

/**
 * getAppInfo 返回，内容在 appInfo 里。
 */
public class AppInfos {

    /**
     * Stays null when the reply has no appInfo key, so check it before reading.
     */
    private AppInfo appInfo;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public String toString() {
        return "AppInfos{" +
                "appInfo=" + appInfo +
                '}';
    }

    /**
     * 应用信息：简介、分享文案、首页标题，以及是否提示升级（is_upgrade 1）和提示前的使用次数。
     */
    public static class AppInfo {

        private String brief;
        private String share_title;
        private String share_text;
        private String title;
        /**
         * An int, so it reads 0 when the reply leaves it out; use_count works the same way.
         */
        private int is_upgrade;
        private int use_count;
        /**
         * Text for the upgrade prompt; it stays null when missing, like every String field here.
         */
        private String upgrade_text;
        /**
         * The Android download address for the upgrade; this class has no address field for any
         * other platform.
         */
        private String upgrade_url_android;

        public String getBrief() {
            return brief;
        }

        public String getShare_title() {
            return share_title;
        }

        public String getShare_text() {
            return share_text;
        }

        public String getTitle() {
            return title;
        }

        public int getIs_upgrade() {
            return is_upgrade;
        }

        public int getUse_count() {
            return use_count;
        }

        public String getUpgrade_text() {
            return upgrade_text;
        }

        public String getUpgrade_url_android() {
            return upgrade_url_android;
        }

        @Override
        public String toString() {
            return "AppInfo{" +
                    "brief='" + brief + '\'' +
                    ", share_title='" + share_title + '\'' +
                    ", share_text='" + share_text + '\'' +
                    ", title='" + title + '\'' +
                    ", is_upgrade=" + is_upgrade +
                    ", use_count=" + use_count +
                    ", upgrade_text='" + upgrade_text + '\'' +
                    ", upgrade_url_android='" + upgrade_url_android + '\'' +
                    '}';
        }
    }
}
