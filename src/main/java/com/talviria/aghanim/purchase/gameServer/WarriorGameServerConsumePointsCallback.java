/*
 * Callback for spending points: the point count from the server reply on success, or an error code
 * string.
 */
package com.talviria.aghanim.purchase.gameServer;

//消耗积分
public interface WarriorGameServerConsumePointsCallback {
    void onSuccess(long pointsNum);
    void onFailed(String errorCode);
}
