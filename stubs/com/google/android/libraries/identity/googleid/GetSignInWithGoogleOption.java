/*
 * Stand-in for Google ID's GetSignInWithGoogleOption
 * (com.google.android.libraries.identity.googleid), the "Sign in with Google" option of a
 * Credential Manager request. As the stand-in's provider it signs in the device's user: it answers
 * a CustomCredential of type GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL carrying a
 * Google ID token made here.
 *
 * ID token format (what a tokeninfo stand-in decodes): "header.payload.signature", each part
 * base64url without padding.
 *   header    {"alg":"none","typ":"JWT"}
 *   payload   {"iss":"https://accounts.google.com","aud":<serverClientId given to the Builder>,
 *              "sub":<decimal id>,"email":"<sub>@gmail.example"}
 *             sub is the device user's Google account id: the first 63 bits of
 *             UUID.nameUUIDFromBytes("google:" + ANDROID_ID), so the same device always gets it.
 *   signature SHA-256 of the ASCII text "header.payload" (a checksum; there is no key)
 */
package com.google.android.libraries.identity.googleid;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import androidx.credentials.Credential;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

public class GetSignInWithGoogleOption extends CredentialOption {
    private final String serverClientId;

    private GetSignInWithGoogleOption(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    @Override
    protected Credential signIn(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String sub = String.valueOf(UUID.nameUUIDFromBytes(("google:" + androidId).getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() >>> 1);
        String idToken;
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", serverClientId)
                    .put("sub", sub)
                    .put("email", sub + "@gmail.example");
            String unsigned = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
            idToken = unsigned + "." + base64Url(MessageDigest.getInstance("SHA-256")
                    .digest(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.BUNDLE_KEY_ID_TOKEN, idToken);
        return new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static final class Builder {
        private final String serverClientId;

        public Builder(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption(serverClientId);
        }
    }
}
