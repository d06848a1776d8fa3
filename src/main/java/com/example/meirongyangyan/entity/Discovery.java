/*
 * Discovery page reply with a list of recommended posts and a list of highlighted posts, filled
 * from the keys tuijian and jinghua and null when a key is missing.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 发现页：推荐（最新）与精华（点赞最多）。
 */
public class Discovery {

    private List<Recommend> tuijian;
    private List<Cream> jinghua;

    public List<Recommend> getTuijian() {
        return tuijian;
    }

    public List<Cream> getJinghua() {
        return jinghua;
    }

    @Override
    public String toString() {
        return "Discovery{" +
                "tuijian=" + tuijian +
                ", jinghua=" + jinghua +
                '}';
    }
}
