/*
 * Stand-in for AndroidX Credential Manager's CustomCredential (androidx.credentials): a credential
 * of a provider's own type whose content is a Bundle (e.g. a Google ID token credential).
 */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    private final Bundle data;

    public CustomCredential(String type, Bundle data) {
        super(type);
        this.data = data;
    }

    public Bundle getData() {
        return data;
    }
}
