/*
 * An exercise plan the user joined, acting as its own row in the home list. The row shows the plan
 * image, the title, and a line with the minutes and the life value added. Its start button passes
 * the row's list position to the hosting screen's play method. The row binds by position, so play
 * receives the index in the adapter's list rather than id or video_id.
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
import com.example.meirongyangyan.MainActivity;

/**
 * 我参加的一个活动（首页列表）：计划图片、标题、时长、加的寿命，行里的“开始”直接播放。
 */
public class ExerciseActivity extends AdapterGetView {

    private int id;
    private int video_id;
    private String title;
    private String first_image;
    private int duration_minite;
    private int life_add;

    public int getId() {
        return id;
    }

    public int getVideo_id() {
        return video_id;
    }

    public String getTitle() {
        return title;
    }

    public String getFirst_image() {
        return first_image;
    }

    public int getDuration_minite() {
        return duration_minite;
    }

    public int getLife_add() {
        return life_add;
    }

    @Override
    public String toString() {
        return "ExerciseActivity{" +
                "id=" + id +
                ", video_id=" + video_id +
                ", title='" + title + '\'' +
                ", first_image='" + first_image + '\'' +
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
            view = inflater.inflate(R.layout.item_exercise_activity, null);
            holder.iv_exercise_image = (ImageView) view.findViewById(R.id.iv_exercise_image);
            holder.tv_exercise_title = (TextView) view.findViewById(R.id.tv_exercise_title);
            holder.tv_exercise_info = (TextView) view.findViewById(R.id.tv_exercise_info);
            holder.tv_exercise_play = (TextView) view.findViewById(R.id.tv_exercise_play);
            // The holder is kept as the tag, so recycled rows skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ExerciseActivity exerciseActivity = (ExerciseActivity) object;
        // Each bind starts a new Glide load center-cropped into the image view; if it fails, the
        // default list picture is shown.
        Glide.with(context).load(exerciseActivity.getFirst_image()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_exercise_image);
        holder.tv_exercise_title.setText(exerciseActivity.getTitle());
        // For example, 45 minutes and life_add 3 give "45分钟  寿命+3"; a missing int prints as 0.
        holder.tv_exercise_info.setText(String.valueOf(exerciseActivity.getDuration_minite()).concat("分钟  寿命+").concat(String.valueOf(exerciseActivity.getLife_add())));
        // 这个列表的 context 是 MainActivity（ActivityFragment 传的 getActivity()）
        final int position = i;
        // A new listener is set on every bind, so a recycled row plays its current position and
        // not the one it was first built for.
        holder.tv_exercise_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).play(position);
            }
        });
        return view;
    }

    /**
     * Static, so a holder keeps no reference to an entry.
     */
    static class ViewHolder {
        private ImageView iv_exercise_image;
        private TextView tv_exercise_title;
        private TextView tv_exercise_info;
        private TextView tv_exercise_play;
    }
}
