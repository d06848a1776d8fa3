/*
 * Groups everything about one plan video: the PlanVedio record, its list of parts, an exercise
 * count, and two lists of JoinUser. The members are plain getters and setters. Null lists pass
 * through unchanged. toString nests each member's own toString, so its output includes the
 * PlanVedio fields and every listed element.
 */
package com.example.meirongyangyan.entity;

import java.io.Serializable;
import java.util.List;

public class VedioDtail implements Serializable {
    private PlanVedio vedio;
    private List<VedioPart> vedioPart;
    /**
     * Kept as a long, unlike the int counters in PlanVedio.
     */
    private long exercise_num;
    private List<JoinUser> joinusers;
    /**
     * A second JoinUser list, stored separately from joinusers. This class never merges or
     * compares the two.
     */
    private List<JoinUser> recent;

    public PlanVedio getVedio() {
        return vedio;
    }

    public void setVedio(PlanVedio vedio) {
        this.vedio = vedio;
    }

    public List<VedioPart> getVedioPart() {
        return vedioPart;
    }

    public void setVedioPart(List<VedioPart> vedioPart) {
        this.vedioPart = vedioPart;
    }

    public long getExercise_num() {
        return exercise_num;
    }

    public void setExercise_num(long exercise_num) {
        this.exercise_num = exercise_num;
    }

    public List<JoinUser> getJoinusers() {
        return joinusers;
    }

    public void setJoinusers(List<JoinUser> joinusers) {
        this.joinusers = joinusers;
    }

    public List<JoinUser> getRecent() {
        return recent;
    }

    public void setRecent(List<JoinUser> recent) {
        this.recent = recent;
    }

    @Override
    public String toString() {
        return "VedioDtail{" +
                "vedio=" + vedio +
                ", vedioPart=" + vedioPart +
                ", exercise_num=" + exercise_num +
                ", joinusers=" + joinusers +
                ", recent=" + recent +
                '}';
    }
}
