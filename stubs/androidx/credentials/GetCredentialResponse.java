/*
 * Stand-in for AndroidX Credential Manager's GetCredentialResponse (androidx.credentials): the
 * credential a sign-in ended with.
 */
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
