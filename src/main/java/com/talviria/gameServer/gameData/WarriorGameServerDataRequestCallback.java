package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataRequestCallback {
    // "" when the user has uploaded nothing yet.
    void onSuccess(String gameData);

    void onFailed(String errorMessage);
}
