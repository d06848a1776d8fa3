/*
 * Serializable pair of a tip text and an integer minute count. It has plain getters and setters
 * and no validation or behaviour.
 */
package com.example.meirongyangyan.entity;

import java.io.Serializable;

public class Tip implements Serializable {

    private int need_minites;
    private String tip;

    public int getNeed_minites() {
        return need_minites;
    }

    public void setNeed_minites(int need_minites) {
        this.need_minites = need_minites;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
