/*
 * Callback for order creation: it receives a checkout URL on success, or an error string.
 */
package com.talviria.aghanim.purchase.channel;

/**
 * 外部给的渠道回调
 */
public interface CreateOrderCallback {
    void onSuccess(String checkoutUrl);
    void onFailed(String error);
}
