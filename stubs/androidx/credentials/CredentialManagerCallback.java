/*
 * Stand-in for AndroidX Credential Manager's CredentialManagerCallback (androidx.credentials): the
 * answer of an asynchronous Credential Manager call.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
