package com.talviria.gameServer.login.bridge;

/**
 * Result of a bind: the user it leaves logged in, that user's game data, and the bind type asked
 * for.
 */
public class WarriorBindAccountResult {
    private final String m_ServerUserId;
    private final String m_ServerUuId;
    private final String m_GameData;
    private int m_LoginType;

    public WarriorBindAccountResult(String serverUserId, String serverUuId, String gameData) {
        m_ServerUserId = serverUserId;
        m_ServerUuId = serverUuId;
        m_GameData = gameData;
    }

    public String getServerUserId() {
        return m_ServerUserId;
    }

    public String getServerUuId() {
        return m_ServerUuId;
    }

    public String getGameData() {
        return m_GameData;
    }

    public int getLoginType() {
        return m_LoginType;
    }

    public void setLoginType(int loginType) {
        m_LoginType = loginType;
    }
}
