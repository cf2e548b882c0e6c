package com.talviria.gameServer.purchase.bridge;

/**
 * Outcome of WarriorPay.pay: delivered (product id and the user's pay total), failed with a code,
 * cancelled by the player, or blocked until unfinished orders are queried.
 */
public interface WarriorPayCallback {
    void onSuccess(String productId, String payTotal);

    void onFailed(String code);

    void onCancel();

    void onQueryOrder();
}
