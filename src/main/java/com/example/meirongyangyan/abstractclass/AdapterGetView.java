/*
 * Base for list entries that build their own row views. CommUseAdapter passes the entry itself as
 * object and chooses getView or getStringView by its type flag.
 */
package com.example.meirongyangyan.abstractclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 列表条目自己画自己的行，供CommUseAdapter调用；默认只有一种行
 */
public abstract class AdapterGetView {

    public AdapterGetView() {
    }

    /**
     * Returns null unless a subclass overrides it, so a CommUseAdapter whose type is not 1 needs
     * entries that do override it.
     */
    public View getStringView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        return null;
    }

    public abstract View getView(Object object, int i, View view, LayoutInflater inflater, Context context);

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int i) {
        return 0;
    }
}
