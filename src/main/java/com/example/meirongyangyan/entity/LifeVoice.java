/*
 * Describes one voice clip of a video part and exposes it to the download code through
 * IdownLoadFile, where the clip's only file is voice_url.
 */
package com.example.meirongyangyan.entity;

import com.example.meirongyangyan.download.IdownLoadFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 片段里的一条语音：从片段开始后 start_time 秒播放，文件在 voice_url（.mp3）。
 */
public class LifeVoice implements Serializable, IdownLoadFile {

    private double start_time;
    private String voice_url;

    public double getStart_time() {
        return start_time;
    }

    public String getVoice_url() {
        return voice_url;
    }

    @Override
    public String toString() {
        return "LifeVoice{" +
                "start_time=" + start_time +
                ", voice_url='" + voice_url + '\'' +
                '}';
    }

    @Override
    public String getFileUrl() {
        return voice_url;
    }

    @Override
    public List<IdownLoadFile> getFileList() {
        // A fresh one-element list holding this clip, so a caller can add more files to it without
        // affecting anything else.
        List<IdownLoadFile> templist = new ArrayList<>();
        templist.add(this);
        return templist;
    }
}
