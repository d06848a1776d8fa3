/*
 * Holds the userPage response data: a profile plus that user's posts. Either part can be null, and
 * MineFragment checks both before use.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 个人主页：用户资料和他的动态。
 */
public class Mine {

    private User uinfo;
    private List<Cream> amics;

    public User getUinfo() {
        return uinfo;
    }

    public List<Cream> getamics() {
        return amics;
    }

    @Override
    public String toString() {
        return "Mine{" +
                "uinfo=" + uinfo +
                ", amics=" + amics +
                '}';
    }
}
