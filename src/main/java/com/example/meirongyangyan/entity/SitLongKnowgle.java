/*
 * Holds the single tip string returned by randTip; tip stays null if the data has none.
 */
package com.example.meirongyangyan.entity;

/**
 * 久坐小知识。
 */
public class SitLongKnowgle {

    private String tip;

    public String getTip() {
        return tip;
    }

    @Override
    public String toString() {
        return "SitLongKnowgle{" +
                "tip='" + tip + '\'' +
                '}';
    }
}
