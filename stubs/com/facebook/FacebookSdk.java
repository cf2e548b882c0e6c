/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook): holds the application Context, set
 * at process start by internal.FacebookInitProvider (declared in the manifest).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
