/*
 * Connects a Unity game to a native SDK. The game calls static methods here, and most of them
 * forward to QdSdk.getInstance(); queryOrder and replenishOrder use QdSdk's static methods
 * instead. Results come back through SDK callbacks, are packed into JSON (or sent as bare strings
 * for ads) and delivered to the Unity object "UGlobalGameObject" through the reflective
 * UnitySendMessage. Nearly every message goes to the Unity method "OnAndroidMessage", so the
 * receiver tells them apart by top-level keys such as "iap_price", "WarriorLoginInfo" or
 * "fs_iap_buy_product_successful". WarriorApiLogin also hands the SDK a UnityCallback so the SDK
 * can push its own messages through the same bridge.
 */
package com.pellavio.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.vellalia.sdk.FBLoginResultCallback;
import com.vellalia.sdk.LeyoBindCallback;
import com.vellalia.sdk.LeyoGetNoticeCallback;
import com.vellalia.sdk.LeyoLoginCallback;
import com.vellalia.sdk.LeyoPayCallback;
import com.vellalia.sdk.LeyoPullProductInfoCallback;
import com.vellalia.sdk.LeyoRequestActivityDataCallback;
import com.vellalia.sdk.QdSdk;
import com.vellalia.sdk.RewardVideoCallback;
import com.vellalia.sdk.UnityCallback;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供与Unity进行交互的类
 */

