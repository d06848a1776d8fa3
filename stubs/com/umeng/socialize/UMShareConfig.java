// Stand-in for the share SDK's settings: it only keeps what the app sets.
package com.umeng.socialize;

public class UMShareConfig {
    private boolean openShareEditActivity;
    private int sinaAuthType;

    public UMShareConfig isOpenShareEditActivity(boolean open) {
        openShareEditActivity = open;
        return this;
    }

    public UMShareConfig setSinaAuthType(int type) {
        sinaAuthType = type;
        return this;
    }
}
