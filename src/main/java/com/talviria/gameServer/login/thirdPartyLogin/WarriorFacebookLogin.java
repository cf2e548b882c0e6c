/*
 * Drives a Facebook sign-in by registering a result callback on the SDK's LoginManager and then
 * starting a read-permission login, which opens the sign-in screen. The outcome arrives only after
 * onActivityResult hands the activity result to the shared CallbackManager. So login must run
 * first, or the forwarding has nothing to deliver.
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

/**
 * Facebook sign-in. The sign-in screen answers through the host activity's onActivityResult,
 * which WarriorGame forwards here; a cancelled sign-in fails with "cancel".
 */
public class WarriorFacebookLogin {
    private static WarriorFacebookLogin m_Inst;
    private CallbackManager m_CallbackManager;

    public static synchronized WarriorFacebookLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFacebookLogin();
        }
        return m_Inst;
    }

    public void login(Activity act, final WarriorLoginCallBack<WarriorFBLoginResult> callback) {
        // Created once and reused, so the manager that onActivityResult feeds is the same one
        // registered with LoginManager.
        if (m_CallbackManager == null) {
            m_CallbackManager = CallbackManager.Factory.create();
        }
        // Registration happens on every login and before the screen opens, so the callback is in
        // place when the result returns.
        LoginManager.getInstance().registerCallback(m_CallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Only the Facebook user id from the access token is passed on.
                callback.onSuccess(new WarriorFBLoginResult(result.getAccessToken().getUserId()));
            }

            @Override
            public void onCancel() {
                callback.onFailed("cancel");
            }

            @Override
            public void onError(FacebookException error) {
                callback.onFailed(error.getMessage());
            }
        });
        // Asks only for the public_profile permission.
        LoginManager.getInstance().logInWithReadPermissions(act, Collections.singletonList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any login call are ignored, because no manager exists yet.
        if (m_CallbackManager != null) {
            m_CallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
