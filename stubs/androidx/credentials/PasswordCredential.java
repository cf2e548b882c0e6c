/*
 * Stand-in for AndroidX Credential Manager's PasswordCredential (androidx.credentials): a saved
 * user id. The stand-in's providers never answer with one; the caller only tells it apart.
 */
package androidx.credentials;

public class PasswordCredential extends Credential {
    private final String id;

    public PasswordCredential(String id) {
        super("android.credentials.TYPE_PASSWORD_CREDENTIAL");
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
