package com.vellalia.sdk;

/**
 * Sends a message to the Unity game, to OnAndroidMessage or to the named method.
 */
public interface UnityCallback {
    void SendMessage(String msg);

    void SendMessage(String methodName, String msg);
}
