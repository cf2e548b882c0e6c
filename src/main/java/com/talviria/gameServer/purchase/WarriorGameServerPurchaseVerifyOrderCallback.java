/*
 * Receives the outcome of verifying a store receipt with the game server.
 */
package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseVerifyOrderCallback {
    void onSuccess();

    void onFailed(String code);
}
