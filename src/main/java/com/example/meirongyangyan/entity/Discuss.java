/*
 * Comment entry that draws its own row for CommUseAdapter: author avatar, nickname, time text and
 * content. Rows are recycled through a ViewHolder kept as the view's tag. The avatar is loaded
 * with Glide, center-cropped, and falls back to the default list picture if loading fails.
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
 * 一条评论：评论人、内容、时间。
 */
public class Discuss extends AdapterGetView {

    private int id;
    private String nickname;
    private String head_image;
    private String content;
    /**
     * Shown as received; no date is parsed or formatted here.
     */
    private String create_time;

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public String getContent() {
        return content;
    }

    public String getCreate_time() {
        return create_time;
    }

    @Override
    public String toString() {
        return "Discuss{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                ", head_image='" + head_image + '\'' +
                ", content='" + content + '\'' +
                ", create_time='" + create_time + '\'' +
                '}';
    }

    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the size attributes on the row layout's root are not
            // applied.
            view = inflater.inflate(R.layout.item_discuss, null);
            holder.iv_discuss_head = (ImageView) view.findViewById(R.id.iv_discuss_head);
            holder.tv_discuss_nickname = (TextView) view.findViewById(R.id.tv_discuss_nickname);
            holder.tv_discuss_time = (TextView) view.findViewById(R.id.tv_discuss_time);
            holder.tv_discuss_content = (TextView) view.findViewById(R.id.tv_discuss_content);
            // The tag is set only on first inflation; later binds of a recycled view read the same
            // holder back.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Discuss discuss = (Discuss) object;
        // Glide drops an earlier load into the same ImageView, so a recycled row does not end up
        // with the previous comment's avatar.
        Glide.with(context).load(discuss.getHead_image()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_discuss_head);
        // Every text view is set on each bind, even to null, so no text from a row's earlier
        // comment remains.
        holder.tv_discuss_nickname.setText(discuss.getNickname());
        holder.tv_discuss_time.setText(discuss.getCreate_time());
        holder.tv_discuss_content.setText(discuss.getContent());
        return view;
    }

    /**
     * Static, so the holder keeps no reference to the entry that created it.
     */
    static class ViewHolder {
        private ImageView iv_discuss_head;
        private TextView tv_discuss_nickname;
        private TextView tv_discuss_time;
        private TextView tv_discuss_content;
    }
}
