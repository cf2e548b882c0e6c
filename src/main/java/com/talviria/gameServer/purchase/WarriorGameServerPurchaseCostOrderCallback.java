package com.talviria.gameServer.purchase;

public interface WarriorGameServerPurchaseCostOrderCallback {
    // The delivered order's serial id and the user's pay total after it.
    void onSuccess(String serialId, String payTotal);

    void onFailed(String code);
}
