/*
 * Signs in with Google through the AndroidX Credential Manager and turns the returned ID token
 * into a stable account id. login builds a Sign in with Google request using the web client id
 * from the game config and opens the credential picker; the result arrives on a single-thread
 * executor and goes to handleSignIn, which accepts only a Google ID token credential.
 * requestAccountId then sends the token to Google's tokeninfo endpoint and passes the token's
 * "sub" value to the stored callback, and it also keeps the email for getMailInfo. Each failure
 * reported to the callback uses the code "13".
 */
package com.talviria.gameServer.login.thirdPartyLogin;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.talviria.core.WarriorGame;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class WarriorGoogleLogin {
    private static final int RC_SIGN_IN = 233333;
    private static final String TAG = "WarriorGoogleLogin";
    private static WarriorGoogleLogin m_Inst = null;
    private boolean m_IsInited = false;
    /**
     * Email from the last successful token lookup; it stays empty until a lookup succeeds, and a
     * later failed login does not clear it.
     */
    private String m_MailInfo = "";
    /**
     * Callback of the latest login call; every later stage reads this field, so a new login takes
     * over the results of an earlier one that has not finished.
     */
    private WarriorLoginCallBack<String> m_loginCallback = null;
    /**
     * Credential Manager results are delivered on this single background thread rather than on the
     * main thread.
     */
    private final Executor m_CredentialExecutor = Executors.newSingleThreadExecutor();

    public static WarriorGoogleLogin getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGoogleLogin();
        }
        return m_Inst;
    }

    /**
     * The Activity serves both as the context for creating the CredentialManager and as the host
     * for its UI.
     */
    public void login(Activity _act, WarriorLoginCallBack<String> _callback) {
        m_loginCallback = _callback;
        // Instantiate a Google sign-in request
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(WarriorGame.getInstance().getGameConfig("warrior_google_web_client_id"))
                        .build();

        // Create the Credential Manager request
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();
        // The cancel listener only logs; it sends nothing to the callback.
        cancellationSignal.setOnCancelListener(() -> Log.e(TAG, "Preparing credentials with Google was cancelled."));

        // Launch Credential Manager UI
        CredentialManager.Companion.create(_act).getCredentialAsync(
                _act,
                request,
                cancellationSignal,
                m_CredentialExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        if (WarriorGame.getInstance().getDebugMode()) {
                            Log.e(TAG, "login success");
                        }
                        // handleSignIn runs on the executor's thread, so the token request also
                        // starts from that thread.
                        handleSignIn(result);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        if (WarriorGame.getInstance().getDebugMode()) {
                            Log.e(TAG, "login failed, " + e.getMessage());
                        }
                        if (m_loginCallback != null) {
                            m_loginCallback.onFailed("13");
                        }
                    }
                }
        );
    }

    /**
     * Only a CustomCredential whose type is the Google ID token type goes on; password, passkey
     * and any other credential kinds are logged and then fail with "13".
     */
    private void handleSignIn(GetCredentialResponse result) {
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            if (credential.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "登录成功");
                }
                // createFrom parses the credential's data bundle into the ID token fields.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                String idToken = googleIdTokenCredential.getIdToken();
                requestAccountId(idToken);
            } else {
                Log.e(TAG, "login failed, type is error, " + credential.getType());
                if (m_loginCallback != null) {
                    m_loginCallback.onFailed("13");
                }
            }
        } else if (credential instanceof PasswordCredential) {
            Log.e(TAG, "login failed, instanceof is PasswordCredential");
            PasswordCredential passwordCredential = (PasswordCredential) credential;
            Log.e(TAG, "Id : " + passwordCredential.getId());
            if (m_loginCallback != null) {
                m_loginCallback.onFailed("13");
            }
        } else if (credential instanceof PublicKeyCredential) {
            Log.e(TAG, "login failed, instanceof is PublicKeyCredential");
            PublicKeyCredential publicKeyCredential = (PublicKeyCredential) credential;
            Log.e(TAG, "AuthenticationResponse : " + publicKeyCredential.getAuthenticationResponseJson());
            if (m_loginCallback != null) {
                m_loginCallback.onFailed("13");
            }
        } else {
            Log.e(TAG, "login failed, instanceof is error, " + credential.getClass().getName());
            if (m_loginCallback != null) {
                m_loginCallback.onFailed("13");
            }
        }
    }

    /**
     * The token goes in the query string of a GET with no extra headers, and the JSON reply is
     * parsed with fastjson.
     */
    public void requestAccountId(String token) {
        String url = "https://oauth2.googleapis.com/tokeninfo?id_token=" + token;
        if (WarriorGame.getInstance().getDebugMode()) {
            Log.e(TAG, url);
        }
        HashMap<String, String> _headers = new HashMap<>();
        WarriorHttpTools.doHttpGet(url, _headers, new WarriorHttpCallback() {
            @Override
            public void onSuccess(String _data) {
                if (WarriorGame.getInstance().getDebugMode()) {
                    Log.e(TAG, "requestAccountInfo success : " + _data);
                }
                JSONObject _jsonData = JSON.parseObject(_data);
                // "sub" is the Google account's stable subject id; a reply without it fails with
                // "13".
                String _accountId = _jsonData.getString("sub");
                if (_accountId != null) {
                    // With no stored callback, a successful lookup is dropped without caching the
                    // email.
                    if (m_loginCallback != null) {
                        try {
                            org.json.JSONObject _propertis = new org.json.JSONObject();
                            // The email goes to analytics as account_email and into m_MailInfo
                            // before the callback fires, so the caller can read it from inside
                            // onSuccess.
                            _propertis.put("account_email", _jsonData.getString("email"));
                            m_MailInfo = _jsonData.getString("email");
                            WarriorThinkingAnalytics.getInstance().setUserProperties("set", _propertis);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        if (WarriorGame.getInstance().getDebugMode()) {
                            Log.e(TAG, "google accounId:" + _accountId);
                        }
                        m_loginCallback.onSuccess(_accountId);
                    }
                } else {
                    if (m_loginCallback != null) {
                        m_loginCallback.onFailed("13");
                    }
                    Log.e(TAG, "account is null");
                }
            }

            @Override
            public void onFailed(int _code, String _error) {
                if (m_loginCallback != null) {
                    m_loginCallback.onFailed("13");
                }
                Log.e(TAG, "onFailed");
            }

            @Override
            public void onThrow(String _error) {
                if (m_loginCallback != null) {
                    m_loginCallback.onFailed("13");
                }
                Log.e(TAG, "onThrow");
            }
        });
    }

    /**
     * Returns the email from the last successful lookup, or an empty string if there has been
     * none.
     */
    public String getMailInfo()
    {
        return m_MailInfo;
    }
}
