/*
 * Callback for uploading game data: success, or failure with an error message.
 */
package com.talviria.gameServer.gameData;

public interface WarriorGameServerDataUploadCallback {
    void onSuccess();

    void onFailed(String errorMessage);
}
