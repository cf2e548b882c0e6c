/*
 * Stand-in for AndroidX Credential Manager's GetCredentialException
 * (androidx.credentials.exceptions): why a sign-in ended without a credential.
 */
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) {
        super(message);
    }
}
