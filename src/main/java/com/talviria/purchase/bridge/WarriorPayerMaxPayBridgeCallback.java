package com.talviria.purchase.bridge;

/**
 * Receives the result of WarriorPayerMaxPay.pay; orderId is the serialId from the cost step.
 */
public interface WarriorPayerMaxPayBridgeCallback {
    /**
     * 支付成功回调
     * @param skuName   支付商品ID
     * @param orderId   订单ID
     */
    void onSuccess(String skuName, String orderId);

    /**
     * 支付失败回调
     */
    void onFailed(int errCode, String errMsg);
}
