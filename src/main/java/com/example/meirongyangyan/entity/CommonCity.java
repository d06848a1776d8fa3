/*
 * Paged list of users with a total count, both filled from the reply by field name; userlist stays
 * null if absent.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * cityList 返回的同城用户（分页）。
 */
public class CommonCity {

    private int total;
    private List<User> userlist;

    public int getTotal() {
        return total;
    }

    public List<User> getUserlist() {
        return userlist;
    }

    @Override
    public String toString() {
        return "CommonCity{" +
                "total=" + total +
                ", userlist=" + userlist +
                '}';
    }
}
