/*
 * Stand-in for AndroidX Credential Manager (androidx.credentials.CredentialManager, with the Play
 * services provider behind it): getCredentialAsync signs in the device's user on the caller's
 * executor, answering with the credential of the request's first option (the option plays the
 * provider, see CredentialOption), unless the flow is cancelled: the CancellationSignal was
 * cancelled, or the user dismisses the sign-in sheet, which a test asks for by setting
 * userCancels. Then it answers GetCredentialCancellationException.
 */
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public class CredentialManager {
    /** Set by a test: the user dismisses the sign-in sheet. */
    public static boolean userCancels = false;

    /** The Kotlin companion of the real interface. */
    public static final class Companion {
        public static CredentialManager create(Context context) {
            return new CredentialManager();
        }
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (userCancels || (cancellationSignal != null && cancellationSignal.isCanceled())) {
                callback.onError(new GetCredentialCancellationException("activity is cancelled by the user."));
                return;
            }
            callback.onResult(new GetCredentialResponse(request.getCredentialOptions().get(0).signIn(context)));
        });
    }
}
