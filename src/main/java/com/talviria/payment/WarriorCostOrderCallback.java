package com.talviria.payment;

public interface WarriorCostOrderCallback {
    // The user's pay total after the delivery.
    void onSuccess(String data);

    void onFailed(String errorMessage);
}
