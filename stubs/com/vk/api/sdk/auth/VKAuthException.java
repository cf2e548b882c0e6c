/*
 * Stand-in for the legacy VK SDK's VKAuthException (com.vk.api.sdk.auth): why VK.login failed.
 */
package com.vk.api.sdk.auth;

public class VKAuthException extends Exception {
    public VKAuthException(String message) {
        super(message);
    }
}
