/*
 * Callback contract through which the application reports whether the app has moved to the
 * background or back.
 */
package com.pellavio.leyo;

public interface IRegisterBackgroundListener {
    void onState(boolean isBackground);
}
