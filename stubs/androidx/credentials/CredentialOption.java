/*
 * Stand-in for AndroidX Credential Manager's CredentialOption (androidx.credentials): one kind of
 * credential a GetCredentialRequest asks for. In the stand-in each option also plays the provider
 * that answers it (the real library asks the provider installed on the device, e.g. Play services):
 * CredentialManager calls signIn.
 */
package androidx.credentials;

import android.content.Context;

public abstract class CredentialOption {
    /** The credential of the device's user for this option. */
    protected abstract Credential signIn(Context context);
}
