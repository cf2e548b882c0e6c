/*
 * Stand-in for AndroidX Credential Manager's PublicKeyCredential (androidx.credentials): a passkey
 * answer. The stand-in's providers never answer with one; the caller only tells it apart.
 */
package androidx.credentials;

public class PublicKeyCredential extends Credential {
    private final String authenticationResponseJson;

    public PublicKeyCredential(String authenticationResponseJson) {
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL");
        this.authenticationResponseJson = authenticationResponseJson;
    }

    public String getAuthenticationResponseJson() {
        return authenticationResponseJson;
    }
}
