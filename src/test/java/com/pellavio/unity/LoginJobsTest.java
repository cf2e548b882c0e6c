/*
 * Tests login, account binding and the sign-in screens as Unity drives them through
 * UnityActivityDelegate. Replies are read back under the names WarriorLoginInfo, WarriorBindInfo
 * and FacebookUserId, and request bodies are read from the requests recorded by UnityGame.server.
 * Bind tests switch to their own ANDROID_ID before logging in, so each starts unbound. Sign-in
 * screens are built from the intents the game activity started, and their results are passed back
 * with receiveResult. The static cancel flags on CredentialManager and VKID are set only inside
 * try blocks and reset in finally.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import androidx.credentials.CredentialManager;

import com.facebook.FacebookActivity;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginActivity;
import com.vk.api.sdk.ui.VKAuthActivity;
import com.vk.id.VKID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import server.StandInServer.Request;

/** Login, bind, bind states, FaceBookLogin and the VK SDK sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Before
    public void start() throws Exception {
        UnityGame.start();
    }

    /** Another device: its own ANDROID_ID, so its own game-server user and sign-in accounts. */
    private static void useDevice(String androidId) {
        // Writes the same id under the ANDROID_ID key into both the Secure and the System settings
        // tables; an empty id is used for the failing-login case.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
    }

    private static String login() throws Exception {
        UnityActivityDelegate.WarriorApiLogin("1");
        return UnityGame.awaitJson("WarriorLoginInfo").getString("warrior_login_user_id");
    }

    /** The body of the last request the server stand-in received on this path. */
    private static JSONObject lastBody(String path) throws Exception {
        List<Request> requests = UnityGame.server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return new JSONObject(requests.get(i).body);
            }
        }
        throw new AssertionError("no request to " + path);
    }

    private static JSONObject awaitBind() throws Exception {
        return UnityGame.awaitJson("WarriorBindInfo");
    }

    @Test
    public void loginKeepsTheDevicesUserAndFaceBookLoginReadsIt() throws Exception {
        // A first login reports a non-empty user id and uuid, history_purchase "0" and the
        // delegate's device id as the deviceId of the login request.
        UnityActivityDelegate.WarriorApiLogin("1");
        JSONObject info = UnityGame.awaitJson("WarriorLoginInfo");
        String userId = info.getString("warrior_login_user_id");
        assertFalse(userId.isEmpty());
        assertFalse(info.getString("warrior_login_uuid").isEmpty());
        assertEquals("0", info.getString("history_purchase"));
        assertEquals(UnityActivityDelegate.getDeviceId(), lastBody("/warrior/user/login").getString("deviceId"));

        // FaceBookLogin answers with FacebookUserId carrying the game user id from the login.
        UnityActivityDelegate.FaceBookLogin();
        assertEquals(userId, new JSONObject(UnityGame.await("FacebookUserId")).getString("FacebookUserId"));

        // Reinstalled (no cached user id): the server knows the device.
        UnityGame.activity.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE).edit().clear().commit();
        // After the cached preferences are cleared, a new login must give back the same user id.
        assertEquals(userId, login());
    }

    @Test
    public void loginOfADeviceWithoutIdFailsWithTheServersCode() throws Exception {
        // An empty ANDROID_ID makes the login reply carry the error code 2004.
        useDevice("");
        UnityActivityDelegate.WarriorApiLogin("1");
        assertEquals("2004", UnityGame.awaitJson("WarriorLoginInfo").getString("warrior_login_error_code"));
    }

    @Test
    public void bindFacebookThroughItsSignInScreen() throws Exception {
        useDevice("facebook-device-1");
        String userId = login();
        assertFalse(UnityActivityDelegate.isBindFacebook());

        UnityActivityDelegate.WarriorApiBind("1");
        // Bind type "1" starts the Facebook screen for a result with request code 64206. The test
        // builds that screen from the started intent and clicks its button1, then hands the
        // screen's result code and intent back to the game activity.
        IntentForResult signIn = shadowOf(UnityGame.activity).getNextStartedActivityForResult();
        assertEquals(64206, signIn.requestCode);
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, signIn.intent).setup().get();
        screen.findViewById(android.R.id.button1).performClick();
        shadowOf(UnityGame.activity).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONObject bind = awaitBind();
        assertEquals(userId, bind.getString("warrior_bind_user_id"));
        assertEquals("1", bind.getString("warrior_bind_type"));
        JSONObject sent = lastBody("/warrior/user/bind");
        assertEquals("facebook", sent.getString("accountType"));
        // The bound accountId must be the EXTRA_USER_ID the Facebook screen returned.
        assertEquals(shadowOf(screen).getResultIntent().getStringExtra(FacebookActivity.EXTRA_USER_ID), sent.getString("accountId"));
        assertTrue(UnityActivityDelegate.isBindFacebook());
        assertFalse(UnityActivityDelegate.isBindGoogle());
    }

    @Test
    public void bindGoogleWithTheAccountOfTheCheckedToken() throws Exception {
        useDevice("google-device-1");
        String userId = login();
        assertFalse(UnityActivityDelegate.isBindGoogle());

        // Bind type "2" starts no screen here; the reply arrives directly, and the Google ID token
        // is checked against the tokeninfo endpoint.
        UnityActivityDelegate.WarriorApiBind("2");
        JSONObject bind = awaitBind();
        assertEquals(userId, bind.getString("warrior_bind_user_id"));
        assertEquals("2", bind.getString("warrior_bind_type"));
        // The account bound is the "sub" of the ID token sent to Google's token info.
        String idToken = null;
        for (Request request : UnityGame.server.requests()) {
            if (request.path.equals("/tokeninfo")) {
                idToken = request.query.get("id_token");
            }
        }
        // The ID token is three dot-separated parts, and the middle one is base64url JSON. For a
        // token "h.p.s", p is decoded and its "sub" is read.
        String sub = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE))).getString("sub");
        JSONObject sent = lastBody("/warrior/user/bind");
        assertEquals("google", sent.getString("accountType"));
        assertEquals(sub, sent.getString("accountId"));
        assertTrue(UnityActivityDelegate.isBindGoogle());
    }

    @Test
    public void bindVkThroughVkId() throws Exception {
        useDevice("vk-device-1");
        String userId = login();

        // Bind type "3" binds through VK ID and sends accountType "vk".
        UnityActivityDelegate.WarriorApiBind("3");
        JSONObject bind = awaitBind();
        assertEquals(userId, bind.getString("warrior_bind_user_id"));
        assertEquals("3", bind.getString("warrior_bind_type"));
        assertEquals("vk", lastBody("/warrior/user/bind").getString("accountType"));
    }

    @Test
    public void unknownBindTypeFailsBeforeSignIn() throws Exception {
        login();
        // An unknown bind type fails with error code 1001 at step "0".
        UnityActivityDelegate.WarriorApiBind("9");
        JSONObject bind = awaitBind();
        assertEquals("1001", bind.getString("warrior_bind_error_code"));
        assertEquals("0", bind.getString("warrior_bind_error_step"));
    }

    @Test
    public void cancelledGoogleSignInFailsAtStepOne() throws Exception {
        login();
        // With the Google sign-in cancelled, the bind fails with code 13 at step "1".
        CredentialManager.userCancels = true;
        try {
            UnityActivityDelegate.WarriorApiBind("2");
            JSONObject bind = awaitBind();
            assertEquals("13", bind.getString("warrior_bind_error_code"));
            assertEquals("1", bind.getString("warrior_bind_error_step"));
        } finally {
            CredentialManager.userCancels = false;
        }
    }

    @Test
    public void vkScreenSignsInForThePendingVkBind() throws Exception {
        useDevice("vk-device-2");
        String userId = login();
        // With VK ID cancelled, the first bind fails at step "1"; the VK SDK screen opened next
        // then completes that bind.
        VKID.userCancels = true;
        try {
            UnityActivityDelegate.WarriorApiBind("3");
            assertEquals("1", awaitBind().getString("warrior_bind_error_step"));
        } finally {
            VKID.userCancels = false;
        }

        // The VK SDK screen: it opens the VK SDK's sign-in and answers under WarriorVKLogin.RC.
        WarriorVKLoginActivity.startFrom(UnityGame.activity);
        IntentForResult start = shadowOf(UnityGame.activity).getNextStartedActivityForResult();
        // The VK screen is started for a result under WarriorVKLogin.RC, and it in turn starts
        // VKAuthActivity.
        assertEquals(WarriorVKLogin.RC, start.requestCode);
        WarriorVKLoginActivity screen = Robolectric.buildActivity(WarriorVKLoginActivity.class, start.intent).setup().get();
        IntentForResult vkSdk = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(VKAuthActivity.class.getName(), vkSdk.intent.getComponent().getClassName());
        VKAuthActivity vkSignIn = Robolectric.buildActivity(VKAuthActivity.class, vkSdk.intent).setup().get();
        // The VK sign-in result is handed to the screen, which must then finish with result code
        // 1.
        shadowOf(screen).receiveResult(vkSdk.intent, shadowOf(vkSignIn).getResultCode(), shadowOf(vkSignIn).getResultIntent());
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        // Passing the screen's result to the game activity is what produces the bind reply.
        shadowOf(UnityGame.activity).receiveResult(start.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        JSONObject bind = awaitBind();
        assertEquals(userId, bind.getString("warrior_bind_user_id"));
        assertEquals("3", bind.getString("warrior_bind_type"));
        // The accountId sent is VKAuthActivity's EXTRA_USER_ID long written in decimal, or "0" if
        // that extra is missing.
        assertEquals(String.valueOf(shadowOf(vkSignIn).getResultIntent().getLongExtra(VKAuthActivity.EXTRA_USER_ID, 0)),
                lastBody("/warrior/user/bind").getString("accountId"));
    }
}
