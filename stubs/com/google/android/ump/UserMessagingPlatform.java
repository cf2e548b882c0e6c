/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump.UserMessagingPlatform),
 * whose consent service is not reachable here. Every callback is posted on the main looper.
 *
 * Test-facing settings (static, kept for the process):
 * - consentRequired (default false): whether this device needs consent, as a user in the EEA
 *   would. A request whose debug settings name the EEA geography also needs it.
 *   Not required: consent status NOT_REQUIRED, privacy options NOT_REQUIRED, no form available.
 *   Required: consent status REQUIRED (OBTAINED once consentObtained), privacy options REQUIRED,
 *   a form available.
 * - consentObtained (default false): set when a consent form or the privacy options form is
 *   dismissed; a test may clear it.
 * - formLoadFails (default false): loadConsentForm fails with an internet error, as offline.
 *
 * The info update always succeeds, loadConsentForm loads a form unless formLoadFails, and showing
 * a form (or the privacy options form) dismisses it at once with no error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public static volatile boolean consentRequired = false;
    public static volatile boolean consentObtained = false;
    public static volatile boolean formLoadFails = false;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Info info = new Info();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return info;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        if (formLoadFails) {
            main.post(() -> onFailure.onConsentFormLoadFailure(new FormError(2, "Error making request.")));
            return;
        }
        main.post(() -> onSuccess.onConsentFormLoadSuccess(UserMessagingPlatform::dismiss));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        dismiss(activity, listener);
    }

    private static void dismiss(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        main.post(() -> {
            consentObtained = true;
            listener.onConsentFormDismissed(null);
        });
    }

    private static class Info implements ConsentInformation {
        private volatile boolean debugEea;

        private boolean required() {
            return consentRequired || debugEea;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            debugEea = params.consentDebugSettings != null
                    && params.consentDebugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            main.post(onSuccess::onConsentInfoUpdateSuccess);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return required();
        }

        @Override
        public int getConsentStatus() {
            if (!required()) {
                return ConsentStatus.NOT_REQUIRED;
            }
            return consentObtained ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return required() ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }
    }
}
