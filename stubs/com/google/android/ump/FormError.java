/*
 * Stand-in for Google UMP's form error (com.google.android.ump.FormError). Only a consent form
 * load made to fail (UserMessagingPlatform.formLoadFails) makes one.
 */
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
