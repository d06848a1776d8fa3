/*
 * Describes one exercise clip inside a plan and plays three roles: data item, IdownLoadFile for
 * the downloader, and list-row renderer. getFileList gathers the clip and its voices into one
 * download list. getView draws an item_vedio_part cell whose click opens VedioBriefActivity with
 * the whole part as a Serializable extra.
 */
package com.example.meirongyangyan.entity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.meirongyangyan.R;
import com.example.meirongyangyan.abstractclass.AdapterGetView;
import com.example.meirongyangyan.download.IdownLoadFile;
import com.example.meirongyangyan.vedio.VedioBriefActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 计划里的一个动作片段：视频（vedio_url，.mp4）、语音、标题、简介、字幕、计时方式和重复次数。
 */
public class VedioPart extends AdapterGetView implements Serializable, IdownLoadFile {

    private int vedio_id;
    private String title;
    private String brief;
    private String caption;
    private String image;
    private String vedio_url;
    private int time_type;
    private int repeat_num;
    private int is_countdown;
    /**
     * Voice clips for this part; null when absent, which getFileList tolerates.
     */
    private List<LifeVoice> voices;

    public int getVedio_id() {
        return vedio_id;
    }

    public String getTitle() {
        return title;
    }

    public String getBrief() {
        return brief;
    }

    public String getCaption() {
        return caption;
    }

    public String getImage() {
        return image;
    }

    public String getVedio_url() {
        return vedio_url;
    }

    public int getTime_type() {
        return time_type;
    }

    public int getRepeat_num() {
        return repeat_num;
    }

    public int getIs_countdown() {
        return is_countdown;
    }

    public List<LifeVoice> getVoices() {
        return voices;
    }

    @Override
    public String toString() {
        return "VedioPart{" +
                "vedio_id=" + vedio_id +
                ", title='" + title + '\'' +
                ", brief='" + brief + '\'' +
                ", caption='" + caption + '\'' +
                ", image='" + image + '\'' +
                ", vedio_url='" + vedio_url + '\'' +
                ", time_type=" + time_type +
                ", repeat_num=" + repeat_num +
                ", is_countdown=" + is_countdown +
                ", voices=" + voices +
                '}';
    }

    /**
     * 片段自己的视频文件
     */
    @Override
    public String getFileUrl() {
        return vedio_url;
    }

    /**
     * 要下载的文件：视频本身，再加每条语音
     */
    @Override
    public List<IdownLoadFile> getFileList() {
        // A part with two voices yields [this, voice1, voice2], size 3; with voices null it yields
        // just [this]. The video always comes first, followed by the voices in list order.
        List<IdownLoadFile> templist = new ArrayList<>();
        templist.add(this);
        if (voices != null) {
            templist.addAll(voices);
        }
        return templist;
    }

    /**
     * Holder-in-tag recycling as in the other entity rows. Unlike the holder, the click listener
     * is set on every call, so a recycled row opens the part it currently shows rather than the
     * one it was first built for.
     */
    @Override
    public View getView(Object object, int i, View view, LayoutInflater inflater, Context context) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_vedio_part, null);
            holder.iv_part_image = (ImageView) view.findViewById(R.id.iv_part_image);
            holder.tv_part_title = (TextView) view.findViewById(R.id.tv_part_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Declared final so the anonymous click listener can capture it.
        final VedioPart vedioPart = (VedioPart) object;
        Glide.with(context).load(vedioPart.getImage()).centerCrop().error(R.mipmap.default_list_bg).into(holder.iv_part_image);
        holder.tv_part_title.setText(vedioPart.getTitle());
        // 适配器拿的是 application context，所以要 NEW_TASK
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra carries the part together with its voices list, so LifeVoice must
                // remain Serializable for the extra to be written.
                context.startActivity(new Intent(context, VedioBriefActivity.class).putExtra("vedio_part", vedioPart)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        return view;
    }

    /**
     * Caches the image and title views for one cell.
     */
    static class ViewHolder {
        private ImageView iv_part_image;
        private TextView tv_part_title;
    }
}
