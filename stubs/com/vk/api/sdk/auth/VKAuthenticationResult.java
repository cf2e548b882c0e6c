/*
 * Stand-in for the legacy VK SDK's VKAuthenticationResult (com.vk.api.sdk.auth): the outcome of
 * VK.login, Success with the access token or Failed with the reason.
 */
package com.vk.api.sdk.auth;

public abstract class VKAuthenticationResult {
    public static class Success extends VKAuthenticationResult {
        private final VKAccessToken token;

        public Success(VKAccessToken token) {
            this.token = token;
        }

        public VKAccessToken getToken() {
            return token;
        }
    }

    public static class Failed extends VKAuthenticationResult {
        private final VKAuthException exception;

        public Failed(VKAuthException exception) {
            this.exception = exception;
        }

        public VKAuthException getException() {
            return exception;
        }
    }
}
