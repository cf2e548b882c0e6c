/*
 * Delivers the outcome of loginWithUserId: the server's session fields, or an error code.
 */
package com.talviria.gameServer.login;

/**
 * Reply of the game-server login.
 */
public interface WarriorGameServerLoginCallback {
    void onSuccess(String userId, String uuid, String loginTime, long rechargePoints, long aghanimPoints, String payTotal);

    void onFailed(String errorCode);
}
