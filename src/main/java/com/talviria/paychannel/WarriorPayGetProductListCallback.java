/*
 * Receives the store's product details list, or an error code on failure.
 */
package com.talviria.paychannel;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface WarriorPayGetProductListCallback {
    void onSuccess(List<ProductDetails> productList);

    void onFailed(String code);
}
