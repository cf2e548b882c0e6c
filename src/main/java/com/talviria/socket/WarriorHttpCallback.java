package com.talviria.socket;

/**
 * Reply of a WarriorHttpTools request: the body on HTTP 200, the status and error body otherwise,
 * or the exception's message when the request could not be made.
 */
public interface WarriorHttpCallback {
    void onSuccess(String data);

    void onFailed(int code, String data);

    void onThrow(String data);
}
