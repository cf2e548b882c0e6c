/*
 * Stand-in for Google UMP's form error (com.google.android.ump.FormError). This stand-in's
 * requests do not fail, so nothing makes one yet.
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
