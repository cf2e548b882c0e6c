package com.talviria.gameServer.redeemCode;

public interface WarriorGameServerRedeemCodeRewardCallback {
    // The code's reward, as the server describes it.
    void onSuccess(String reward);

    void onFailed(String errorMessage);
}
