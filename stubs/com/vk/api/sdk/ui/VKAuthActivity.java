/*
 * Stand-in for the legacy VK SDK's sign-in screen (com.vk.api.sdk.ui), opened by VK.login and
 * declared in src/main/AndroidManifest.xml. A see-through screen that signs in the device's user
 * as soon as it shows (onResume): it finishes with RESULT_OK and the user's id and email as
 * extras. A back press before that (the user cancels) finishes it with RESULT_CANCELED.
 * The user id is the first 63 bits of UUID.nameUUIDFromBytes("vk:" + ANDROID_ID), the same id the
 * VK ID stand-in (com.vk.id.VKID) gives the device's user.
 */
package com.vk.api.sdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class VKAuthActivity extends Activity {
    public static final String EXTRA_USER_ID = "vk_user_id";
    public static final String EXTRA_EMAIL = "vk_email";

    @Override
    protected void onResume() {
        super.onResume();
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        long userId = UUID.nameUUIDFromBytes(("vk:" + androidId).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 1;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_ID, userId).putExtra(EXTRA_EMAIL, "id" + userId + "@vk.example"));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
