/*
 * Callback for deleting the user's game data: success, or failure with an error message.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataDeleteCallback {
    void onSuccess();

    void onFailed(String errorMessage);
}
