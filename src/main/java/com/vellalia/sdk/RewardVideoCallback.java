/*
 * Reports a rewarded video's progress from load through start, click and completion, or why it
 * could not play, keyed by position id.
 */
package com.vellalia.sdk;

/**
 * Events of one rewarded video request.
 */
public interface RewardVideoCallback {
    void videoLoad();

    void videoStart(String positionId, String platform, String eCPMLevel);

    void videoClick(String positionId, String pageName);

    void videoNotReady(String positionId);

    void videoError(String positionId);

    void videoComplete(String positionId);
}
