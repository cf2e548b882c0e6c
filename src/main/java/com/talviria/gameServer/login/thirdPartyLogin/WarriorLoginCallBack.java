package com.talviria.gameServer.login.thirdPartyLogin;

/**
 * Reply of a login step.
 */
public interface WarriorLoginCallBack<T> {
    void onSuccess(T data);

    void onFailed(String errorMessage);
}
