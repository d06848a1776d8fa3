/*
 * Entry for a highlighted post that also draws its own grid cell. CommUseAdapter with type 1 calls
 * getView, which inflates item_cream once per recycled view and keeps its children in a ViewHolder
 * tag. Each bind loads the image with Glide, center-cropped, with a default picture on error, and
 * fills in the title and praise count.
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
 * 精华动态（发现页和个人主页的格子）：图片、标题、点赞数。
 */
public class Cream extends AdapterGetView {

    private int id;
    private String title;
    private String image;
    private int praise_num;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getPraise_num() {
        return praise_num;
    }

    @Override
    public String toString() {
        return "Cream{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", image='" + image + '\'' +
                ", praise_num=" + praise_num +
                '}';
    }

    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the layout_ attributes on item_cream's root are not
            // applied.
            view = inflater.inflate(R.layout.item_cream, null);
            holder.iv_cream_image = (ImageView) view.findViewById(R.id.iv_cream_image);
            holder.tv_cream_title = (TextView) view.findViewById(R.id.tv_cream_title);
            holder.tv_cream_praise = (TextView) view.findViewById(R.id.tv_cream_praise);
            // Storing the holder as the tag saves the findViewById calls each time the view is
            // recycled.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // object is this same entry, as CommUseAdapter passes it; the cast fails if the list holds
        // another class.
        Cream cream = (Cream) object;
        Glide.with(context).load(cream.getImage()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_cream_image);
        holder.tv_cream_title.setText(cream.getTitle());
        // praise_num is an int, so it goes through String.valueOf; setText(int) would look it up
        // as a string resource id instead.
        holder.tv_cream_praise.setText(String.valueOf(cream.getPraise_num()));
        return view;
    }

    static class ViewHolder {
        private ImageView iv_cream_image;
        private TextView tv_cream_title;
        private TextView tv_cream_praise;
    }
}
