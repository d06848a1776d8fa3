/*
 * Groups several user-related responses into one class: login and registration results, profiles
 * and upload credentials from getQiNiuToken all deserialize into it. In any one instance only the
 * fields that response filled are set, and the rest stay 0 or null. It also draws a user as an
 * item_user cell showing only the head image.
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
 * 用户：登录结果（token、userid、is_reg）、资料、上传凭证（token、domain）；点赞格子里显示头像。
 */
public class User extends AdapterGetView {

    /**
     * Holds whichever token the answering call returned; a login result and an upload-credential
     * result both place theirs here.
     */
    private String token;
    private int userid;
    private String nickname;
    private String head_image;
    private int is_reg;
    private int gender;
    private String cityname;
    private String sign;
    private int stateid;
    private int cityid;
    private String birthday;
    private int work_year;
    private int sit_long;
    private String domain;

    public String getToken() {
        return token;
    }

    public int getUserid() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public int getIs_reg() {
        return is_reg;
    }

    public int getGender() {
        return gender;
    }

    public String getCityname() {
        return cityname;
    }

    public String getSign() {
        return sign;
    }

    public int getStateid() {
        return stateid;
    }

    public int getCityid() {
        return cityid;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getWork_year() {
        return work_year;
    }

    public int getSit_long() {
        return sit_long;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "User{" +
                "token='" + token + '\'' +
                ", userid=" + userid +
                ", nickname='" + nickname + '\'' +
                ", head_image='" + head_image + '\'' +
                ", is_reg=" + is_reg +
                ", gender=" + gender +
                ", cityname='" + cityname + '\'' +
                ", sign='" + sign + '\'' +
                ", stateid=" + stateid +
                ", cityid=" + cityid +
                ", birthday='" + birthday + '\'' +
                ", work_year=" + work_year +
                ", sit_long=" + sit_long +
                ", domain='" + domain + '\'' +
                '}';
    }

    /**
     * Uses the same holder-in-tag recycling as the other rows. Nickname and the other profile
     * fields are not drawn, and a non-User argument throws ClassCastException.
     */
    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_user, null);
            holder.iv_user_head = (ImageView) view.findViewById(R.id.iv_user_head);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        User user = (User) object;
        // Falls back to default_list_bg if the head image fails to load.
        Glide.with(context).load(user.getHead_image()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_user_head);
        return view;
    }

    /**
     * Only the head ImageView is cached, because it is the one widget the cell binds.
     */
    static class ViewHolder {
        private ImageView iv_user_head;
    }
}
