/*
 * Serves both as a user who recently joined a plan and as the renderer of that user as a list row.
 * getView inflates or reuses an item_join_user view and fills it from the object passed in.
 * Implementing Serializable lets instances travel in an Intent or Bundle.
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

import java.io.Serializable;

/**
 * 最近参与计划的用户：头像和昵称。
 */
public class JoinUser extends AdapterGetView implements Serializable {

    private int userid;
    private String nickname;
    private String head_image;

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    @Override
    public String toString() {
        return "JoinUser{" +
                "userid=" + userid +
                ", nickname='" + nickname + '\'' +
                ", head_image='" + head_image + '\'' +
                '}';
    }

    /**
     * Recycles the given view when there is one, reading the cached ViewHolder from its tag, so
     * findViewById runs only for new rows. The row shows the object argument, not this, and a
     * non-JoinUser argument throws ClassCastException.
     */
    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_join_user, null);
            holder.iv_join_head = (ImageView) view.findViewById(R.id.iv_join_head);
            holder.tv_join_nickname = (TextView) view.findViewById(R.id.tv_join_nickname);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        JoinUser joinUser = (JoinUser) object;
        // A failed head-image load shows default_list_bg instead.
        Glide.with(context).load(joinUser.getHead_image()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_join_head);
        holder.tv_join_nickname.setText(joinUser.getNickname());
        return view;
    }

    static class ViewHolder {
        private ImageView iv_join_head;
        private TextView tv_join_nickname;
    }
}
