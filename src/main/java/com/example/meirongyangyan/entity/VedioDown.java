/*
 * Bundles a background music URL, a loop count and a list of video parts. It exposes itself as a
 * downloadable item: the file URL is the background music, and the file list holds only this
 * object. A downloader driven through IdownLoadFile sees only the music file, not the parts'
 * files.
 */
package com.example.meirongyangyan.entity;

import com.example.meirongyangyan.download.IdownLoadFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VedioDown implements Serializable, IdownLoadFile {

    private String background_music;
    private int loop_num;
    private List<VedioPart> parts;

    public String getBackground_music() {
        return background_music;
    }

    public void setBackground_music(String background_music) {
        this.background_music = background_music;
    }

    public int getLoop_num() {
        return loop_num;
    }

    public void setLoop_num(int loop_num) {
        this.loop_num = loop_num;
    }

    public List<VedioPart> getParts() {
        return parts;
    }

    public void setParts(List<VedioPart> parts) {
        this.parts = parts;
    }

    /**
     * Only parts appears in the output. The music URL and loop count are omitted.
     */
    @Override
    public String toString() {
        return "VedioDown{" +
                "parts=" + parts +
                '}';
    }

    @Override
    public String getFileUrl() {
        return background_music;
    }

    @Override
    public List<IdownLoadFile> getFileList() {

        List<IdownLoadFile> templist = new ArrayList<>();

        // The loop body runs exactly once, so the returned list always has one element: this
        // object.
        for (int i = 0; i < 1; i++) {
            templist.add(this);
        }

        return templist;
    }
}
