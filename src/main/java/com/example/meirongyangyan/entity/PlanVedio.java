/*
 * Holds one plan video record as a serializable bean and also renders any such record into a list
 * row, since it extends AdapterGetView. The adapter calls getView with the item as an Object.
 * getView reuses or inflates the row, fills its title, slogan and participation label, then sizes
 * the cover image and loads first_image into it with Glide. The row's layout depends only on the
 * screen width. Beyond plain field access, no state is shared between rows, and no call order is
 * needed.
 */
package com.example.meirongyangyan.entity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.abstractclass.AdapterGetView;
import com.example.meirongyangyan.utils.DensityUtil;
import com.example.meirongyangyan.utils.ScreenUtil;

import java.io.Serializable;

/**
 * The receiver's own fields are never read while rendering: getView casts its object argument. Any
 * PlanVedio instance can therefore draw any item.
 */
public class PlanVedio extends AdapterGetView implements Serializable {

    public int getDuration_minite() {
        return duration_minite;
    }

    public void setDuration_minite(int duration_minite) {
        this.duration_minite = duration_minite;
    }

    public int getLoop_num() {
        return loop_num;
    }

    public void setLoop_num(int loop_num) {
        this.loop_num = loop_num;
    }

    private int id;
    private String type;
    private int life_add;
    private String brief;
    private String create_time;
    private String update_time;
    /**
     * An integer minute count kept apart from the string field duration. toString leaves it out.
     */
    private int duration_minite;
    private int is_delete;
    private int video_id;
    private String title;
    private String slogan;
    private String first_image;
    private String duration;
    private int user_nums;
    /**
     * getView reads 0 as not yet joined and 1 as joined. Any other value leaves the label
     * untouched.
     */
    private int is_in;
    private int loop_num;
    private int is_show;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLife_add() {
        return life_add;
    }

    public void setLife_add(int life_add) {
        this.life_add = life_add;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public int getVideo_id() {
        return video_id;
    }

    public void setVideo_id(int video_id) {
        this.video_id = video_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlogan() {
        return slogan;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public String getFirst_image() {
        return first_image;
    }

    public void setFirst_image(String first_image) {
        this.first_image = first_image;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getUser_nums() {
        return user_nums;
    }

    public void setUser_nums(int user_nums) {
        this.user_nums = user_nums;
    }

    public int getIs_in() {
        return is_in;
    }

    public void setIs_in(int is_in) {
        this.is_in = is_in;
    }
    public int getIs_show() {
        return is_show;
    }

    public void setIs_show(int is_show) {
        this.is_show = is_show;
    }

    @Override
    public String toString() {
        return "PlanVedio{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", life_add=" + life_add +
                ", brief='" + brief + '\'' +
                ", create_time='" + create_time + '\'' +
                ", update_time='" + update_time + '\'' +
                ", is_delete=" + is_delete +
                ", video_id=" + video_id +
                ", title='" + title + '\'' +
                ", slogan='" + slogan + '\'' +
                ", first_image='" + first_image + '\'' +
                ", duration='" + duration + '\'' +
                ", user_nums=" + user_nums +
                ", is_in=" + is_in +
                ", loop_num=" + loop_num +
                ", is_show=" + is_show +
                '}';
    }

    /**
     * Always returns null, whatever the arguments.
     */
    @Override
    public View getStringView(Object object, int i, View view, LayoutInflater inflater, Context context) {

        return null;
    }

    /**
     * The context must be an Activity, because it is cast to one to read the screen width.
     */
    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {

        ViewHolder holder;
        // image height: one third of the screen width minus the side margins
        int w = (ScreenUtil.getScreenWidth((Activity) context) - 2 * DensityUtil.dip2px(context, 4)) / 3;

        // When no recycled row exists, it inflates one and caches its child views in a ViewHolder
        // stored as the view's tag, so later calls skip findViewById. Inflating with a null parent
        // drops the root's XML layout params.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_plan_list, null);
            holder.iv_plan_bg = (ImageView) view.findViewById(R.id.iv_plan_bg);
            holder.tv_plan_title = (TextView) view.findViewById(R.id.tv_plan_title);
            holder.tv_plan_slogan = (TextView) view.findViewById(R.id.tv_plan_slogan);
            holder.tv_plan_users = (TextView) view.findViewById(R.id.tv_plan_users);
            view.setTag(holder);
        } else {
            // A recycled row must carry the ViewHolder set above, or this cast fails.
            holder = (ViewHolder) view.getTag();
        }
        // The item must be a PlanVedio, or a ClassCastException is thrown.
        PlanVedio planVedio = (PlanVedio) object;
        // Null title or slogan becomes empty text, so every row overwrites what the recycled view
        // showed before.
        holder.tv_plan_title.setText(planVedio.getTitle() == null ? "" : planVedio.getTitle());
        holder.tv_plan_slogan.setText(planVedio.getSlogan() == null ? "" : planVedio.getSlogan());
        // In a recycled row, an is_in value other than 0 or 1 keeps the previous item's label.
        switch (planVedio.getIs_in()) {
            case 0:
                // For example, 25 users gives "25人正在参与".
                holder.tv_plan_users.setText(String.valueOf(planVedio.getUser_nums()).concat("人正在参与"));
                break;
            case 1:
                holder.tv_plan_users.setText("已参与");
                break;
        }
        // It is the same margin-adjusted width as w, without the division by 3. Glide uses it as
        // the target width, so the loaded bitmap is sized 3:1, e.g. 1056 by 352.
        int w2=ScreenUtil.getScreenWidth((Activity) context)-2 * DensityUtil.dip2px(context, 4);
        // These params replace the image's XML params and fix its height to w. Because they are
        // RelativeLayout params, the image's parent must be a RelativeLayout.
        holder.iv_plan_bg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, w));

        // centerCrop fills the w2 by w box. On a failed or null URL the default list background is
        // shown. RESULT caches the transformed image on disk, so later loads skip the crop.
        Glide.with(context).load(planVedio.getFirst_image()).centerCrop().error(R.mipmap.default_list_bg).
                override(w2,w).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.iv_plan_bg);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 0;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    /**
     * Caches one row's child views so that getView can refill a recycled row without looking them
     * up again.
     */
    static class ViewHolder {
        private ImageView iv_plan_bg;
        private TextView tv_plan_title;
        private TextView tv_plan_slogan;
        private TextView tv_plan_users;
        private SimpleTarget target;
    }
}
