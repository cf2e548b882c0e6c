/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager): the app passes
 * its Activity results to it; each is dispatched by request code to the callback that the share
 * dialog or the login manager registered (see internal.CallbackManagerImpl).
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
