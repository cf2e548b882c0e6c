package com.talviria.gameServer.login.thirdPartyLogin;

/**
 * The Facebook account a sign-in gave.
 */
public class WarriorFBLoginResult {
    private final String m_UserId;

    public WarriorFBLoginResult(String userId) {
        m_UserId = userId;
    }

    public String getUserId() {
        return m_UserId;
    }
}
