/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real one is served
 * (com.tencent.mm.opensdk:wechat-sdk-android) but cannot load under Robolectric: its classes are
 * Java 7 class files without stack map frames (Android does not check them), so the JVM refuses
 * them with a VerifyError. Only the members WXEntry calls are here.
 */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }
    }
}
