/*
 * Wraps the list of plans that getPlans returns; the list is null when the response carries none.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 一页计划。
 */
public class PlanList {

    private List<PlanVedio> planList;

    public List<PlanVedio> getPlanList() {
        return planList;
    }

    @Override
    public String toString() {
        return "PlanList{" +
                "planList=" + planList +
                '}';
    }
}
