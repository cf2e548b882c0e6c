package com.talviria.gameServer.login.newBridge;

/**
 * Reply of binding a third-party account.
 */
public interface WarriorBindThridAccountCallback<T> {
    void onSuccess(T result);

    void onFailed(String errorCode);
}
