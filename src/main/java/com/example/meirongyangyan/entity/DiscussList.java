/*
 * Wraps a list of Discuss items with only a getter and toString, so nothing in this class ever
 * sets the list.
 */
package com.example.meirongyangyan.entity;

import java.util.List;

/**
 * 一页评论。
 */
public class DiscussList {

    /**
     * Stays null until something outside this class fills it, so getDiscusslist can return null
     * rather than an empty list.
     */
    private List<Discuss> discusslist;

    public List<Discuss> getDiscusslist() {
        return discusslist;
    }

    @Override
    public String toString() {
        return "DiscussList{" +
                "discusslist=" + discusslist +
                '}';
    }
}
