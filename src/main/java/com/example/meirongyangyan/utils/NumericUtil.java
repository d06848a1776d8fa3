/*
 * Checks that a string is one or more ASCII digits; "" gives false.
 */
package com.example.meirongyangyan.utils;

/**
 * 数字判断
 */
public class NumericUtil {
    /** 是否全为数字 */
    public static boolean isNumeric(String str) {
        return str.matches("[0-9]+");
    }
}
