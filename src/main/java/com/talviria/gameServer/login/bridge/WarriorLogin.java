package com.talviria.gameServer.login.bridge;

import android.app.Activity;

import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.newBridge.WarriorBindThridAccountCallback;
import com.talviria.gameServer.login.newBridge.WarriorLoginBridge;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorBindAccountCallback;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;

/**
 * Login and account binding in the form Unity's bridge calls them, with numeric types, run
 * through WarriorLoginBridge. Bind types: 1 Facebook, 2 Google, 3 VK; any other type fails with
 * "1001". A failed bind reports its step: 0 precondition ("1000" not ready, "1001" bad type),
 * 1 the third-party sign-in, 2 the game server (its codes, 1002 and up).
 */
public class WarriorLogin {
    public static final int BIND_TYPE_FACEBOOK = 1;
    public static final int BIND_TYPE_GOOGLE = 2;
    public static final int BIND_TYPE_VK = 3;

    private static WarriorLogin m_Inst;

    public static synchronized WarriorLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorLogin();
        }
        return m_Inst;
    }

    // Every login type is the game server's device login.
    public void login(Activity act, int loginType, WarriorLoginCallBack<WarriorLoginUnifyResult> callback) {
        WarriorLoginBridge.getInstance().login(act, callback);
    }

    public void bindThirdAccount(Activity act, final int bindType, final WarriorBindAccountCallback<WarriorBindAccountResult> callback) {
        String accountType = bindType == BIND_TYPE_FACEBOOK ? "facebook"
                : bindType == BIND_TYPE_GOOGLE ? "google"
                : bindType == BIND_TYPE_VK ? "vk" : String.valueOf(bindType);
        WarriorLoginBridge.getInstance().bindThirdAccount(act, accountType,
                new WarriorBindThridAccountCallback<com.talviria.gameServer.login.newBridge.WarriorBindAccountResult>() {
                    @Override
                    public void onSuccess(com.talviria.gameServer.login.newBridge.WarriorBindAccountResult result) {
                        result.setLoginType(bindType);
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailed(String errorCode) {
                        callback.onFailed(stageOf(errorCode), errorCode);
                    }
                });
    }

    private static int stageOf(String errorCode) {
        if ("1000".equals(errorCode) || "1001".equals(errorCode)) {
            return 0;
        }
        try {
            return Integer.parseInt(errorCode) >= 1002 ? 2 : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public boolean getGoogleBindState() {
        return WarriorGameServerLogin.getInstance().isAccountBound("google");
    }

    public boolean getFacebookBindState() {
        return WarriorGameServerLogin.getInstance().isAccountBound("facebook");
    }
}
