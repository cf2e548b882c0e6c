/*
 * Stand-in for Google UMP's consent form (com.google.android.ump.ConsentForm). See
 * UserMessagingPlatform for what showing it does here.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
