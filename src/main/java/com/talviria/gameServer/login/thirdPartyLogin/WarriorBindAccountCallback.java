package com.talviria.gameServer.login.thirdPartyLogin;

/**
 * Reply of binding an account; on failure, the step that failed (0 precondition, 1 third-party
 * sign-in, 2 game server) and the error code.
 */
public interface WarriorBindAccountCallback<T> {
    void onSuccess(T data);

    void onFailed(int stage, String errorCode);
}
