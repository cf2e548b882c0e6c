package com.vellalia.sdk;

/**
 * Receives the notice (or notice reward) reply as the JSON text sent to Unity.
 */
public interface LeyoGetNoticeCallback {
    void onGetNoticeResult(String noticeInfo, String errorMsg);
}
