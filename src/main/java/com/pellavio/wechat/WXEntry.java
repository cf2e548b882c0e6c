/*
 * Wraps the WeChat OpenSDK for login, pay and share. Init creates the shared api for the app id
 * and registers it. Each action builds its own request type and passes it to send, which checks
 * the api and the WeChat app before sending. Init has to run first, because until then send drops
 * every request.
 */
package com.pellavio.wechat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pellavio.unity.SDKUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * WeChat login, pay and share through the WeChat OpenSDK, for Unity. Requests go to the WeChat
 * app; when it is not installed, they are not sent and only a log line says so.
 */
public class WXEntry {
    private static final String TAG = "WXEntry";
    /**
     * Used both to create and register the api and as the appId of pay requests, so all of them
     * name the same app.
     */
    private static final String APP_ID = "wx5c3f8e1a9b2d4607";
    /**
     * Null until Init runs. All static methods share it, and GetWxAPI returns it as is.
     */
    private static IWXAPI api;

    public static void Init(Activity activity) {
        // The third argument is the SDK's signature-check flag.
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static IWXAPI GetWxAPI() {
        return api;
    }

    public static void WechatLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The current time in ms is the state value, which WeChat returns with the auth reply.
        req.state = String.valueOf(System.currentTimeMillis());
        send(req);
    }

    public static void WechatPay(String prepayId, String mchId, String productInfo, String nonceStr, String timestamp, String sign) {
        PayReq req = new PayReq();
        // The pay fields are passed through unchanged, except appId, which comes from APP_ID, and
        // the fixed package value.
        req.appId = APP_ID;
        req.partnerId = mchId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonceStr;
        req.timeStamp = timestamp;
        req.sign = sign;
        // productInfo travels as extData.
        req.extData = productInfo;
        send(req);
    }

    public static void Share(String title, String desc, String url, String imgPath) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        msg.description = desc;
        // decodeFile returns null for a missing or unreadable file, and the page is then shared
        // without a thumbnail.
        Bitmap image = BitmapFactory.decodeFile(imgPath);
        if (image != null) {
            ByteArrayOutputStream thumb = new ByteArrayOutputStream();
            // The thumbnail is scaled to 120x120 whatever the image's aspect ratio and compressed
            // as JPEG at quality 80, which keeps thumbData small.
            Bitmap.createScaledBitmap(image, 120, 120, true).compress(Bitmap.CompressFormat.JPEG, 80, thumb);
            msg.thumbData = thumb.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The "webpage" prefix plus the time in ms tags this request, so its reply can be matched
        // to it.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the page to a chat rather than to Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        send(req);
    }

    public static void FaceBookLogin() {
        SDKUtil.FaceBookLogin();
    }

    private static void send(com.tencent.mm.opensdk.modelbase.BaseReq req) {
        // The null check comes first, so a call before Init is logged instead of calling
        // isWXAppInstalled on a missing api.
        if (api == null || !api.isWXAppInstalled()) {
            Log.e(TAG, "WeChat is not installed, " + req.getClass().getSimpleName() + " not sent");
            return;
        }
        api.sendReq(req);
    }
}
