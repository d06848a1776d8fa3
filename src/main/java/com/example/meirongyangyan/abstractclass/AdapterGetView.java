package com.example.meirongyangyan.abstractclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 列表条目自己画自己的行，供CommUseAdapter调用
 */
public abstract class AdapterGetView {

    public AdapterGetView() {
    }

    public abstract View getStringView(Object object, int i, View view, LayoutInflater inflater, Context context);

    public abstract View getView(Object object, int i, View view, LayoutInflater inflater, Context context);

    public abstract int getViewTypeCount();

    public abstract int getItemViewType(int i);
}
