/*
 * Holds one login's server reply in final fields that the constructor sets once and getters only
 * read, so an instance never changes after it is handed on.
 */
package com.talviria.gameServer.login.bridge;

/**
 * Result of a login, whatever its type. The recharge points are not kept: nothing reads them.
 */
public class WarriorLoginUnifyResult {
    private final String m_ServerUserId;
    private final String m_ServerUuid;
    private final String m_LoginTime;
    private final long m_AghanimPoints;
    private final String m_PayTotal;

    /**
     * The parameter order matches WarriorGameServerLoginCallback.onSuccess, so a callback can
     * forward its arguments unchanged.
     */
    public WarriorLoginUnifyResult(String userId, String uuid, String loginTime, long rechargePoints, long aghanimPoints, String payTotal) {
        m_ServerUserId = userId;
        m_ServerUuid = uuid;
        m_LoginTime = loginTime;
        m_AghanimPoints = aghanimPoints;
        m_PayTotal = payTotal;
    }

    public String getServerUserId() {
        return m_ServerUserId;
    }

    public String getServerUuid() {
        return m_ServerUuid;
    }

    public String getLoginTime() {
        return m_LoginTime;
    }

    public long getAghanimPoints() {
        return m_AghanimPoints;
    }

    public String getPayTotal() {
        return m_PayTotal;
    }
}
