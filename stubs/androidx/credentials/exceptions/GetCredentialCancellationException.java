/*
 * Stand-in for AndroidX Credential Manager's GetCredentialCancellationException
 * (androidx.credentials.exceptions): the sign-in was cancelled.
 */
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
