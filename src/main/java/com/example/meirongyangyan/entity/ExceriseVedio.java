/*
 * One finished exercise record that draws its own list row for CommUseAdapter. The row shows the
 * title, the completion time text, and one line joining the minutes and the life value added.
 * Child views are kept in a ViewHolder stored as the view's tag and reused when the row is
 * recycled.
 */
package com.example.meirongyangyan.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.abstractclass.AdapterGetView;

/**
 * 一条运动记录：计划名、完成时间、分钟数和加的寿命。
 */
public class ExceriseVedio extends AdapterGetView {

    private String title;
    private String create_time;
    private int duration_minite;
    private int life_add;

    public String getTitle() {
        return title;
    }

    public String getCreate_time() {
        return create_time;
    }

    public int getDuration_minite() {
        return duration_minite;
    }

    public int getLife_add() {
        return life_add;
    }

    @Override
    public String toString() {
        return "ExceriseVedio{" +
                "title='" + title + '\'' +
                ", create_time='" + create_time + '\'' +
                ", duration_minite=" + duration_minite +
                ", life_add=" + life_add +
                '}';
    }

    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the layout_ attributes on the row's root are not
            // applied.
            view = inflater.inflate(R.layout.item_excerise_vedio, null);
            holder.tv_record_item_title = (TextView) view.findViewById(R.id.tv_record_item_title);
            holder.tv_record_item_time = (TextView) view.findViewById(R.id.tv_record_item_time);
            holder.tv_record_item_min = (TextView) view.findViewById(R.id.tv_record_item_min);
            // The holder is attached only when the view is first made; recycled views return it
            // through getTag.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // object is this same entry, as CommUseAdapter passes it, so the cast matches when the
        // list holds only this class.
        ExceriseVedio exceriseVedio = (ExceriseVedio) object;
        holder.tv_record_item_title.setText(exceriseVedio.getTitle());
        holder.tv_record_item_time.setText(exceriseVedio.getCreate_time());
        // For example, 30 minutes and life_add 2 give "30分钟  寿命+2". Both values are ints, so a
        // missing one prints 0.
        holder.tv_record_item_min.setText(String.valueOf(exceriseVedio.getDuration_minite()).concat("分钟  寿命+").concat(String.valueOf(exceriseVedio.getLife_add())));
        return view;
    }

    /**
     * Static, so a holder never refers back to an entry.
     */
    static class ViewHolder {
        private TextView tv_record_item_title;
        private TextView tv_record_item_time;
        private TextView tv_record_item_min;
    }
}
