/*
 * Callback contract for delivering fetched Google Play Billing product details held in a map.
 */
package com.vellalia.sdk;

import com.android.billingclient.api.ProductDetails;

import java.util.Map;

public interface LeyoPullProductInfoCallback {
    void onPullProductInfoResult(Map<String, ProductDetails> productDetailsMap);
}
