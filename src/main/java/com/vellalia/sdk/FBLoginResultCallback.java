package com.vellalia.sdk;

/**
 * Receives the user id that FaceBookLogin hands back.
 */
public interface FBLoginResultCallback {
    void onLoginResult(String result);
}
