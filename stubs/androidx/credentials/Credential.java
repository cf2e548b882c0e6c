/*
 * Stand-in for AndroidX Credential Manager's Credential (androidx.credentials): a credential that
 * CredentialManager hands back, of a type the caller checks.
 */
package androidx.credentials;

public abstract class Credential {
    private final String type;

    protected Credential(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
