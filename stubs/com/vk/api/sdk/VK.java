/*
 * Stand-in for the legacy VK SDK's entry point (com.vk.api.sdk.VK): login registers, on the
 * activity's result registry, a contract whose intent opens the stand-in's sign-in screen
 * (com.vk.api.sdk.ui.VKAuthActivity) and which reads that screen's result as Success (RESULT_OK,
 * with the user's id and email) or Failed (anything else, e.g. the user pressed back).
 */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthException;
import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.ui.VKAuthActivity;
import com.vk.dto.common.id.UserId;

import java.util.Collection;

public class VK {
    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
                                                                  ActivityResultCallback<VKAuthenticationResult> callback) {
        return activity.registerForActivityResult(new ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
            @Override
            public Intent createIntent(Context context, Collection<VKScope> scopes) {
                return new Intent(context, VKAuthActivity.class);
            }

            @Override
            public VKAuthenticationResult parseResult(int resultCode, Intent intent) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    return new VKAuthenticationResult.Success(new VKAccessToken(
                            new UserId(intent.getLongExtra(VKAuthActivity.EXTRA_USER_ID, 0)),
                            intent.getStringExtra(VKAuthActivity.EXTRA_EMAIL)));
                }
                return new VKAuthenticationResult.Failed(new VKAuthException("Authorization was cancelled"));
            }
        }, callback);
    }
}
