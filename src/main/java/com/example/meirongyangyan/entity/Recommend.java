/*
 * Models a post as the server sends it and draws it as an item_recommend row through the
 * AdapterGetView getView override. The row uses nickname, head_image, create_time, title, the
 * small image and the praise count. detail and big_image are carried but not drawn here.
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
 * 推荐的动态（发现页列表、动态详情里的动态本身）：发布者、时间、标题、正文、图片、点赞数。
 */
public class Recommend extends AdapterGetView {

    private int id;
    private String title;
    private String detail;
    private String image;
    /**
     * Larger variant of image; getView loads image, so a row never fetches this one.
     */
    private String big_image;
    private String create_time;
    // 以下三项只用于列表行
    private String nickname;
    private String head_image;
    private int praise_num;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getImage() {
        return image;
    }

    public String getBig_image() {
        return big_image;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHead_image() {
        return head_image;
    }

    public int getPraise_num() {
        return praise_num;
    }

    @Override
    public String toString() {
        return "Recommend{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                ", image='" + image + '\'' +
                ", big_image='" + big_image + '\'' +
                ", create_time='" + create_time + '\'' +
                ", nickname='" + nickname + '\'' +
                ", head_image='" + head_image + '\'' +
                ", praise_num=" + praise_num +
                '}';
    }

    /**
     * Builds the holder only when no view is passed in and stores it as the tag, so a recycled row
     * skips the six findViewById calls. Every call still rebinds all six widgets, which keeps a
     * reused row from showing a previous post's values.
     */
    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null root drops the layout parameters declared on the row's root
            // element, so the list's default ones apply.
            view = inflater.inflate(R.layout.item_recommend, null);
            holder.iv_recommend_head = (ImageView) view.findViewById(R.id.iv_recommend_head);
            holder.tv_recommend_nickname = (TextView) view.findViewById(R.id.tv_recommend_nickname);
            holder.tv_recommend_time = (TextView) view.findViewById(R.id.tv_recommend_time);
            holder.tv_recommend_title = (TextView) view.findViewById(R.id.tv_recommend_title);
            holder.iv_recommend_image = (ImageView) view.findViewById(R.id.iv_recommend_image);
            holder.tv_recommend_praise = (TextView) view.findViewById(R.id.tv_recommend_praise);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Recommend recommend = (Recommend) object;
        // Both images are center-cropped, and a failed load falls back to default_list_bg.
        Glide.with(context).load(recommend.getHead_image()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_recommend_head);
        holder.tv_recommend_nickname.setText(recommend.getNickname());
        holder.tv_recommend_time.setText(recommend.getCreate_time());
        holder.tv_recommend_title.setText(recommend.getTitle());
        Glide.with(context).load(recommend.getImage()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_recommend_image);
        // Appends the suffix to the count, so a praise_num of 12 shows as 12人点赞 and 0 as 0人点赞.
        holder.tv_recommend_praise.setText(String.valueOf(recommend.getPraise_num()).concat("人点赞"));
        return view;
    }

    /**
     * Cached widget references for one row, kept in the row view's tag.
     */
    static class ViewHolder {
        private ImageView iv_recommend_head;
        private TextView tv_recommend_nickname;
        private TextView tv_recommend_time;
        private TextView tv_recommend_title;
        private ImageView iv_recommend_image;
        private TextView tv_recommend_praise;
    }
}
