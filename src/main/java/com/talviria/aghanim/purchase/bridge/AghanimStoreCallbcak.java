/*
 * Told whether the store opened: false before init or without a browser, true on resume.
 */
package com.talviria.aghanim.purchase.bridge;

public interface AghanimStoreCallbcak {
    void onSuccess(boolean isSucc);
}
