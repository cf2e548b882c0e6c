/*
 * Maps the two OUV ad kinds to the integer codes 1 and 2, which callers read through getValue.
 */
package com.talviria.OUVEvent;

/**
 * OUV 系列事件（广告）对应的广告类型。
 * - 1：激励视频
 * - 2：全屏广告
 */
public enum OUVAdType {
    /** 激励视频 */
    REWARDED(1),
    /** 全屏广告 */
    INTERSTITIAL(2);

    private final int mValue;

    OUVAdType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
