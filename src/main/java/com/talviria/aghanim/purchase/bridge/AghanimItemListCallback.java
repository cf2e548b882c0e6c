/*
 * Returns the currency with separate local and free item lists, or an error code and message.
 */
package com.talviria.aghanim.purchase.bridge;

import java.util.List;

public interface AghanimItemListCallback {
    void onSuccess(String currency, List<AghanimItemData> localItems, List<AghanimItemData> freeItems);
    void onFailed(int errorCode, String msg);
}
