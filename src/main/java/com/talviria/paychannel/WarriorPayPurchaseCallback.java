/*
 * Receives a store purchase's outcome: the purchase, a failure code, a pending-order query, or a
 * cancellation.
 */
package com.talviria.paychannel;

import com.android.billingclient.api.Purchase;

public interface WarriorPayPurchaseCallback {
    void onSuccess(Purchase purchase);

    void onFailed(String code);

    void onQueryOrder();

    void onCancel();
}
