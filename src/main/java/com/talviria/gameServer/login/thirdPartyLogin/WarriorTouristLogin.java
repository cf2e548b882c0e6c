package com.talviria.gameServer.login.thirdPartyLogin;

import android.content.Context;

import com.talviria.common.WarriorUtil;

/**
 * The device login: the device id sent with every game-server login and bind.
 */
public class WarriorTouristLogin {
    private static WarriorTouristLogin m_Inst = null;

    public static WarriorTouristLogin getInstance() {
        if (null == m_Inst) {
            m_Inst = new WarriorTouristLogin();
        }
        return m_Inst;
    }

    // The same id as WarriorUtil.GetAndroidID, which the campaign request sends.
    public String getAndroidId(Context context) {
        return WarriorUtil.GetAndroidID(context);
    }
}
