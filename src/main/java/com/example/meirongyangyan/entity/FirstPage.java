/*
 * Carries the home-page figures that firstPageInfo returns inside CommonData. The class has only
 * getters and no constructor, so its values come from deserializing the response, and any field
 * the data omits keeps 0 or null.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 首页信息：累计加的寿命、今天还需的分钟、运动次数、计划总数、进度图 0~10、我的活动。
 */
public class FirstPage {

    private int lifeadd;
    private int today_need;
    private int exercise_nums;
    private int vedio_num;
    private int pic_need;
    private List<ExerciseActivity> elist;

    public int getLifeadd() {
        return lifeadd;
    }

    public int getToday_need() {
        return today_need;
    }

    public int getExercise_nums() {
        return exercise_nums;
    }

    public int getVedio_num() {
        return vedio_num;
    }

    public int getPic_need() {
        return pic_need;
    }

    public List<ExerciseActivity> getElist() {
        return elist;
    }

    @Override
    public String toString() {
        // elist is printed through List.toString, so each ExerciseActivity shows by its own
        // toString.
        return "FirstPage{" +
                "lifeadd=" + lifeadd +
                ", today_need=" + today_need +
                ", exercise_nums=" + exercise_nums +
                ", vedio_num=" + vedio_num +
                ", pic_need=" + pic_need +
                ", elist=" + elist +
                '}';
    }
}
