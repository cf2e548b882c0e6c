/*
 * Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk). The real one is served
 * (com.tencent.mm.opensdk:wechat-sdk-android) but cannot load under Robolectric: its classes are
 * Java 7 class files without stack map frames (Android does not check them), so the JVM refuses
 * them with a VerifyError. Only the members WXEntry calls are here.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * The API of an app id: it is installed when the WeChat app is; a request is handed to the
     * WeChat app as an intent carrying the app id and the request's type.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registeredAppId == null || !isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent("com.tencent.mm.opensdk.SEND_REQ").setPackage(WECHAT_PACKAGE)
                        .putExtra("appId", registeredAppId).putExtra("type", req.getType())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
