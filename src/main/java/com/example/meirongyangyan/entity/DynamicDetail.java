/*
 * Carries four read-only values, each with a getter, and prints all four in toString. No setter or
 * constructor is declared, so each field keeps its default (null, or 0 for is_follow) until
 * something outside this class fills it.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 动态详情：动态本身、发布者、是否已关注、点赞的人。
 */
public class DynamicDetail {

    private Recommend dynamic;
    private User dynamic_uinfo;
    private int is_follow;
    /**
     * Can be null rather than empty, so callers that loop over it need to check first.
     */
    private List<User> praise_user;

    public Recommend getDynamic() {
        return dynamic;
    }

    public User getDynamic_uinfo() {
        return dynamic_uinfo;
    }

    public int getIs_follow() {
        return is_follow;
    }

    public List<User> getPraise_user() {
        return praise_user;
    }

    @Override
    public String toString() {
        return "DynamicDetail{" +
                "dynamic=" + dynamic +
                ", dynamic_uinfo=" + dynamic_uinfo +
                ", is_follow=" + is_follow +
                ", praise_user=" + praise_user +
                '}';
    }
}
