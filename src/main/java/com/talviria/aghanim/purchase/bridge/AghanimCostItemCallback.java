/*
 * Reports a server item spend: items remaining, or an error code and message.
 */
package com.talviria.aghanim.purchase.bridge;

public interface AghanimCostItemCallback {
    void onSuccess(long remaining);
    void onFailed(int errorCode, String msg);
}