public class SDKUtil {
    private static Activity m_unityActivity;
    /**
     * Every log call in this class uses this tag. The Log.v calls in loginCallback and
     * bindCallback appear only when verbose logging is enabled for it.
     */
    private static String TAG="system.out";
    /**
     * Single exit point for all messages to Unity. Its result is true only when the reflective
     * call returns normally; otherwise it is false.
     */
    public static boolean UnitySendMessage(String gameObject, String method, String arg)
    {
        boolean succ = false;
        try {
            // Resolving the player class by name at run time means this class loads and links even
            // where the Unity library is absent. In that case ClassNotFoundException is caught and
            // false is returned.
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // Passing the Class object as receiver works because UnitySendMessage is static, so
            // invoke ignores the receiver. An exception thrown inside the Unity method arrives
            // wrapped in InvocationTargetException and also leads to false.
            m.invoke(classtype, gameObject, method, arg);
            succ = true;
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
        // The four caught exceptions leave succ false and are not logged, so the return value is
        // the only sign of failure. No caller in this class checks it.
        return succ;
    }
    public static void ReyunTracking(String track_name,JSONObject properties){
    }
    public static void ReyunTrackingioRegister(){
        Log.i(TAG,"------->>>>>>>>ReyunTrackingioRegister........... ");
        QdSdk.getInstance().ReyunTrackingioRegister();
    }
    public static void ReyunTrackingioLogin(){
        Log.i(TAG,"------->>>>>>>>ReyunTrackingioLogin........... ");
        QdSdk.getInstance().ReyunTrackingioLogin();
    }
    public static void Track(String track_name,JSONObject properties){

    }
    /**
     * Forwards to the SDK instance's Track method, not to this class's own Track above.
     */
    public static void AdjustTrack(String eventToken,JSONObject revenueList){
        QdSdk.getInstance().Track(eventToken,revenueList);
    }
    public static void LTVEvent(String lifeTime,String value){
        Log.i(TAG,"------->>>>>>>>LTVEvent...........lifeTime: "+lifeTime+" ,value: "+value);
    }

    /**
     * Logs the event name, then passes it unchanged to the SDK's afLogEvent.
     */
    public static void AfLogEvent(String event_name){
        Log.i(TAG,"------->>>>>>>>AfLogEvent...........event: "+event_name);
        QdSdk.getInstance().afLogEvent(event_name);
    }
    //瓦力sdk的事件打点函数，传入自定义事件名称和自定义数据
    public static void WarriorEvent(String event_name,JSONObject data){
        // Data is handed over as a JSONObject, not serialized here.
        QdSdk.getInstance().warriorEvent(event_name,data);
    }
    //友盟sdk打点
    public static void UMEvent(String key,JSONObject jsonObject){
        QdSdk.getInstance().umEvent(key,jsonObject);
    }

    public static void add(){
        return;
    }

    /**
     * cmd must be a JSON object with string keys "url" and "uid". getString throws JSONException
     * for a missing key, and the catch at the end then skips every SDK call, even for
     * "check_unfinished_order", which does not use uid.
     */
    public static void WarriorSDKAPI(String cmd){
        Log.i(TAG,"------->>>>>>>>WarriorSDKAPI........... "+cmd);
        try {
            JSONObject obj=new JSONObject(cmd);
            String url=obj.getString("url");
            String uid=obj.getString("uid");
            // The url is mapped to a code before dispatch: "game_data" 0, "clear_data" 1, "award"
            // 2, "check_unfinished_order" 3. Any other url leaves -1, which matches no branch, so
            // nothing is sent and nothing is logged.
            int type=-1;
            if(Objects.equals(url, "game_data")){
                type=0;
            }
            else if(Objects.equals(url, "clear_data")){
                type=1;
            }
            else if(Objects.equals(url, "award")){
                type=2;
            }
            else if(Objects.equals(url, "check_unfinished_order")){
                type=3;
            }
            if(type==0){
                //有data时上传游戏数据，否则拉取游戏数据
                if(obj.has("data")){
                    String data=obj.getString("data");
                    QdSdk.getInstance().uploadData(data,uid);
                }else{
                    QdSdk.getInstance().requestData(uid);
                }
            }
            else if(type==1){
                //清除游戏数据
                QdSdk.getInstance().deleteData(uid);
            }
            else if(type==2){
                //兑换礼品
                String code=obj.getString("code");
                // "code" is required only here. Without it getString throws and the redeem call is
                // skipped.
                QdSdk.getInstance().useRedeemCode(code,uid);
            }
            else if(type==3){
                //查询未消耗订单
                QdSdk.getInstance().checkUnconsumeOrderList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG,"------->>>>>>>>WarriorSDKAPI........... "+e.getMessage());
        }
    }

    //商店拉取产品信息
    public static void pullProductInfoList(String skuList){
        Log.i(TAG,"------->>>>>>>>pullProductInfoList ........... "+skuList);

        // TextUtils.isEmpty treats null and "" alike. In either case the SDK is not called and no
        // "iap_price" message is ever sent to Unity.
        if(!TextUtils.isEmpty(skuList)){
            JSONObject skuListObj = null;
            try {
                // The list must be a JSON object, not an array. Malformed text throws before the
                // SDK call, and that exception is only printed.
                skuListObj = new JSONObject(skuList);
                QdSdk.getInstance().pullProductInfoList(skuListObj, new LeyoPullProductInfoCallback() {
                    @Override
                    public void onPullProductInfoResult(Map<String, ProductDetails> productInfos) {
                        // Product details reach Unity only through SetPrice, which converts them
                        // into the "iap_price" message.
                        SetPrice(productInfos);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds {"iap_price":{productId:{"formattedPrice":...,"numberPrice":...}}} from every entry
     * of the map. An empty map still sends {"iap_price":{}}, and a JSONException drops the whole
     * message rather than one product.
     */
    private static void SetPrice(Map<String, ProductDetails> productInfos){
        try{
            JSONObject iap_msg = new JSONObject();
            for (String productId:productInfos.keySet()) {
                JSONObject params = new JSONObject();
                ProductDetails productDetails= productInfos.get(productId);
                // Both values come from the one-time-purchase offer of the Play Billing
                // ProductDetails. formattedPrice is the store's display string, including
                // currency.
                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                double priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                double unit = 1000.0d*1000;
                // Billing amounts are in micros, millionths of the currency unit. For example,
                // 1990000 / 1000000 = 1.99, and 5000000 gives 5.0, which doubleTrans turns into
                // "5".
                double numberPrice = priceAmountMicros / unit;
                params.put("formattedPrice", price);
                // numberPrice is stored as a string, not a JSON number.
                params.put("numberPrice", doubleTrans(numberPrice));
                iap_msg.put(productId,params);
            }
            JSONObject msg = new JSONObject();
            msg.put("iap_price",iap_msg);
            Log.i(TAG,"------->>>>>>>>SetPrice........... "+msg);
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", msg.toString());
        }catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, e.toString());
        }
    }
    /**
     * Whole values are printed without a fractional part by casting to long: 5.0 gives "5", while
     * 1.99 fails the remainder test and gives "1.99" from String.valueOf. NaN and infinities have
     * a NaN remainder, so they take the second path.
     */
    public static String doubleTrans(double d){
        if(d % 1.0 == 0.0){
            return String.valueOf((long)d);
        }
        return String.valueOf(d);
    }
    //充值
    public static void purchase(String productId, Double productPrice, String serialId, String pos, String tag){
        Log.i(TAG,"------->>>>>>>>purchase...........productId: "+productId+" ,productPrice: "+productPrice+" ,orderId: "+serialId);
        // The callback object covers four outcomes, and each one produces a message to Unity.
        QdSdk.getInstance().purchase(productId, productPrice, serialId, pos,tag, new LeyoPayCallback() {
            @Override
            public void onSuccess(String sdkProductId, String signture, String signtureData, String historyPurchase) {
                // Unity is told of the success first, and the analytics event is sent after. An
                // exception in analytics is caught separately, so it cannot undo or block the
                // message already sent.
                purchaseSucc(sdkProductId, signture, signtureData, historyPurchase);
                Log.i(TAG,"purchase finish, unitySendMessage after");
                // 触发内购购买完成事件
                try {
                    JSONObject data= new JSONObject();
                    // productId here is the outer method parameter captured by the anonymous
                    // class. It is paired with the SDK's own product id in the event.
                    data.put("game_product_id",productId);
                    data.put("sdk_product_id",sdkProductId);
                    WarriorAnalytics.getInstance().event("purchase_finish",data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String productId, String failMsg) {
                purchaseFail(productId, failMsg);
            }

            @Override
            public void onQueryOrder() {
                // Reported with the same false flag as a failure, with failMsg "query" and no
                // productId key.
                purchaseOnQueryOrder();
            }

            @Override
            public void onCancel(String productId) {
                purchaseCancel(productId);
            }
        });
    }

    public static void queryOrder(int fromType){
        // Static call on QdSdk, unlike most methods here, which go through getInstance().
        QdSdk.queryOrder(fromType);
    }

    public static void replenishOrder(String serialId, String productId, String orderId, int fromType){
        Log.i(TAG,"------->>>>>>replenishOrder--------serialId: "+serialId+"------productId: "+productId+"------orderId: "+orderId);
        QdSdk.replenishOrder(serialId, productId, orderId, fromType);
    }

    public static void deliveredSuccess(String orderJson){

    }

    /**
     * Success message format. The key names, including the spelling of "signture" and
     * "signtureData", are what the receiver gets, so renaming them changes the message contract.
     */
    public static void purchaseSucc(String productId, String signture, String signtureData, String historyPurchase){
        try {
            JSONObject content = new JSONObject();
            // With org.json, putting a null value removes the key. A null argument is therefore
            // simply absent from the message, not sent as null.
            content.put("fs_iap_buy_product_successful",true);
            content.put("history_purchase",historyPurchase);
            content.put("productId",productId);
            content.put("signture",signture);
            content.put("signtureData",signtureData);
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void purchaseFail(String productId, String failMsg){
        try {
            JSONObject content = new JSONObject();
            // Failure, cancel and query messages all share this false flag and differ only in
            // failMsg. A failure whose failMsg is exactly "cancel" looks the same as a cancel.
            content.put("fs_iap_buy_product_successful",false);
            content.put("productId",productId);
            content.put("failMsg",failMsg);
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void purchaseCancel(String productId){
        try {
            JSONObject content = new JSONObject();
            content.put("fs_iap_buy_product_successful",false);
            content.put("productId",productId);
            // Cancel is marked only by this fixed failMsg value.
            content.put("failMsg","cancel");
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private static void purchaseOnQueryOrder(){
        try {
            JSONObject content = new JSONObject();
            content.put("fs_iap_buy_product_successful",false);
            content.put("failMsg","query");
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    //通知Unity商品已添加
    public static void addData(String item){
        try {
            JSONObject content = new JSONObject();
            // The item string is sent as the value of the add flag, not as true or false.
            content.put("fs_iap_add_product_successful",item);
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void ResetShowRewardAd(){
        Log.i(TAG,"------->>>>>>>>ResetShowRewardAd........... ");
        QdSdk.getInstance().ResetShowRewardAd();
    }

    //播放激励视频广告
    public static void PlayRewardAd(String placementId) {
        Log.i(TAG,"------->>>>>>>>PlayRewardAd........... ");
        // Only videoError and videoComplete produce messages. Load, start, click and not-ready
        // events send nothing to Unity.
        QdSdk.getInstance().showRewardVideo(placementId, new RewardVideoCallback(){
            @Override
            public void videoError(String positionId){
                // Sends the bare string "ad_reward_failed", not JSON.
                RewardAdFailed();
            }
            @Override
            public void videoComplete(String positionId){
                // The position id is reported as the finish status, giving {"ad_reward_finished":
                // positionId}.
                RewardAdFinished(positionId);
            }
            @Override
            public void videoLoad(){

            }

            @Override
            public void videoStart(String positionId, String platform, String eCPMLevel) {

            }

            @Override
            public void videoClick(String positionId, String pageName) {

            }

            @Override
            public void videoNotReady(String positionId) {

            }
        });
    }
    public static void RewardAdNotReady(){

    }

    //播放插屏广告
    public static void PlayInterAd() {
        // No SDK call is made. The interstitial-finished string goes straight to Unity.
        InterAdFinished();
    }
    //播放横幅广告
    public static void PlayBannerAd(){
        // As with PlayInterAd, the banner-finished string is sent directly without an SDK call.
        BannerAdFinished();
    }
    //脸谱登录
    public static void FaceBookLogin() {
        Log.i(TAG,"------->>>>>>>>FaceBookLogin........... ");
        QdSdk.getInstance().FaceBookLogin(new FBLoginResultCallback() {
            @Override
            public void onLoginResult(String result) {
                try {
                    JSONObject fb_msg= new JSONObject();
                    // The whole login result string is placed under "FacebookUserId", without
                    // parsing.
                    fb_msg.put("FacebookUserId",result);
                    UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", fb_msg.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
    //LeyoHkApi登录-成员函数是空函数
    public static void LeyoHKApiLogin() {

    }

    public static void WarriorApiLogin(String loginTypeCode){
        Log.i(TAG,"------->>>>>>>>WarriorApiLogin........... "+loginTypeCode);
        // The login result is routed through loginCallback, which decides between the success and
        // error formats.
        QdSdk.getInstance().WarriorApiLogin(loginTypeCode, new LeyoLoginCallback() {
            @Override
            public void onLoginResult(String token, String warroir_uid, String uuid, String times,String historyPurchase, long cushion,String errorCode) {
                loginCallback(token, warroir_uid, uuid, times, historyPurchase, cushion, errorCode);
            }
        });
        // Registers a push channel for the SDK on every login call. The one-argument form targets
        // "OnAndroidMessage", while the two-argument form lets the SDK choose the Unity method
        // name on the same game object.
        QdSdk.getInstance().SetUnitySendMessage(new UnityCallback() {
            @Override
            public void SendMessage(String msg) {
                UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", msg);
            }

            @Override
            public void SendMessage(String methodName, String msg) {
                UnitySendMessage("UGlobalGameObject", methodName, msg);
            }
        });
    }
    public static void WarriorApiBind(String bindTypeCode){
        Log.i(TAG,"-------------WarriorApiBind--------------"+bindTypeCode);
        // Bind results go through bindCallback, which picks the success or error shape.
        QdSdk.getInstance().WarriorApiBind(bindTypeCode,new LeyoBindCallback(){
            @Override
            public void OnBindResult(String warroir_uid, String uuid, String gameData,String bindType,String errorStep,String errorCode) {
                bindCallback(warroir_uid, uuid, gameData, bindType, errorStep, errorCode);
            }
        });
    }
    public static void AntiAddiction(String leyou_uid,String sig){
    }
    public static boolean WarriorPrivacySettingsButtonEnable(){
        // Returns the SDK's answer synchronously, unlike the callback-based methods.
        return QdSdk.getInstance().WarriorPrivacySettingsButtonEnable();
    }
    public static void ShowPrivacyUpdateOption(){
        QdSdk.getInstance().ShowPrivacyUpdateOption();
    }

    public static void WarriorApiGetNotice(String language,String gameVersion){
        Log.i(TAG,"------->>>>>>>>Unity和lua层调用的获取公告的方法 RequestNoice begin 11111...........userId: "+language+"version:"+gameVersion);
        QdSdk.getInstance().WarriorApiGetNotice(language,gameVersion, new LeyoGetNoticeCallback() {
            @Override
            public void onGetNoticeResult(String noticeInfo,String errorMsg) {
                getNoticeCallback(noticeInfo,errorMsg);
            }
        });
    }

    public static void WarriorCostNoticeReward(String userId,String noticeCode){
        // Uses the same notice callback handler as WarriorApiGetNotice, so the game receives both
        // results in the same way and cannot tell them apart by channel.
        QdSdk.getInstance().WarriorCostNoticeReward(userId, noticeCode, new LeyoGetNoticeCallback() {
            @Override
            public void onGetNoticeResult(String noticeInfo, String errorMsg) {
                getNoticeCallback(noticeInfo,errorMsg);
            }
        });
    }

    public static void WarriorApiRequestActivityData(String language,String gameVersion){
        QdSdk.getInstance().WarriorApiRequestActivityData(language, gameVersion, new LeyoRequestActivityDataCallback() {
            @Override
            public void onRequestActivityDataCallback(String data, String errorMsg) {
                // The activity data string is forwarded unwrapped, like notice info.
                getActivityDataCallback(data,errorMsg);
            }
        });
    }

    public static void loginCallback(String token, String warroir_uid, String uuid,String times,String historyPurchase,long cushion,String errorCode) {
        try {
            JSONObject login_msg= new JSONObject();
            // Success is decided only by a non-empty user id (null or "" counts as empty), not by
            // errorCode. For example, a null id with errorCode "x" gives
            // {"WarriorLoginInfo":{"warrior_login_error_code":"x"}}, and a null errorCode leaves
            // the inner object empty.
            if(TextUtils.isEmpty(warroir_uid)){
                JSONObject errorMsg = new JSONObject();
                errorMsg.put("warrior_login_error_code",errorCode);
                login_msg.put("WarriorLoginInfo",errorMsg);
            }else{
                JSONObject successMsg = new JSONObject();
                successMsg.put("warrior_login_token",token);
                successMsg.put("warrior_login_user_id",warroir_uid);
                successMsg.put("warrior_login_uuid",uuid);
                successMsg.put("warrior_login_time",times);
                successMsg.put("history_purchase",historyPurchase);
                // The long cushion value is sent under the key "points".
                successMsg.put("points",cushion);
                login_msg.put("WarriorLoginInfo",successMsg);
            }
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", login_msg.toString());
            // 不输出登录token
            Log.v(TAG,"------->>>>>>>>unity loginCallback........... user_id: "+warroir_uid);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void bindCallback(String warroir_uid, String uuid, String gameData,String bindType,String errorStep,String errorCode) {
        try {
            JSONObject bind_msg= new JSONObject();
            // As in loginCallback, an empty user id selects the error shape. On failure that shape
            // carries both the error code and the step.
            if(TextUtils.isEmpty(warroir_uid)){
                JSONObject errorMsg = new JSONObject();
                errorMsg.put("warrior_bind_error_code",errorCode);
                errorMsg.put("warrior_bind_error_step",errorStep);
                bind_msg.put("WarriorBindInfo",errorMsg);
            }else{
                JSONObject successMsg = new JSONObject();
                successMsg.put("warrior_bind_user_id",warroir_uid);
                successMsg.put("warrior_bind_uuid",uuid);
                successMsg.put("warrior_bind_game_data",gameData);
                successMsg.put("warrior_bind_type",bindType);
                bind_msg.put("WarriorBindInfo",successMsg);
            }
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", bind_msg.toString());
            // The whole message, including game data, is logged at verbose level.
            Log.v(TAG,"------->>>>>>>>unity bindCallback........... "+bind_msg.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void getNoticeCallback(String noticeInfo, String errorMsg){
        // noticeInfo is passed through as the raw payload, unlike the messages this class builds
        // as JSON.
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", noticeInfo);
    }

    public static void getActivityDataCallback(String data,String errorMsg){
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", data);
    }

    public static void StoreReview(){
        // From here, most methods only pass their arguments to the SDK instance. Any reply to the
        // game does not come from these methods themselves.
        QdSdk.getInstance().storeReview();
    }

    public static void getDynamicParam(){
        QdSdk.getInstance().getDynamicParam();
    }

    public static void openAghanimStore(String userId){
        QdSdk.getInstance().openAghanimStore(userId);
    }

    public static void pullAghanimRewards(){
        QdSdk.getInstance().pullAghanimRewards();
    }

    public static void replenishAghanimFreeItem(String orderId, String productId, String placement, int quantity){
        QdSdk.getInstance().replenishAghanimFreeItem(orderId, productId, placement, quantity);
    }

    public static void replenishAghanimItem(String orderId, String productId, String price, String eventOrderId, String pos, String orderTag){
        QdSdk.getInstance().replenishAghanimItem(orderId, productId, price, eventOrderId, pos, orderTag);
    }

    public static void deductAghanimPoints(String productId, int points){
        QdSdk.getInstance().deductAghanimPoints(productId, points);
    }
    public static void aghanimPayDirectly(String userId, String productId, String price, String pos, String extraParam){
        QdSdk.getInstance().aghanimPayDirectly(userId, productId, price, pos, extraParam);
    }

    public static String getIPCountryCode(){
        return QdSdk.getInstance().getIPCountryCode();
    }
    public static void SendFeedbackMail(String language){
        QdSdk.getInstance().sendFeedbackMail(language);
    }

    //激励视频广告开始播放成功
    public static void RewardAdStartPlaySuccessful(String orderId) {
        try {
            JSONObject content = new JSONObject();
            content.put("ad_reward_start_success", orderId);
            Log.i(TAG,"------->>>>>>>>RewardAdStartPlaySuccessful........... "+content.toString());
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //激励视频广告播放失败
    public static void RewardAdStartPlayFailed() {
        // Sends a bare string rather than JSON, so the receiver must handle both forms on the same
        // method.
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", "ad_reward_start_fail");
    }
    //激励视频广告完成播放回调
    public static void RewardAdFinished(String status) {
        try {
            JSONObject content = new JSONObject();
            // When called from PlayRewardAd, status is the ad position id.
            content.put("ad_reward_finished", status);
            Log.i(TAG,"------->>>>>>>>RewardAdFinished........... "+content.toString());
            UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", content.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //激励视频广告播放错误
    public static void RewardAdFailed() {
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", MSG_REWARD_FAILED);
    }
    public static void RePlayAd() {
        // Bare string, with the same value as MSG_REWARD_SUCCESS.
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", "ad_reward_success");
    }
    //插屏广告播放完毕
    public static void InterAdFinished() {
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", MSG_INTER_FINISHED);
    }
    //播放插屏广告失败
    public static void InterAdFailed() {
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", MSG_INTER_FAILED);
    }
    //横幅广告播放完毕
    public static void BannerAdFinished() {
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", MSG_BANNER_FINISHED);
    }
    //播放横幅广告失败
    public static void BannerAdFailed() {
        UnitySendMessage("UGlobalGameObject", "OnAndroidMessage", MSG_BANNER_FAILED);
    }
    /**
     * These values are the message strings Unity receives. Some methods above use the same text as
     * inline literals, so editing a constant changes only the methods that reference it.
     */
    private static final String MSG_REWARD_FINISHED = "ad_reward_finished"; // 奖励广告播放完毕
    private static final String MSG_REWARD_SUCCESS = "ad_reward_success"; // 奖励广告播放完毕
    private static final String MSG_REWARD_START_SUCCESSFUL = "ad_reward_start_success"; // 开始播放奖励广告
    private static final String MSG_REWARD_NOT_READY = "ad_reward_not_ready"; // 奖励广告未准备好
    private static final String MSG_REWARD_START_FAILED = "ad_reward_start_fail"; // 播放奖励广告失败
    private static final String MSG_REWARD_FAILED = "ad_reward_failed"; // 奖励广告播放失败

    private static final String MSG_INTER_FINISHED = "ad_inter_finished"; // 插页广告播放完毕
    private static final String MSG_INTER_FAILED = "ad_inter_failed"; // 插页广告播放失败

    private static final String MSG_BANNER_FINISHED = "ad_banner_finished"; // 横幅广告播放完毕
    private static final String MSG_BANNER_FAILED = "ad_banner_failed"; // 横幅广告播放失败
    public static void setUserProperties(String jsonProperties, String type){
        // The properties string is passed on without parsing, so this class does no validation.
        QdSdk.getInstance().setUserProperties(jsonProperties,type);
    }

    public static void requestGiftPackData(String userId, String gameVersion, String language){
        QdSdk.getInstance().requestGiftPackData(userId, gameVersion, language);
    }
    public static void setCommonProperties(String info){
        QdSdk.getInstance().setCommonProperties(info);
    }
    public static void getNotificationState(){
        QdSdk.getInstance().getNotificationState();
    }
    public static boolean isBindGoogle(){
        // Synchronous boolean from the SDK. No message to Unity is involved.
        return QdSdk.getInstance().isBindGoogle();
    }
    public static boolean isBindFacebook(){
        return QdSdk.getInstance().isBindFacebook();
    }
    public static void startVibrate(){
        QdSdk.getInstance().startVibrate();
    }
    public static String getCountryCodeAnalysis() {
        return QdSdk.getInstance().getCountryCodeAnalysis();
    }

    public static void getRemoteConfig() {
        QdSdk.getInstance().getRemoteConfig();
    }

    public static void shareToFacebook(int type, String shareJson){
        QdSdk.getInstance().shareToFacebook(type,shareJson);
    }

    public static void saveToGallery(byte[] imageData, String albumName ,String imageName){
        // The image bytes go to the SDK as given, along with the album and file names.
        QdSdk.getInstance().saveToGallery(imageData,albumName,imageName);
    }

    public static void openFacebookGroup(String groupId){
        QdSdk.getInstance().openFacebookGroup(groupId);
    }

    public static void timeEvent(String eventName)
    {
        // The event name is passed through as is.
        QdSdk.getInstance().timeEvent(eventName);
    }

    public static String getDeviceId()
    {
       // Returns the SDK's device id string directly to the caller.
       return QdSdk.getInstance().getDeviceId();
    }

    public static void getWarriorABTest(String jsonString)
    {
        // The JSON string is forwarded unparsed to the SDK.
        QdSdk.getInstance().getWarriorABTest(jsonString);
    }

    public static void getFeatureInfo()
    {
        QdSdk.getInstance().getFeatureInfo();
    }


}
