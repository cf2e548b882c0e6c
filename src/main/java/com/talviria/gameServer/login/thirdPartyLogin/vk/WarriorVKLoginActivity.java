/*
 * Runs a VK sign-in as soon as the activity is created and returns the outcome to the activity
 * that started it for a result. startFrom launches it with request code WarriorVKLogin.RC. On
 * success the user id and email go back in the extras "vk_token" and "vk_mail" with result code 1,
 * and on failure RESULT_CANCELED is returned. Both paths then finish the activity.
 */
package com.talviria.gameServer.login.thirdPartyLogin.vk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.talviria.core.WarriorGame;

import java.util.ArrayList;

public class WarriorVKLoginActivity extends AppCompatActivity {
    private static String TAG = "WarriorVKLoginAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launch gets an empty list, so no extra VK scopes are requested.
        VK.login(this, new ActivityResultCallback<VKAuthenticationResult>() {
            @Override
            public void onActivityResult(VKAuthenticationResult result) {
                // A result of any other type matches neither branch, so no result is set and the
                // activity stays open.
                if (result instanceof VKAuthenticationResult.Success) {
                    String userId = ((VKAuthenticationResult.Success) result).getToken().getUserId().toString();
                    String userMail = ((VKAuthenticationResult.Success) result).getToken().getEmail();

                    // Logs only when the game's debug mode is on.
                    if(WarriorGame.getInstance().getDebugMode()) Log.e(TAG,"Success : "+userId);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("vk_token",userId);
                    resultIntent.putExtra("vk_mail",userMail);
                    // The caller expects result code 1 on success
                    setResult(1,resultIntent);
                    finish();
                } else if (result instanceof VKAuthenticationResult.Failed) {
                    if(WarriorGame.getInstance().getDebugMode()) Log.e(TAG,"Failed: "+((VKAuthenticationResult.Failed) result).getException());
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }).launch(new ArrayList<>());
    }

    public static void startFrom(Activity activity) {
        activity.startActivityForResult(
                new Intent(activity, WarriorVKLoginActivity.class),
                WarriorVKLogin.RC
        );
    }
}
