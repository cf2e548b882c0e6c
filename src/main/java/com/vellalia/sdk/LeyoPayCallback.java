package com.vellalia.sdk;

/**
 * Purchase result callbacks; success passes the amount and currency as strings.
 */
public interface LeyoPayCallback {

    /**
     * 支付成功
     *
     * @param googleOrderId 谷歌订单号
     */
    void onSuccess(String googleOrderId,String google_product_id,String pay_amount,String currency);

    /**
     * 支付取消
     */
    void onCancel(String orderId);

    /**
     * 支付失败
     *
     * @param  googleOrderId  谷歌订单
     * @param  reason 错误信息
     */
    void onFailed(String googleOrderId,String reason);


    /**
     * 查询订单
     */
    void onQueryOrder();


}
