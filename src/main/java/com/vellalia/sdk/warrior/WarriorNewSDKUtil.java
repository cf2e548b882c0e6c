/*
 * Static bridge between a Unity game and a set of Android service SDKs. It covers login and
 * account binding, cloud save data, redeem codes, notices and campaigns, Google Play billing with
 * order replenishment, web-store orders through WarriorAghanimPayBridge, rewarded ads, analytics,
 * consent, feature flags, A/B tests and Facebook sharing. initSDK must run first: it stores the
 * Activity in mActivity, which most other methods read, and it creates the share dialog and its
 * CallbackManager. Replies arrive asynchronously, either through a caller-supplied Leyo callback
 * or as a JSON string sent by reflection to UnityPlayer.UnitySendMessage on
 * UGlobalGameObject.OnAndroidMessage, with a top-level key naming the operation. Static fields
 * link calls: pullProductInfoList caches the currency that purchase passes on, PlayRewardAd stores
 * the callback that the ad listener from initialApplovinMaxSDK fires, and m_CommonProperties feeds
 * the analytics super-properties delegate.
 */
package com.vellalia.sdk.warrior;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.billingclient.api.ProductDetails;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.vellalia.sdk.Contants;
import com.vellalia.sdk.LeyoApplovinMaxManager;
import com.vellalia.sdk.LeyoApplovinMaxRewardAds;
import com.vellalia.sdk.LeyoBindCallback;
import com.vellalia.sdk.LeyoGetNoticeCallback;
import com.vellalia.sdk.LeyoLoginCallback;
import com.vellalia.sdk.LeyoPayCallback;
import com.vellalia.sdk.LeyoPullProductInfoCallback;
import com.vellalia.sdk.LeyoRequestActivityDataCallback;
import com.vellalia.sdk.RewardVideoCallback;
import com.vellalia.sdk.SPUtil;
import com.vellalia.sdk.device.GalleryManager;
import com.vellalia.tt.R;
import com.talviria.abTest.WarriorABTestBridge;
import com.talviria.abTest.WarriorABTestBridgeRequestInfo;
import com.talviria.abTest.WarriorAbTestBridgeCallback;
import com.talviria.aghanim.purchase.bridge.AghanimCostItemCallback;
import com.talviria.aghanim.purchase.bridge.AghanimDeductPointsCallback;
import com.talviria.aghanim.purchase.bridge.AghanimDynamicParamCallback;
import com.talviria.aghanim.purchase.bridge.AghanimItemData;
import com.talviria.aghanim.purchase.bridge.AghanimItemListCallback;
import com.talviria.aghanim.purchase.bridge.AghanimPayCallback;
import com.talviria.aghanim.purchase.bridge.AghanimStoreCallbcak;
import com.talviria.aghanim.purchase.bridge.WarriorAghanimPayBridge;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.countryCode.WarriorCountryCode;
import com.talviria.countryCode.WarriorCountryCodeCallback;
import com.talviria.featureControl.WarriorFeatureControl;
import com.talviria.featureControl.WarriorFeatureInfoCallback;
import com.talviria.feedback.WarriorFeedbackTools;
import com.talviria.gameServer.activity.WarriorCampaignData;
import com.talviria.gameServer.activity.WarriorGameActivity;
import com.talviria.gameServer.activity.WarriorGameCampaignCallback;
import com.talviria.gameServer.gameData.WarriorGameServerData;
import com.talviria.gameServer.gameData.WarriorGameServerDataDeleteCallback;
import com.talviria.gameServer.gameData.WarriorGameServerDataRequestCallback;
import com.talviria.gameServer.gameData.WarriorGameServerDataUploadCallback;
import com.talviria.gameServer.login.bridge.WarriorBindAccountResult;
import com.talviria.gameServer.login.bridge.WarriorLogin;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorBindAccountCallback;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.gameServer.notice.WarriorGameNewNoticeCallback;
import com.talviria.gameServer.notice.WarriorGameNotice;
import com.talviria.gameServer.notice.WarriorGameNoticeRewardCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPay;
import com.talviria.gameServer.purchase.bridge.WarriorPayCallback;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCode;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCodeRewardCallback;
import com.talviria.googleUMP.WarriorGoogleUMP;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.payment.WarriorCostOrderCallback;
import com.talviria.payment.WarriorPayment;
import com.talviria.payment.WarriorPaymentChannelEnum;
import com.talviria.payment.WarriorReplenishOrderCallback;
import com.talviria.refinedOperation.giftPack.WarriorCampaignGiftPackCallback;
import com.talviria.refinedOperation.giftPack.WarriorCampaignGiftPackData;
import com.talviria.refinedOperation.giftPack.WarriorOperationGiftPack;
import com.talviria.starEvaluation.WarriorStarEvaluation;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingSetSuperPropertiesListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorNewSDKUtil {
    /**
     * Log tag for most messages written here; the chunked Log helper below takes its tag as an
     * argument instead.
     */
    private static String TAG = "system.out";
    /**
     * Context for nearly every SDK call here, assigned only in initSDK and never cleared, so any
     * method that runs before initSDK sees null.
     */
    private static Activity mActivity;
    /**
     * Holds the callback from the latest PlayRewardAd call. The rewarded-ad listener reads this
     * field when an ad fails or closes, so a newer PlayRewardAd call also becomes the receiver of
     * any earlier ad's outcome.
     */
    private static RewardVideoCallback mRewardVideoCallback;
    /**
     * Handed by reference to the analytics delegate each time it asks for game info;
     * setCommonProperties swaps in a new object instead of merging keys.
     */
    private static JSONObject m_CommonProperties = new JSONObject();
    /**
     * Server user id from the most recent successful login; it is written in login and also passed
     * to that call's callback.
     */
    private static String warriorSdkLoginUserId = "";
    /**
     * Created once, inside the MAX initialization callback; it stays null until then, and
     * PlayRewardAd answers with an immediate error while it is null.
     */
    private static LeyoApplovinMaxRewardAds mLeyoApplovinMaxRewardAds;
    /**
     * Currency code of the first product returned by pullProductInfoList. It stays empty until
     * that call succeeds and is passed unchanged into WarriorPay.pay.
     */
    private static String m_currency_code = "";
    /**
     * These three fields are overwritten by each purchase call and read by purchaseEvent, so
     * before the first purchase purchaseEvent reports these initial values.
     */
    private static String mProductId = "com.idle.property.real.estate.tycoon.mogul.dia.99";    //商品Id
    private static Double mProductPrice = 1.99;                                                 //商品价格
    private static String mOrderId = "GPA.3355-1185-9018-64497";     //第三方支付成功后的订单号
    /**
     * Filled asynchronously by getCountryCodeViaIp during initSDK. getIPCountryCode returns it as
     * is, so it reads empty until the lookup succeeds.
     */
    private static String m_ip_country_code = "";

    /**
     * Both objects are created together in initSDK. shareToFacebookWithImage registers its result
     * callback on shareDialog with this manager, and onActivityResult forwards results through the
     * same manager.
     */
    private static ShareDialog shareDialog;
    private static CallbackManager callbackManager;

    /**
     * Must be called first, with the game's Activity. WarriorGame is configured from the XML
     * params and debug flag before analytics, payment and the other bridges are started. Ad SDKs
     * start only inside the consent result callback, so no rewarded ad exists until consent
     * handling has finished and MAX has initialized. Calling this again repeats every step except
     * creating the share dialog, which the null check guards.
     */
    public static void initSDK(Activity activity) {

        mActivity = activity;

        // Restores the role creation time saved under the createRoleTime preference, so
        // WarriorGameInfo has it before login or analytics run; purchaseEvent reads the same key.
        setCreateRoleTimeStamp(SPUtil.getLongSP(mActivity, "createRoleTime"));

        //1、初始化SDK相关的配置文件
        WarriorGame.getInstance().init(mActivity, R.xml.warrior_sdk_params);
        //3、设置是否是测试模式
        WarriorGame.getInstance().setDebugMode(Contants.isDebug);

        //4、active接口
        WarriorAnalytics.getInstance().active();
        //5、谷歌支付init接口
        WarriorPay.getInstance().init(mActivity);
        //6、初始化谷歌支付渠道
        List<WarriorPaymentChannelEnum> list = new ArrayList<WarriorPaymentChannelEnum>();
        // Only the Google channel is registered, and the same debug flag as WarriorGame is passed
        // to the payment SDK.
        list.add(WarriorPaymentChannelEnum.Google);
        WarriorPayment.getInstance().init(list, Contants.isDebug);
        //7、谷歌UMP初始化
        WarriorGoogleUMP.getInstance().requestConsent(activity, "", new WarriorGoogleUMP.RequestConsentListener() {
            @Override
            public void onResult() {
                // 初始化Applovin Max 广告
                initialApplovinMaxSDK();
                // 初始化IronSource Ad Quality
                initialIronSourceAdQuality();
            }
        });
        //设置公共属性，获取公共属性
        WarriorThinkingAnalytics.getInstance().setDynamicSuperPropertiesDelegate(new WarriorThinkingSetSuperPropertiesListener() {
            @Override
            public JSONObject getGameInfo() {
                Log.d(TAG, "start set common properties, " + "properties: " + m_CommonProperties.toString());
                return m_CommonProperties;
            }
        });
        // ip 地址的国家码
        getCountryCodeViaIp();

        // 阿哈利姆 init
        WarriorAghanimPayBridge.getInstance().init(mActivity);

        //1、AB
        WarriorABTestBridge.getInstance().initSDK(mActivity);

        //2、fb分享
        if (shareDialog == null) {
            shareDialog = new ShareDialog(mActivity);
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * ironSource Ad Quality 初始化
     */
    private static void initialIronSourceAdQuality() {
        // In the SDK configuration, you can register ISAdQualityInitListener to receive Ad Quality init callbacks.
        // You will then be able to debug initialization issues, by listening to success or failure callbacks during initialization
        ISAdQualityInitListener initListener = new ISAdQualityInitListener() {
            @Override
            public void adQualitySdkInitSuccess() {
                Log.d(TAG, "adQualitySdkInitSuccess");
            }

            @Override
            public void adQualitySdkInitFailed(ISAdQualityInitError error, String errorMessage) {
                Log.d(TAG, "adQualitySdkInitFailed, error: " + error + ", message: " + errorMessage);
            }
        };

        // The configuration carries only the init listener; the app key comes from Contants in the
        // initialize call below.
        ISAdQualityConfig config = new ISAdQualityConfig.Builder()
                .addAdQualityInitListener(initListener)
                .build();

        IronSourceAdQuality.getInstance().initialize(mActivity, Contants.WARRIOR_IRONSOURCE_AD_QUALITY_APP_KEY, config);
    }

    /**
     * applovin max sdk 初始化
     */
    private static void initialApplovinMaxSDK() {

        Log.d(TAG, "----------start initial applovin max sdk---------");
        // 初始化
        LeyoApplovinMaxManager.getInstance().initMaxSDK(mActivity, new LeyoApplovinMaxManager.LeyoApplovinMaxInitialListener() {
            @Override
            public void onInitialized() {
                // The null check keeps one rewarded-ad instance even if the initialized callback
                // fires more than once.
                if (mLeyoApplovinMaxRewardAds == null) {
                    // Debug builds use the test reward ad unit id and release builds use the
                    // production id, both taken from Contants.
                    mLeyoApplovinMaxRewardAds = LeyoApplovinMaxRewardAds.getInstance(mActivity, Contants.isDebug ? Contants.APPLOVIN_TEST_REWARD_ID : Contants.APPLOVIN_REWARD_ID, new LeyoApplovinMaxRewardAds.LeyoRewardedAdListener() {

                        @Override
                        public void onAdDisplayFailed(String errMsg) {
                            if (mRewardVideoCallback != null) {
                                mRewardVideoCallback.videoError(errMsg);
                            }
                        }

                        @Override
                        public void onAdHidden(boolean isRewarded) {
                            // A closed ad counts as complete only when the listener reports that
                            // the reward was earned; closing early is reported to the game as an
                            // error.
                            if (mRewardVideoCallback != null) {
                                if (isRewarded) {
                                    mRewardVideoCallback.videoComplete("0");
                                } else {
                                    mRewardVideoCallback.videoError("e");
                                }
                            }
                        }
                    });
                }

                // Show the MAX Mediation Debugger
                if (Contants.isDebug) {
                    // The MAX mediation debugger opens only when Contants.isDebug is set.
                    LeyoApplovinMaxManager.getInstance().showDebugger();
                }
            }
        });
    }

    //设置角色创建时间戳
    public static void setCreateRoleTimeStamp(long timeStamp) {
        WarriorGameInfo.getInstance().setCreateRoleTimeStamp(timeStamp);
    }

    /**
     * 获取版本信息
     */
    private static String getVersion() {
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        return versionName + "." + versionCode;
    }


    //设置公共属性
    public static void setCommonProperties(String jsonProperties) {
        try {
            m_CommonProperties = new JSONObject(jsonProperties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each top-level key of the JSON object into a map using opt, so nested objects and
     * arrays stay as org.json values rather than being converted. A null object sends the event
     * with an empty property map.
     */
    public static void warriorEvent(String eventName, JSONObject jsonObject) {
        Map<String, Object> mapProperties = new HashMap<>();
        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                mapProperties.put(key, jsonObject.opt(key));
            }
        }
        WarriorAnalytics.getInstance().event(eventName, mapProperties);
    }

    public static void loginEvent(Activity activity) {

    }

    public static void installEvent(Activity activity, Map<String, Object> extensionFields) {

    }

    public static void rewardEvent(Activity activity, Map<String, Object> extensionFields) {
        Log.i(TAG, "------->>>>>>>>rewardEvent...........map: " + extensionFields);
    }

    public static void ltvEvent(String ltv, String purchaseTime) {
    }

    /**
     * loginTypeCode must be a decimal integer string; Integer.parseInt throws
     * NumberFormatException otherwise, before any request is made. On success the callback gets
     * the server user id, uuid, login time, pay total and the available web-store points, with an
     * empty error last. On failure every string field is empty, points are 0 and the error message
     * comes last. The first callback argument is empty in both cases.
     */
    public static void login(String loginTypeCode, LeyoLoginCallback callback) {
        loginEvent(mActivity);
        WarriorLogin.getInstance().login(mActivity, Integer.parseInt(loginTypeCode), new WarriorLoginCallBack<WarriorLoginUnifyResult>() {
            @Override
            public void onSuccess(WarriorLoginUnifyResult data) {
                // Stored in the static field as well as forwarded to the callback below.
                warriorSdkLoginUserId = data.getServerUserId();
                Log.i(TAG, "------->>>>>>>>login onSuccess...........warriorSdkLoginUserId: " + warriorSdkLoginUserId);
                String serverUuid = data.getServerUuid();
                Log.i(TAG, "------->>>>>>>>login onSuccess...........serverUuid: " + serverUuid);
                String loginTime = data.getLoginTime();
                Log.i(TAG, "------->>>>>>>>login onSuccess...........loginTime: " + loginTime);

                Log.i(TAG, "warrior tourist login device id : " + WarriorTouristLogin.getInstance().getAndroidId(mActivity));

                String payTotal = data.getPayTotal();
                long availablePoints = data.getAghanimPoints();
                callback.onLoginResult("", warriorSdkLoginUserId, serverUuid, loginTime, payTotal, availablePoints, "");
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>login onFailed........... " + errorMessage);
                callback.onLoginResult("", "", "", "", "", 0, errorMessage);
            }
        });
    }

    /**
     * Same integer precondition on bindTypeCode as login. On success the callback gets the user
     * id, uuid, the game data held on the server and the bound login type as a string, with the
     * last two fields empty. On failure the first four fields are empty, the stage number is
     * passed as a string and the error code comes last.
     */
    public static void bind(String bindTypeCode, LeyoBindCallback callback) {
        WarriorLogin.getInstance().bindThirdAccount(mActivity, Integer.parseInt(bindTypeCode), new WarriorBindAccountCallback<WarriorBindAccountResult>() {
            @Override
            public void onSuccess(WarriorBindAccountResult data) {

                String userId = data.getServerUserId();
                Log.i(TAG, "------bind success!-----userId=" + userId);
                String serverUuid = data.getServerUuId();
                Log.i(TAG, "------bind success!-----serverUuid=" + serverUuid);
                String gameData = data.getGameData();
                Log.i(TAG, "------bind success!-----gameData=" + gameData);
                String bindType = String.valueOf(data.getLoginType());
                Log.i(TAG, "------bind success!-----bindType=" + bindType);

                callback.OnBindResult(userId, serverUuid, gameData, bindType, "", "");
            }

            @Override
            public void onFailed(int stage, String errorCode) {
                Log.i(TAG, "-----bind failed!------step=" + stage);
                Log.i(TAG, "-----bind failed!------code=" + errorCode);

                callback.OnBindResult("", "", "", "", String.valueOf(stage), errorCode);
            }
        });
    }

    /**
     * Delegates to WarriorGoogleUMP; the game can use the answer to decide whether to show a
     * privacy-settings entry.
     */
    public static boolean getPrivacySettingsButtonEnabled() {
        return WarriorGoogleUMP.getInstance().isPrivacySettingsButtonEnabled();
    }

    /**
     * Posts the privacy options form to mActivity's UI thread, so the calling thread does not
     * matter. The try covers only the posting; an exception thrown inside run is not caught here.
     */
    public static void showPrivacyUpdateOption() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WarriorGoogleUMP.getInstance().showPrivacyOption();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "showPrivacyUpdateOption cause exception, e = " + e.getMessage());
        }
    }

    /**
     * uid is not sent with the upload; it is only echoed back in the Unity reply so the game can
     * pair the answer with its request. The reply carries result "true" or "false", with the error
     * text in errorCode on failure.
     */
    public static void uploadData(String gameData, String uid) {
        WarriorGameServerData.getInstance().uploadGameData(gameData, new WarriorGameServerDataUploadCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "------->>>>>>>>uploadData onSuccess........... ");
                UnitySendMessage("true", uid, "", "");
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>uploadData onFailed........... " + errorMessage);
                UnitySendMessage("false", uid, "", errorMessage);
            }
        });
    }

    /**
     * On success the stored game data string is put in the data field of the reply. It is also
     * logged through the chunked Log helper, which splits text too long for one logcat line.
     */
    public static void requestData(String uid) {
        WarriorGameServerData.getInstance().requestGameData(new WarriorGameServerDataRequestCallback() {
            @Override
            public void onSuccess(String gameData) {
                Log.i(TAG, "------->>>>>>>>requestData onSuccess........... " + gameData);
                Log("------->>>>>>>>system.tou requestData onSuccess...........", gameData);
                UnitySendMessage("true", uid, gameData, "");
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>requestData onFailed........... " + errorMessage);
                UnitySendMessage("false", uid, "", errorMessage);
            }
        });
    }

    /**
     * Splits msg into pieces of 2001 minus the tag length characters and logs each with tag as the
     * logcat tag. Example: a 60-character tag gives 1941-character pieces, so a 4000-character
     * message logs as 1941, 1941 and 118 characters. Both arguments must be non-null because their
     * length is read.
     */
    public static void Log(String tag, String msg) { //信息太长,分段打印
        int max_str_length = 2001 - tag.length();
        while (msg.length() > max_str_length) {
            Log.i(tag, msg.substring(0, max_str_length));
            // Drops the piece just logged; the loop ends once the rest fits in one piece, which
            // the line after the loop writes.
            msg = msg.substring(max_str_length);
        }
        //剩余部分
        Log.i(tag, msg);
    }

    /**
     * Unlike upload and request, the delete call passes mActivity to the server-data SDK. The
     * reply has the same shape as uploadData, with an empty data field.
     */
    public static void deleteData(String uid) {
        WarriorGameServerData.getInstance().deleteGameData(mActivity, new WarriorGameServerDataDeleteCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "------->>>>>>>>deleteData onSuccess........... ");
                UnitySendMessage("true", uid, "", "");
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>deleteData onFailed........... " + errorMessage);
                UnitySendMessage("false", uid, "", errorMessage);
            }
        });
    }

    /**
     * The server's reward string is placed in the data field unchanged on success; on failure the
     * error text goes into errorCode and data is empty.
     */
    public static void useRedeemCode(String redeemCode, String uid) {
        WarriorGameServerRedeemCode.getInstance().useRedeemCode(redeemCode, new WarriorGameServerRedeemCodeRewardCallback() {
            @Override
            public void onSuccess(String reward) {
                Log.i(TAG, "------->>>>>>>>useRedeemCode onSuccess........... " + reward);
                UnitySendMessage("true", uid, reward, "");
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>useRedeemCode onFailed........... " + errorMessage);
                UnitySendMessage("false", uid, "", errorMessage);
            }
        });
    }

    /**
     * Parses dataJson as a JSON object, adds uid to it and nests it under WarriorSDKAPI before
     * sending. A null or empty string sends nothing; malformed JSON or a reflection error is
     * caught and logged, and nothing reaches Unity.
     */
    private static void dataUnitySendMessage(String dataJson, String uid) {
        try {
            if (!TextUtils.isEmpty(dataJson)) {
                String obj = "UGlobalGameObject";
                String func = "OnAndroidMessage";
                JSONObject resultJson = new JSONObject();
                JSONObject json = new JSONObject(dataJson);
                json.put("uid", uid);
                resultJson.put("WarriorSDKAPI", json);
                Log.v(TAG, "------->>>>>>>>UnitySendMessage........... " + resultJson);
                // UnityPlayer is looked up by name at run time, so this class needs no
                // compile-time dependency on the Unity library; if the class is absent, the
                // exception is caught and only logged.
                Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
                // UnitySendMessage is static, so invoke ignores the receiver argument passed here.
                method.invoke(c, obj, func, resultJson.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "------->>>>>>>>WarriorNewSDKUtil UnitySendMessage........... " + e.getMessage());
        }
    }

    /**
     * Builds the shared reply {"WarriorSDKAPI":{"result","uid","data","errorCode"}} used by the
     * save-data and redeem-code calls. A null argument leaves its key out, since org.json removes
     * a key when put is given null. Every exception, including a missing Unity class, is logged
     * and swallowed, so callers never see one.
     */
    private static void UnitySendMessage(String result, String uid, String data, String errstr) {
        try {
            String obj = "UGlobalGameObject";
            String func = "OnAndroidMessage";
            JSONObject json = new JSONObject();
            JSONObject resultJson = new JSONObject();
            json.put("result", result);
            json.put("uid", uid);
            json.put("data", data);
            json.put("errorCode", errstr);
            resultJson.put("WarriorSDKAPI", json);
            Log.v(TAG, "------->>>>>>>>UnitySendMessage........... " + resultJson);
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, obj, func, resultJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "------->>>>>>>>WarriorNewSDKUtil UnitySendMessage........... " + e.getMessage());
        }
    }

    /**
     * Only the values of productIdObj are used as product ids and its keys are ignored, so
     * {"a":"id1","b":"id2"} requests id1 and id2. The currency of the first returned product is
     * cached for purchase; if its one-time offer details are null, the resulting exception is
     * caught and the previous currency stays. The callback receives a map keyed by product id; on
     * failure or a null list it is not called, and only a log line is written.
     */
    public static void pullProductInfoList(JSONObject productIdObj, LeyoPullProductInfoCallback callback) {
        List<String> productIdList = new ArrayList<>();
        if (productIdObj != null) {
            Iterator<String> iterator = productIdObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString turns non-string values into text, so a numeric id is requested as its
                // decimal form.
                productIdList.add(productIdObj.optString(key));
            }
        }
        Log.i(TAG, "------->>>>>>>>pullProduct........... " + productIdList);
        WarriorPay.getInstance().pullProductInfoList(productIdList, new WarriorPayGetProductListCallback() {
            @Override
            public void onSuccess(List<ProductDetails> productList) {
                Log.i(TAG, "------->>>>>>>>pullProduct onSuccess........... " + productList);
                if (productList != null) {
                    try {
                        if (productList.size() > 0)
                            m_currency_code = productList.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Map<String, ProductDetails> map = new HashMap<>();
                    // Products are keyed by id in a HashMap, so the order of the request is not
                    // kept and a repeated id keeps the last detail.
                    for (ProductDetails detail : productList) {
                        map.put(detail.getProductId(), detail);
                    }

                    callback.onPullProductInfoResult(map);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                Log.e(TAG, "------->>>>>>>>pullProduct onFailed........... " + errorMsg);
            }
        });
    }

    /**
     * Replies through the callback with a JSON string whose WarriorNoticeData key holds the
     * server's notice array when it is non-empty, and an empty array when the list is empty or the
     * request fails, so this payload does not distinguish those two cases. The second callback
     * argument is empty in every branch. An exception while building the reply is swallowed and
     * the callback is not called.
     */
    public static void WarriorRequestNotice(String language, String gameVersion, LeyoGetNoticeCallback leyoGetNoticeCallback) {

        Log.d(TAG, "start request notice, version: " + gameVersion);
        WarriorGameNotice.getInstance().requestNoticeDataNew(language, gameVersion, new WarriorGameNewNoticeCallback() {
          String message =    "{WarriorNoticeData:" +
                    "{instanceID='', title='', content=''}" +
                    "";

          @Override
            public void onSuccess(JSONArray data) {
                if (!data.isEmpty()) {
                    Log.d(TAG, "WarriorRequestNotice success, data.size: " + data.size());
                    try {
                        // The SDK delivers a fastjson JSONArray, so it is nested in a fastjson
                        // object to serialize the notices as they arrived.
                        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                        jsonObject.put("WarriorNoticeData", data);
                        leyoGetNoticeCallback.onGetNoticeResult(jsonObject.toJSONString(), "");


                    } catch (Exception e) {

                    }
                } else {
                    Log.d(TAG, "WarriorRequestNotice success, data list is empty");
                    try {
                        // An empty org.json array serializes to [], giving the game the same shape
                        // as a reply with notices.
                        JSONObject finalJsonData = new JSONObject();
                        finalJsonData.put("WarriorNoticeData", new org.json.JSONArray());
                        leyoGetNoticeCallback.onGetNoticeResult(finalJsonData.toString(), "");

                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailed(String errorCode) {
                Log.d(TAG, "WarriorRequestNotice failed, errorCode: " + errorCode);
                try {

                    JSONObject finalJsonData = new JSONObject();
                    finalJsonData.put("WarriorNoticeData", new org.json.JSONArray());
                    leyoGetNoticeCallback.onGetNoticeResult(finalJsonData.toString(), "");
                } catch (Exception e) {


                }
            }
        });
    }

    /**
     * Claims the notice reward and answers through the callback with
     * {"WarriorCostNoticeReward":{...}}: isSuccess, userId, and the activityCode argument under
     * the key noticeCode, plus errorMsg on failure. The second callback argument is empty either
     * way, and an exception while building the JSON means no callback.
     */
    public static void WarriorCostNoticeReward(String userId, String activityCode, LeyoGetNoticeCallback leyoGetNoticeCallback) {

        Log.d(TAG, "start cost notice reward, " + "userId:" + userId + ", noticeCode:" + activityCode);

        WarriorGameNotice.getInstance().costReward(userId, activityCode, new WarriorGameNoticeRewardCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "WarriorCostNoticeReward success");

                try {

                    JSONObject warriorCostNoticeReward = new JSONObject();
                    warriorCostNoticeReward.put("isSuccess", true);
                    warriorCostNoticeReward.put("userId", userId);
                    warriorCostNoticeReward.put("noticeCode", activityCode);
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("WarriorCostNoticeReward", warriorCostNoticeReward);

                    leyoGetNoticeCallback.onGetNoticeResult(jsonData.toString(), "");
                } catch (Exception e) {

                }

            }

            @Override
            public void onFailed(String errorCode) {
                Log.d(TAG, "WarriorCostNoticeReward failed, errorCode:" + errorCode);
                try {
                    JSONObject jsonFailed = new JSONObject();
                    jsonFailed.put("isSuccess", false);
                    jsonFailed.put("userId", userId);
                    jsonFailed.put("noticeCode", activityCode);
                    jsonFailed.put("errorMsg", errorCode);

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("WarriorCostNoticeReward", jsonFailed);

                    leyoGetNoticeCallback.onGetNoticeResult(jsonData.toString(), "");
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Sends each gift pack as its own Unity message, {"WarriorGiftPackData":{...}} serialized by
     * Gson from the data object, so three packs produce three messages. An empty list or a failed
     * request sends nothing, and an exception during one message stops the loop, so later packs
     * are not sent. The SDK call takes language before gameVersion, the reverse of this method's
     * parameters.
     */
    public static void WarriorRequestGiftPackList(String userId, String gameVersion, String language) {

        Log.d(TAG, "start request gift pack list, userId = " + userId + ", appVersion = " + gameVersion + ", language = " + language);

        WarriorOperationGiftPack.getInstance().getGiftPackDataList(userId, language, gameVersion, new WarriorCampaignGiftPackCallback() {
            @Override
            public void onSuccess(List<WarriorCampaignGiftPackData> result) {
                if (result.size() > 0) {
                    Log.d(TAG, "WarriorRequestGiftPackList success, list.size() = " + result.size());

                    try {
                        for (WarriorCampaignGiftPackData data : result) {

                            String obj = "UGlobalGameObject";
                            String func = "OnAndroidMessage";

                            Map<String, Object> sendData = new HashMap<>();//设置给U3D
                            sendData.put("WarriorGiftPackData", data);
                            Gson gson = new Gson();
                            String message = gson.toJson(sendData);
                            Log.d(TAG, "WarriorRequestGiftPackList json message: " + message);


                            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
                            method.invoke(c, obj, func, message);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "WarriorRequestGiftPackList failed, result list is empty");

                }
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.d(TAG, "WarriorRequestGiftPackList failed, errCode: " + code + ", errMsg: " + msg);

            }
        });
    }

    /**
     * Returns the country code from WarriorUtil, or "US" when it is null or empty;
     * getCountryCodeAnalysis reads the same source but returns an empty string in that case.
     */
    public static String getCountryCode() {
        Log.d(TAG, "start get country code");

        String countryCode = WarriorUtil.GetCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "US";
        }
        return countryCode;
    }

    /**
     * The user id sent with the request is the Android ID from WarriorUtil, not a login id. Each
     * campaign is serialized separately by Gson under WarriorActivityData and passed to the
     * callback one at a time, with an empty error string. An empty list or a failed request
     * produces no callback.
     */
    public static void WarriorApiRequestActivityData(String language, String gameVersion, LeyoRequestActivityDataCallback requestActivityDataCallback) {

        Log.d(TAG, "start request warrior activity data, language: " + language + ", appVersion: " + gameVersion);

        String userId = WarriorUtil.GetAndroidID(mActivity);
        WarriorGameActivity.getInstance().requestActivityDataList(language, gameVersion, userId, new WarriorGameCampaignCallback() {
            @Override
            public void onSuccess(List<WarriorCampaignData> result) {
                if (result.size() > 0) {
                    Log.d(TAG, "WarriorApiRequestActivityData success, list.size() = " + result.size());

                    try {


                        for (WarriorCampaignData data : result) {
                            Map<String, Object> sendData = new HashMap<>();//设置给U3D
                            sendData.put("WarriorActivityData", data);
                            Gson gson = new Gson();
                            String message = gson.toJson(sendData);

                            Log.d(TAG, "WarriorApiRequestActivityData callback json data: " + message);

                            requestActivityDataCallback.onRequestActivityDataCallback(message, "");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "WarriorApiRequestActivityData failed, result list is empty");

                }
            }

            @Override
            public void onFailed(String code) {
                Log.d(TAG, "WarriorApiRequestActivityData failed, errCode: " + code);

            }
        });


    }

    /**
     * Builds a purchase record from the product, price and order id cached by the latest purchase
     * call and the persisted role creation time, and writes it to the log. The currency is set to
     * USD here, independent of m_currency_code.
     */
    public static void purchaseEvent() {
        Map<String, Object> purchaseData = new HashMap<>();
        purchaseData.put("currency", "USD");
        purchaseData.put("revenue", mProductPrice);
        purchaseData.put("createRoleTime", Long.toString(SPUtil.getLongSP(mActivity, "createRoleTime")));
        purchaseData.put("productId", mProductId);
        purchaseData.put("imei", mOrderId);
        Log.i(TAG, "------->>>>>>>>purchaseEvent..........._purchaseData: " + purchaseData);

    }

    /**
     * Stores product id, price and order id in the static fields first, then starts billing with
     * the currency cached by the last pullProductInfoList, which is empty if products were never
     * pulled. Every callback branch checks for a null callback. Success passes the original
     * purchase data and the signature, with two empty strings between them. onFailed reports
     * mProductId, which holds the id from the latest purchase call, while onCancel reports this
     * call's productId.
     */
    public static void purchase(String productId, Double productPrice, String orderId, String pos, String tag, LeyoPayCallback callback) {
        mProductId = productId;
        mProductPrice = productPrice;
        mOrderId = orderId;
        Log.d(TAG, "warrior sdk start purchase, productId=" + productId + ", productPrice=" + productPrice + ", currencyCode=" + m_currency_code + ", position=" + pos);
        WarriorPay.getInstance().pay(productId, productPrice, m_currency_code, pos, tag, new WarriorPayCallback() {
            @Override
            public void onSuccess(String originData, String signature) {
                Log.i(TAG, "------->>>>>>>>purchase onSuccess........... " + originData + ", payTotal: " + signature);

                if (callback != null) {
                    callback.onSuccess(originData, "",  "", signature);
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>purchase onFailed........... " + errorMessage);
                if (callback != null) {
                    callback.onFailed(mProductId, errorMessage);
                }
            }

            // 取消支付
            @Override
            public void onCancel() {
                Log.e(TAG, "------->>>>>>>>purchase cancel........... ");
                if (callback != null) {
                    callback.onCancel(productId);
                }

            }

            // 需要去查单
            @Override
            public void onQueryOrder() {
                Log.e(TAG, "------->>>>>>>>purchase onQueryOrder, show alert dialog........... ");
                if (callback != null) {
                    // Forwarded without any order details; the callback itself carries no product
                    // or order id.
                    callback.onQueryOrder();
                }
            }
        });
    }

    /**
     * from_type is echoed as type in every reply so the game can pair it with the request. A
     * non-empty list is sent as
     * {"queryOrderInfo":{"query_order_successful":true,"type","data":[{"serialId","productId","orderId"}]}}.
     * An empty list, a JSON error or an SDK failure sends query_order_successful false with
     * failMsg. Only those three keys are copied from each order map, and a missing one is left out
     * because put ignores null.
     */
    public static void checkUnconsumeOrderList(final int from_type) {
        WarriorPayment.getInstance().getUnconsumeOrderList(new WarriorReplenishOrderCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> productList) {
                Log.i(TAG, "------->>>>>>>>getUnconsumeOrderList onSuccess........... " + productList);
                try {
                    if (productList.size() > 0) {
                        org.json.JSONArray dataJsonArray = new org.json.JSONArray();
                        // Each entry copies only serialId, productId and orderId, the same three
                        // values replenishOrder takes.
                        for (int i = 0; i < productList.size(); i++) {
                            JSONObject object = new JSONObject();
                            Map<String, String> data = productList.get(i);
                            String serialId = data.get("serialId");
                            String productId = data.get("productId");
                            String orderId = data.get("orderId");
                            object.put("serialId", serialId);
                            object.put("productId", productId);
                            object.put("orderId", orderId);
                            dataJsonArray.put(object);
                        }
                        JSONObject resultData = new JSONObject();
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("query_order_successful", true);
                        jsonData.put("type", from_type);
                        jsonData.put("data", dataJsonArray);
                        resultData.put("queryOrderInfo", jsonData);
                        iapUnitySendMessage(resultData.toString());
                    } else {
                        JSONObject resultData = new JSONObject();
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("query_order_successful", false);
                        jsonData.put("type", from_type);
                        jsonData.put("failMsg", "there is no unConfirm order");
                        resultData.put("queryOrderInfo", jsonData);
                        iapUnitySendMessage(resultData.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        JSONObject resultData = new JSONObject();
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("query_order_successful", false);
                        jsonData.put("type", from_type);
                        jsonData.put("failMsg", e.getMessage());
                        resultData.put("queryOrderInfo", jsonData);
                        iapUnitySendMessage(resultData.toString());
                    } catch (JSONException jsonException) {
                        // If even the failure reply cannot be built, the exception is rethrown
                        // unchecked and leaves this callback.
                        throw new RuntimeException(jsonException);
                    }
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>getUnconsumeOrderList onFailed........... " + errorMessage);
                try {
                    JSONObject resultData = new JSONObject();
                    JSONObject replenishOrderInfo = new JSONObject();
                    replenishOrderInfo.put("query_order_successful", false);
                    replenishOrderInfo.put("failMsg", errorMessage);
                    replenishOrderInfo.put("type", from_type);
                    resultData.put("queryOrderInfo", replenishOrderInfo);
                    iapUnitySendMessage(resultData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Settles one pending order given the serialId, productId and orderId that
     * checkUnconsumeOrderList reports. Success sends
     * {"replenishOrderInfo":{"fs_iap_buy_product_successful":true,"productId","serialId","type","extra"}},
     * with extra holding the SDK's data string. Failures set the flag to false, include failMsg
     * and omit serialId. from_type is echoed as type in every reply.
     */
    public static void replenishOrder(String serialId, String productId, String orderId, final int from_type) {
        WarriorPayment.getInstance().replenishOrder(serialId, productId, orderId, new WarriorCostOrderCallback() {
            @Override
            public void onSuccess(String data) {
                Log.i(TAG, "------->>>>>>>>replanishOrder onSuccess........... ");
                try {
                    JSONObject resultData = new JSONObject();
                    JSONObject replenishOrderInfo = new JSONObject();
                    replenishOrderInfo.put("fs_iap_buy_product_successful", true);
                    replenishOrderInfo.put("productId", productId);
                    replenishOrderInfo.put("serialId", serialId);
                    replenishOrderInfo.put("type", from_type);
                    replenishOrderInfo.put("extra", data);
                    resultData.put("replenishOrderInfo", replenishOrderInfo);
                    iapUnitySendMessage(resultData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        JSONObject resultData = new JSONObject();
                        JSONObject replenishOrderInfo = new JSONObject();
                        replenishOrderInfo.put("fs_iap_buy_product_successful", false);
                        replenishOrderInfo.put("productId", productId);
                        replenishOrderInfo.put("type", from_type);
                        replenishOrderInfo.put("failMsg", e.getMessage());
                        resultData.put("replenishOrderInfo", replenishOrderInfo);
                        iapUnitySendMessage(resultData.toString());
                    } catch (JSONException jsonException) {

                        throw new RuntimeException(jsonException);
                    }
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                Log.e(TAG, "------->>>>>>>>replanishOrder onFailed........... " + errorMessage);
                try {
                    JSONObject resultData = new JSONObject();
                    JSONObject replenishOrderInfo = new JSONObject();
                    replenishOrderInfo.put("fs_iap_buy_product_successful", false);
                    replenishOrderInfo.put("productId", productId);
                    replenishOrderInfo.put("type", from_type);
                    replenishOrderInfo.put("failMsg", errorMessage);
                    resultData.put("replenishOrderInfo", replenishOrderInfo);
                    iapUnitySendMessage(resultData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends an already built JSON string unchanged to UGlobalGameObject.OnAndroidMessage. Only the
     * four reflection exceptions listed are caught and logged; any other exception from the lookup
     * or invoke reaches the caller.
     */
    public static void iapUnitySendMessage(String json) {
        String objName = "UGlobalGameObject";
        String source = "OnAndroidMessage";
        try {
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, objName, source, json);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            e.printStackTrace();
            Log.e(TAG, "------->>>>>>>>WarriorNewSDKUtil iapUnitySendMessage........... " + e.getMessage());
        }
    }

    /**
     * Shows the rating prompt on the UI thread of the given activity, not mActivity. The second
     * argument to show is always true.
     */
    public static void storeReview(final Activity _activity) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "------->>>>>>>>storeReview........... ");
                WarriorStarEvaluation.getInstance().show(_activity, true);
            }
        });
    }

    /**
     * Copies the fastjson reply into org.json and renames two fields in each conditionList entry.
     * For example, {"conditionType":1,"conditionValue":5} becomes {"compareType":1,"value":5}.
     * isSuccess 1 is then added and the object is sent under AghanimPayConditions. A missing
     * conditionList throws, and the catch sends nothing; an SDK failure sends isSuccess 0 with the
     * error code.
     */
    public static void getDynamicParam() {
        WarriorAghanimPayBridge.getInstance().getDynamicParameter(new AghanimDynamicParamCallback() {
            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject jsonObject) {
                try {
                    // fastjson's JSONObject is a Map, and this constructor wraps nested maps and
                    // lists into org.json objects and arrays, which is why the cast on each array
                    // element below holds.
                    JSONObject jsonData = new JSONObject(jsonObject);
                    org.json.JSONArray jsonArray = jsonData.getJSONArray("conditionList");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = (JSONObject) jsonArray.get(i);
                        // remove returns the old value, so each field is moved in one step; if the
                        // old key is absent, put receives null and the new key is left out.
                        object.put("compareType", object.remove("conditionType"));
                        object.put("value", object.remove("conditionValue"));
                    }

                    jsonData.put("isSuccess", 1);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimPayConditions", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "获取阿哈利姆三方支付条件信息成功: " + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String code) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 0);
                    jsonData.put("errorCode", code);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimPayConditions", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "获取阿哈利姆三方支付条件信息失败:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the web store for userId. When the callback reports that the store has closed, pending
     * rewards are pulled so that purchases made there reach the game; a callback with isClosed
     * false does nothing.
     */
    public static void openAghanimStore(String userId) {
        WarriorAghanimPayBridge.getInstance().openStore(userId, new AghanimStoreCallbcak() {
            @Override
            public void onSuccess(boolean isClosed) {
                if (isClosed) {
                    pullAghanimRewards();
                }
            }
        });
    }

    /**
     * Fetches paid and free web-store items and sends
     * {"AghanimRewards":{"isSuccess":1,"history_purchase","list","freeList"}}, with each item
     * mapped by getStringObjectMap. It runs after the store closes and after a successful direct
     * purchase, and the game can also call it. A failure sends isSuccess 0 with the integer code;
     * the message text is not forwarded.
     */
    public static void pullAghanimRewards() {
        Log.d(TAG, "开始拉取Aghanim网页奖励列表");
        WarriorAghanimPayBridge.getInstance().getItemList(new AghanimItemListCallback() {
            @Override
            public void onSuccess(String placement, List<AghanimItemData> items, List<AghanimItemData> freeItems) {
                try {
                    org.json.JSONArray itemArray = new org.json.JSONArray();
                    // Both lists are iterated directly, so the SDK must supply non-null lists;
                    // otherwise the exception is caught and nothing is sent.
                    for (AghanimItemData data : items) {
                        itemArray.put(getStringObjectMap(data));
                    }

                    org.json.JSONArray freeItemArray = new org.json.JSONArray();
                    for (AghanimItemData data : freeItems) {
                        freeItemArray.put(getStringObjectMap(data));
                    }

                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 1);
                    // A null placement becomes "0", so history_purchase is present in every
                    // successful reply.
                    jsonData.put("history_purchase", placement == null ? "0" : placement);
                    jsonData.put("list", itemArray);
                    jsonData.put("freeList", freeItemArray);

                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimRewards", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "拉取Aghanim奖励列表成功:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 0);
                    jsonData.put("errorCode", code);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimRewards", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "拉取Aghanim奖励列表失败:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps an item to the game's key names: code becomes orderId, orderId becomes eventOrderId,
     * sku becomes productId and usdPrice becomes price, while type, quantity, currency, source and
     * extra keep their names. nestedItems goes into an org.json array under rewards. A null string
     * field drops its key. The orderId and eventOrderId keys match the parameter names of
     * replenishAghanimItem.
     */
    private static JSONObject getStringObjectMap(AghanimItemData data) throws JSONException {
        JSONObject dataObj = new JSONObject();
        dataObj.put("orderId", data.code);
        dataObj.put("eventOrderId", data.orderId);
        dataObj.put("type", data.type);
        dataObj.put("productId", data.sku);
        dataObj.put("quantity", data.quantity);
        dataObj.put("currency", data.currency);
        dataObj.put("price", data.usdPrice);
        dataObj.put("source", data.source);
        dataObj.put("extra", data.extra);
        dataObj.put("rewards", new org.json.JSONArray(data.nestedItems));
        return dataObj;
    }

    /**
     * Consumes one free web-store item. Success sends AghanimReplenishFreeOrder with orderId,
     * source (the placement argument), productId and the points balance returned by the SDK.
     * Failure sends isSuccess 0 with orderId and the integer code only, without the message text.
     */
    public static void replenishAghanimFreeItem(String orderId, String productId, String placement, int quantity) {
        Log.d(TAG, "开始消耗Aghanim网站免费订单,"
                + "instanceId:" + orderId + ", productId:" + productId + ", source:" + placement + ", quantity:" + quantity);
        WarriorAghanimPayBridge.getInstance().costFreeItem(orderId, productId, placement, quantity, new AghanimCostItemCallback() {
            @Override
            public void onSuccess(long availablePoints) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 1);
                    jsonData.put("orderId", orderId);
                    jsonData.put("source", placement);
                    jsonData.put("productId", productId);
                    jsonData.put("points", availablePoints);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimReplenishFreeOrder", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "消耗Aghanim网站免费订单成功:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 0);
                    jsonData.put("orderId", orderId);
                    jsonData.put("errorCode", code);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimReplenishFreeOrder", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "消耗Aghanim网站免费订单失败:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Consumes one paid web-store item. orderTag is not passed to the SDK; it is only echoed back
     * as tag in the success reply, along with price, productId, eventOrderId and the points
     * balance returned by the SDK. Failure sends isSuccess 0 with orderId and the integer code,
     * under AghanimReplenishOrder.
     */
    public static void replenishAghanimItem(String orderId, String productId, String price, String eventOrderId, String pos, String orderTag) {
        Log.d(TAG, "开始消耗Aghanim网页付费订单,"
                + "instanceId:" + orderId + ", productId:" + productId + ", price:" + price + ", orderId:" + eventOrderId + ", pos:" + pos + ", tag:" + orderTag);
        WarriorAghanimPayBridge.getInstance().costItem(orderId, productId, price, eventOrderId, pos, new AghanimCostItemCallback() {
            @Override
            public void onSuccess(long availablePoints) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 1);
                    jsonData.put("orderId", orderId);
                    jsonData.put("price", price);
                    jsonData.put("productId", productId);
                    jsonData.put("eventOrderId", eventOrderId);
                    jsonData.put("points", availablePoints);
                    jsonData.put("tag", orderTag);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimReplenishOrder", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "消耗Aghanim网站付费订单成功:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 0);
                    jsonData.put("orderId", orderId);
                    jsonData.put("errorCode", code);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimReplenishOrder", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "消耗Aghanim网站付费订单失败:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Spends points on productId. Success sends AghanimDeductPoints with productId and the
     * remaining balance returned by the SDK as points. On failure the code arrives as a String,
     * unlike the integer codes of the other web-store calls, so errorCode is a string in this
     * reply.
     */
    public static void deductAghanimPoints(String productId, int points) {
        Log.d(TAG, "开始消耗Aghanim代金券, productId:" + productId + ", count:" + points);
        WarriorAghanimPayBridge.getInstance().deductPoints(productId, points, new AghanimDeductPointsCallback() {
            @Override
            public void onSuccess(long availablePoints) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 1);
                    jsonData.put("productId", productId);
                    jsonData.put("points", availablePoints);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimDeductPoints", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "消耗Aghanim代金券成功,剩余代金券:" + availablePoints);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String code) {
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 0);
                    jsonData.put("errorCode", code);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimDeductPoints", jsonData);
                    String resultDataStr = resultData.toString();
                    Log.d(TAG, "消耗Aghanim代金券失败:" + resultDataStr);
                    aghanimSendMessage(resultDataStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts a direct web-store purchase. Success sends no message of its own; it calls
     * pullAghanimRewards, so the game learns of the purchase through an AghanimRewards message.
     * Failure sends AghanimDirectPay with isSuccess 0 and the error text as errorCode.
     */
    public static void aghanimPayDirectly(String userId, String productId, String price, String pos, String extraParam) {
        Log.d(TAG, "开始调用Aghanim直购接口, "
                + "userId:" + userId + ", productId:" + productId + ", price:" + price + ", pos:" + pos + ", extraInfo:" + extraParam);
        WarriorAghanimPayBridge.getInstance().pay(userId, productId, price, pos, extraParam, new AghanimPayCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Aghanim直购接口成功，开始拉取奖励列表...");
                pullAghanimRewards();
            }

            @Override
            public void onFailed(String errMsg) {
                Log.d(TAG, "Aghanim直购接口失败, errMsg:" + errMsg);
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", 0);
                    jsonData.put("errorCode", errMsg);
                    JSONObject resultData = new JSONObject();
                    resultData.put("AghanimDirectPay", jsonData);
                    aghanimSendMessage(resultData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only onSuccess is implemented, so m_ip_country_code changes only when a code arrives and
     * otherwise keeps its previous value.
     */
    private static void getCountryCodeViaIp() {
        WarriorCountryCode.getInstance().getCountryCode(new WarriorCountryCodeCallback() {
            @Override
            public void onSuccess(String code) {
                Log.d(TAG, "通过接口请求的国家码为：" + code);
                m_ip_country_code = code;
            }
        });
    }

    /**
     * Returns the cached value without waiting, so it is empty if the lookup started in initSDK
     * has not answered yet.
     */
    public static String getIPCountryCode() {
        Log.d(TAG, "玩家IP对应的国家码为：" + m_ip_country_code);
        return m_ip_country_code;
    }

    /**
     * Uses the same reflective delivery as the other senders; every exception is swallowed after
     * printing a stack trace, so the web-store callbacks finish normally even when the Unity class
     * is missing.
     */
    private static void aghanimSendMessage(String data) {
        String obj = "UGlobalGameObject";
        String func = "OnAndroidMessage";
        try {
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, obj, func, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendFeedbackMail(String language, Activity activity) {
        Log.v(TAG, "------->>>>>>>>sendFeedbackMail........... " + language);
        // Uses the activity argument, not mActivity.
        WarriorFeedbackTools.getInstance().sendFeedbackMail(language, activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be forwarded from the host Activity. WarriorGame receives the result first, for its
        // own flows such as login.
        WarriorGame.getInstance().onActivityResult(requestCode, resultCode, data);
        // The Facebook share dialog answers here too.
        if (callbackManager != null) {
            // The null check covers results that arrive before initSDK has created the manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onResume() {
        WarriorGame.getInstance().onResume();
        // Only onResume also notifies the web-store bridge; pause and destroy go to WarriorGame
        // alone.
        WarriorAghanimPayBridge.getInstance().onResume();
    }

    public static void onPause() {
        WarriorGame.getInstance().onPause();
    }

    public static void onDestroy() {
        WarriorGame.getInstance().onDestroy();
    }


    /**
     * Stores the callback first, so the ad listener reports this ad's result to it, and any
     * earlier ad still open now reports to it too. If ads are not initialized or showAd returns
     * false, videoError("e") is sent right away. When showAd returns true, the result arrives
     * later through the listener.
     */
    public static void PlayRewardAd(String placement, RewardVideoCallback callback) {

        mRewardVideoCallback = callback;

        if (mLeyoApplovinMaxRewardAds == null) {
            callback.videoError("e");
            return;
        }
        if (mLeyoApplovinMaxRewardAds.showAd(placement, "1")) {
            return;
        }
        mRewardVideoCallback.videoError("e");
    }

    /**
     * Parses the JSON and sets is_test_user to 1 in debug builds and 0 otherwise, replacing any
     * value the caller gave for that key. The result is forwarded with type, unchanged, to the
     * analytics SDK. Invalid JSON prints a stack trace and sends nothing.
     */
    public static void setUserProperties(String jsonProperties, String type) {
        Log.d(TAG, "start set user properties, jsonProperties = " + jsonProperties + ", type = " + type);

        try {
            JSONObject properties = new JSONObject(jsonProperties);
            properties.put("is_test_user", Contants.isDebug ? 1 : 0);

            WarriorThinkingAnalytics.getInstance().setUserProperties(type, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks whether notifications are enabled for the app and sends
     * {"notificationState":{"is_open":true|false}} through iapUnitySendMessage. On API 26 and
     * above the framework NotificationManager answers; below that, NotificationManagerCompat does.
     * Any exception, including a null mActivity before initSDK, is caught and nothing is sent.
     */
    public static void getNotificationState() {
        try {

            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            boolean isPushOpen;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isPushOpen = notificationManager.areNotificationsEnabled();
            } else {
                NotificationManagerCompat manager = NotificationManagerCompat.from(mActivity);
                isPushOpen = manager.areNotificationsEnabled();
            }
            Log.d(TAG, "getNotificationState finished, is_open = " + isPushOpen);

            JSONObject jsonData = new JSONObject();
            jsonData.put("is_open", isPushOpen);
            JSONObject resultData = new JSONObject();
            resultData.put("notificationState", jsonData);
            iapUnitySendMessage(resultData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isBindGoogle() {
        // Reads the bind state held by WarriorLogin and logs it before returning; isBindFacebook
        // below works the same way.
        boolean googleBindState = WarriorLogin.getInstance().getGoogleBindState();
        Log.d(TAG, "google bind state is " + googleBindState);
        return googleBindState;
    }

    public static boolean isBindFacebook() {
        boolean facebookBindState = WarriorLogin.getInstance().getFacebookBindState();
        Log.d(TAG, "facebook bind state is " + facebookBindState);
        return facebookBindState;
    }

    public static void vibrate() {
        // Relies on mActivity, so initSDK must have run first.
        MyVibrator.getInstance(mActivity).vibrate();
    }


    /**
     * Same source as getCountryCode, but an unknown country yields an empty string instead of
     * "US".
     */
    public static String getCountryCodeAnalysis() {
        Log.d(TAG, "start getCountryCodeAnalysis");

        String countryCode = WarriorUtil.GetCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "";
        }
        return countryCode;
    }


    public static void getRemoteConfig() {
        // Passes mActivity, so it needs initSDK to have run.
        LeyoRemoteConfig.getInstance().getRemoteConfigs(mActivity);
    }

    // type = 2, shareFacebook image from base64
    public static void shareToFacebook(int type, String shareJson) {
        // Only type 2 acts; other types parse the JSON and return without sending a reply. On API
        // 26 and above java.util.Base64 decodes the ImageSourceBase64 text, and on older devices
        // android.util.Base64 does. Any exception, including invalid JSON or base64, is swallowed,
        // and no shareInfo reply is sent.
        try {
            JSONObject shareData = new JSONObject(shareJson);
            // 2 图片
            if (type == 2) {
                String base64Image = shareData.optString("ImageSourceBase64");
                byte[] decodedBytes;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decodedBytes = Base64.getDecoder().decode(base64Image);
                } else {
                    decodedBytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT);
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                shareToFacebookWithImage(bitmap);
            }

        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Needs shareDialog and callbackManager from initSDK. It registers the result callback, then
     * shows the dialog only if ShareDialog.canShow accepts photo content; otherwise nothing is
     * shown and no reply is sent. Results come back through onActivityResult and go to Unity under
     * shareInfo, with isSuccess plus errorMsg for a cancel or an error.
     */
    private static void shareToFacebookWithImage(Bitmap bitmap) {
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // Registration happens on every share, so the callback in place when the dialog returns is
        // the one from the latest call.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "shareToFacebookWithImage onSuccess");
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", true);

                    JSONObject resultData = new JSONObject();
                    resultData.put("shareInfo", jsonData);
                    shareCallback(resultData.toString());
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "shareToFacebookWithImage onCancel");
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", false);
                    jsonData.put("errorMsg", "cancel");
                    JSONObject resultData = new JSONObject();
                    resultData.put("shareInfo", jsonData);
                    shareCallback(resultData.toString());
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onError(FacebookException e) {
                Log.d(TAG, "shareToFacebookWithImage onError, e:" + e.getMessage());
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("isSuccess", false);
                    jsonData.put("errorMsg", e.getMessage());
                    JSONObject resultData = new JSONObject();
                    resultData.put("shareInfo", jsonData);
                    shareCallback(resultData.toString());
                } catch (Exception e1) {
                    // ignore
                }
            }
        });
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(content);
        }


    }

    /**
     * Same reflective delivery as the other senders, but failures are dropped without even a log
     * line.
     */
    private static void shareCallback(String message) {
        try {
            String obj = "UGlobalGameObject";
            String func = "OnAndroidMessage";
            Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, obj, func, message);
        } catch (Exception e) {
            // ignore
        }
    }

    // save gallery
    public static void saveToGallery(byte[] imageData, String albumName, String imageName) {
        // Needs mActivity from initSDK; storing the bytes is left to GalleryManager.
        GalleryManager.saveImage(mActivity, imageData, albumName, imageName);
    }


    /**
     * Picks the target by whether the Facebook app package is installed: getPackageInfo throws
     * when it is not, and the catch builds a web URL instead. groupId is appended to both URIs
     * without encoding. startActivity is outside the try, so if no app handles the chosen URI, the
     * exception reaches the caller.
     */
    public static void openFacebookGroup(String groupId) {
        Intent intent;
        try {
            // Check if the Facebook app is installed
            mActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            // If installed, open in the Facebook app
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/" + groupId));
        } catch (Exception e) {
            // If not installed, open in a web browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/" + groupId));
        }
        mActivity.startActivity(intent);
    }

    /**
     * 计时埋点接口
     */
    public static void timeEvent(String eventName) {
        WarriorThinkingAnalytics.getInstance().timeEvent(eventName);
    }

    public static String getDeviceId() {
        // Returns the same Android ID value that login writes to the log.
        return WarriorTouristLogin.getInstance().getAndroidId(mActivity);
    }


    /**
     * Sends the fastjson reply to Unity as is, with no wrapping key, unlike most messages here. A
     * failed request is only logged, and an exception during delivery is swallowed.
     */
    public static void getFeatureInfo() {
        WarriorFeatureControl.getInstance().GetFeatureInfo(new WarriorFeatureInfoCallback() {
            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject data) {
                try {
                    Log.d(TAG, "getFeatureInfo onSuccess, data:" + data.toString());

                    String obj = "UGlobalGameObject";
                    String func = "OnAndroidMessage";
                    Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                    Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
                    method.invoke(c, obj, func, data.toString());

                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void onFailed(String errMsg) {
                Log.e(TAG, "getFeatureInfo onFailed, errorCode:" + errMsg);
            }
        });

    }

    /**
     * Parses jsonString with fastjson into a request. A null, empty or unparsable string falls
     * back to a default request with empty strings, experimentStatus -1 and firstVersion "1.0.0".
     * The result is sent as {"warriorAbTest":data}. Only onSuccess is implemented, so nothing is
     * sent when the request does not succeed.
     */
    public static void getWarriorABTest(String jsonString) {

        WarriorABTestBridgeRequestInfo request = null;
        if (jsonString != null && !jsonString.isEmpty()) {
            try {

                request = JSON.parseObject(jsonString, WarriorABTestBridgeRequestInfo.class);

            } catch (Exception e) {

                Log.e(TAG, "JSON parse error: " + e.getMessage());
            }
        }
        // Also covers a parse that returns null without throwing, so getInfo always receives a
        // request object.
        if (request == null) {
            request = new WarriorABTestBridgeRequestInfo();
            request.variantLabel = "";
            request.experimentKey = "";
            request.experimentStatus = -1;
            request.experimentType = "";
            request.firstVersion = "1.0.0";
        }
        WarriorABTestBridge.getInstance().getInfo(request, new WarriorAbTestBridgeCallback() {
            @Override
            public void onSuccess(com.alibaba.fastjson.JSONObject data) {
                try {
                    String obj = "UGlobalGameObject";
                    String func = "OnAndroidMessage";
                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                    result.put("warriorAbTest", data);
                    Log.d(TAG, "getWarriorABTest onSuccess, data:" + result.toString());
                    Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
                    Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
                    method.invoke(c, obj, func, result.toString());

                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

}
