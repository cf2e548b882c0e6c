package com.talviria.gameServer.login.thirdPartyLogin.vk;

import android.content.Intent;

import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;

/**
 * VK sign-in: through VK ID (WarriorVKLoginApplication), or through the VK SDK screen
 * WarriorVKLoginActivity, whose result comes back under RC and goes to the same pending callback.
 */
public class WarriorVKLogin {
    public static final int RC = 0x564b;
    private static WarriorVKLogin m_Inst;

    public static synchronized WarriorVKLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorVKLogin();
        }
        return m_Inst;
    }

    public void login(WarriorLoginCallBack<WarriorVKLoginResult> callback) {
        WarriorVKLoginApplication.login(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WarriorLoginCallBack<WarriorVKLoginResult> callback = WarriorVKLoginApplication.INSTANCE.getMCallback();
        if (requestCode != RC || callback == null) {
            return;
        }
        if (resultCode == 1 && data != null) {
            callback.onSuccess(new WarriorVKLoginResult(data.getStringExtra("vk_token")));
        } else {
            callback.onFailed("cancel");
        }
    }

    public void onDestroy() {
        WarriorVKLoginApplication.onDestroy();
    }
}
