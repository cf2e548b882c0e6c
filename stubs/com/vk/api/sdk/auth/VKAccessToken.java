/*
 * Stand-in for the legacy VK SDK's VKAccessToken (com.vk.api.sdk.auth): who signed in.
 */
package com.vk.api.sdk.auth;

import com.vk.dto.common.id.UserId;

public class VKAccessToken {
    private final UserId userId;
    private final String email;

    public VKAccessToken(UserId userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public UserId getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }
}
