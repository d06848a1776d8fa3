package com.example.meirongyangyan.vedio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class VedioUtil {
    private long durition;
    private int width;
    private int height;
    public long getDurition() {
        return durition;
    }
    public VedioUtil(){

    }
    /**
     * This reads duration (ms), width and height. All three keys must be present, because valueOf
     * throws NumberFormatException on a null value. The retriever is released either way.
     */
    public VedioUtil(String datasource) {
        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
        try {
            if(datasource!=null)mmr.setDataSource(datasource);
            durition=Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width=Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height=Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
        }

    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
