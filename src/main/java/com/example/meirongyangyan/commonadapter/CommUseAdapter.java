/*
 * Generic ListView adapter in which each list entry draws its own row. Entries must extend
 * AdapterGetView and are cast to it; type 1 calls getView and any other type calls getStringView.
 * The number of row types comes from the first entry, and each row's type comes from its own
 * entry.
 */
package com.example.meirongyangyan.commonadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.meirongyangyan.abstractclass.AdapterGetView;

import java.util.List;

/**
 * 通用适配器：每一行由条目（AdapterGetView）自己生成；保留调用者的list引用
 */
public class CommUseAdapter<T> extends BaseAdapter {
    private Context context;
    private List<T> list;
    private int type;
    private LayoutInflater inflater;

    public CommUseAdapter(Context context, List<T> list, int type) {
        this.context = context;
        this.list = list;
        this.type = type;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Throws ClassCastException if the list holds anything that does not extend
        // AdapterGetView.
        AdapterGetView item = (AdapterGetView) list.get(position);
        if (type == 1) {
            // The entry is passed both as receiver and as the object argument, so each subclass
            // casts object back to its own class.
            return item.getView(item, position, convertView, inflater, context);
        }
        return item.getStringView(item, position, convertView, inflater, context);
    }

    @Override
    public int getViewTypeCount() {
        // ListView不接受小于1的值
        if (list.isEmpty()) {
            return 1;
        }
        // Read from the first entry only, so in a list that mixes entry classes the first one must
        // report the largest count. ListView reads this when the adapter is set, so a list that
        // was empty then stays at 1.
        return Math.max(1, ((AdapterGetView) list.get(0)).getViewTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        return ((AdapterGetView) list.get(position)).getItemViewType(position);
    }
}
