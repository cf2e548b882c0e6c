package com.vellalia.sdk;

/**
 * Result of binding a third-party account: the ids, game data and bind type on success (error
 * fields empty), or empty ids with the failing step and error code.
 */
public interface LeyoBindCallback {
    void OnBindResult(String warriorUid, String uuid, String gameData, String bindType, String errorStep, String errorCode);
}
