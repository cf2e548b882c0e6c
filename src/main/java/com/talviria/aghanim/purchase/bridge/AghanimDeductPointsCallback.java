/*
 * Reports a point deduction: the remaining count, or a failure message.
 */
package com.talviria.aghanim.purchase.bridge;

public interface AghanimDeductPointsCallback {
    void onSuccess(long remaining);
    void onFailed(String msg);
}
