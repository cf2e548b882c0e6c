package com.talviria.gameServer.login.thirdPartyLogin.vk;

/**
 * The VK account a sign-in gave.
 */
public class WarriorVKLoginResult {
    private final String m_UserId;

    public WarriorVKLoginResult(String userId) {
        m_UserId = userId;
    }

    public String getUserId() {
        return m_UserId;
    }
}
