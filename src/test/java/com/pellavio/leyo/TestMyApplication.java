package com.pellavio.leyo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as Robolectric starts it for the tests (it picks a "Test" + application class of the same
 * package): an installed app holds its install-time permissions before its code runs, which
 * Robolectric leaves ungranted. Adjust checks INTERNET before it starts.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
        super.onCreate();
    }
}
