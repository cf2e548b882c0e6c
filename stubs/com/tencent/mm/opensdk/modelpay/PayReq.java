/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real one is served
 * (com.tencent.mm.opensdk:wechat-sdk-android) but cannot load under Robolectric: its classes are
 * Java 7 class files without stack map frames (Android does not check them), so the JVM refuses
 * them with a VerifyError. Only the members WXEntry calls are here.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return 5;
    }
}
