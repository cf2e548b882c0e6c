package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseCreateOrderCallback {
    // The server's order: its serial id, amount in USD and expiry time.
    void onSuccess(String serialId, double amount, String outTime);

    void onFailed(String code);
}
