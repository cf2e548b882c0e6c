package com.vellalia.sdk;

/**
 * Receives one campaign as the JSON text sent to Unity.
 */
public interface LeyoRequestActivityDataCallback {
    void onRequestActivityDataCallback(String data, String errorMsg);
}
