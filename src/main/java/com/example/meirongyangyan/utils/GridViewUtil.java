/*
 * Forces a GridView into a single row of fixed-width columns by sizing the view itself to fit
 * every column.
 */
package com.example.meirongyangyan.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * 让GridView横向排成一行：宽度 = 个数 * (条目宽 + 间距)
 */
public class GridViewUtil {
    public static void set(GridView gridView, int count, Activity activity, int spacing, int itemPx) {
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Example: 5 items of 100px with 10px spacing give 550px. The view must already have
        // layout params, or this throws.
        params.width = count * (itemPx + spacing);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemPx);
        gridView.setHorizontalSpacing(spacing);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(count);
    }
}
