/*
 * Receives whether a notice reward claim succeeded, or its error code.
 */
package com.talviria.gameServer.notice;

public interface WarriorGameNoticeRewardCallback {
    void onSuccess();

    void onFailed(String errorCode);
}
