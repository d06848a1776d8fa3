/*
 * Exercise record reply: the total count ex_num, a nested Statis holding the run of days, and one
 * page of records in elist, each of which can draw its own row.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 运动记录：总次数、统计、一页记录。
 */
public class ExceriseRecord {

    private int ex_num;
    private Statis statis;
    private List<ExceriseVedio> elist;

    public int getEx_num() {
        return ex_num;
    }

    public Statis getStatis() {
        return statis;
    }

    public List<ExceriseVedio> getElist() {
        return elist;
    }

    @Override
    public String toString() {
        return "ExceriseRecord{" +
                "ex_num=" + ex_num +
                ", statis=" + statis +
                ", elist=" + elist +
                '}';
    }

    /**
     * 统计：连续活动的天数。
     */
    public static class Statis {

        /**
         * Reads 0 when the reply leaves it out.
         */
        private int long_days;

        public int getLong_days() {
            return long_days;
        }

        @Override
        public String toString() {
            return "Statis{" +
                    "long_days=" + long_days +
                    '}';
        }
    }
}
