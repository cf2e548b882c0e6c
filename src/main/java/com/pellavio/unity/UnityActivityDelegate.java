/*
 * Serves as the static bridge that Unity code calls into. Most public methods pass their arguments
 * straight to SDKUtil, DeviceInfo or WXEntry, while a few do Android work here: opening settings
 * screens, checking notification permission, launching a deep link and showing an exit dialog. The
 * constructor must run first, because it stores UnityPlayer.currentActivity in a static field that
 * the WXEntry setup and every activity-based method read, and those methods are not usable before
 * it is set. Results reach Unity as return values, or through UnitySendMessage for JumpQQGroup's
 * failure case. Track is the one routing point: it splits an event name on commas to pick an
 * analytics helper.
 */
package com.pellavio.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;
import com.pellavio.wechat.WXEntry;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityActivityDelegate {
    private static UnityPlayer m_unityPlayer;
    /**
     * Static, so it is shared by every instance, and each new UnityActivityDelegate overwrites it
     * with whatever activity is current at that moment.
     */
    private static Activity m_unityActivity;

    /**
     * Public and writable from any class; getDeeplinkData turns a null here into an empty string.
     */
    public static String m_deeplink_data = "";

    /**
     * The order matters: the activity must be stored before InitWechat, because InitWechat hands
     * m_unityActivity to WXEntry.Init, and a null there would reach WXEntry.
     */
    public UnityActivityDelegate() {
        m_unityActivity = UnityPlayer.currentActivity;

        InitWechat();
        init();
    }

    void init() {
        DeviceInfo.init();
    }

    public static void setUnityPlayer(UnityPlayer aUnityPlayer) {
        m_unityPlayer = aUnityPlayer;
    }


    /**
     * Returns true only when the reflective call completes. The four reflection failures give
     * false, but any other runtime exception from the call still propagates to the caller.
     */
    public static boolean UnitySendMessage(String gameObject, String method, String arg) {
        try {
            // The class is looked up by name at each call, so the lookup happens when the message
            // is sent rather than when this class loads.
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessage = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // UnitySendMessage is invoked as a static method, so the first argument is ignored as
            // a receiver.
            unitySendMessage.invoke(unityPlayerClass, gameObject, method, arg);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    public static String getSysUdid() {
        return DeviceInfo.getSysUdid();
    }

    public static void copyTextToClipboard(String text) {
        DeviceInfo.copyTextToClipboard(text);
    }

    public static String pasteTextFromClipboard() {
        return DeviceInfo.pasteTextFromClipboard();
    }

    public static boolean IsEmulator() {
        // Reads the stored DeviceInfo flag as it currently stands and does no detection of its
        // own.
        return DeviceInfo.m_isEmulator;
    }

    public static int getSoftKeyboardHeight() {
        return DeviceInfo.getSoftKeyboardHeight();
    }

    public static void setCommonProperties(String jsonStr) {
        SDKUtil.setCommonProperties(jsonStr);
    }

    public static void Track(String eventName,String data){
        // The first comma-separated part picks the branch. Every branch except the default one and
        // "ltv" other than "ecpm" reads parts[1], so a name without a comma throws
        // ArrayIndexOutOfBoundsException there. For example, "adjust,level_up" sends "level_up".
        String[] parts = eventName.split(",");

        // String.split drops trailing empty parts, so "reyun," gives a one-element array and the
        // parts[1] read below throws, just as a name with no comma does.
        if(parts[0].equals("reyun")){
            if (parts[1].equals("register")){
                SDKUtil.ReyunTrackingioRegister();

            }else if (parts[1].equals("login")){
                SDKUtil.ReyunTrackingioLogin();
            }else{
                // Any second part other than register or login is tracked by name, and the data
                // argument is ignored on this path.
                SDKUtil.ReyunTracking(parts[1],null);
            }

        }else if (parts[0].equals("adjust")){

            JSONObject jsonObj = new JSONObject();

            try {
                // If data is malformed JSON, the exception is printed and the empty object created
                // above is still sent, so AdjustTrack runs either way.
                if (!TextUtils.isEmpty(data))
                    jsonObj = new JSONObject(data);

            }catch (JSONException e){
                e.printStackTrace();
            }
            SDKUtil.AdjustTrack(parts[1],jsonObj);

        }else if(parts[0].equals("ltv")){
            if (parts[1].equals("ecpm")){
                String lifetime = "";
                String value = "";
                JSONObject jsonObj = new JSONObject();

                try {
                    if (!TextUtils.isEmpty(data))
                        jsonObj = new JSONObject(data);

                    // getString throws when a key is absent, which leaves the empty defaults in
                    // place. For example, data {"lifetime":"7","value":"0.5"} gives
                    // LTVEvent("7","0.5"), while empty data gives LTVEvent("","").
                    lifetime = jsonObj.getString("lifetime");
                    value = jsonObj.getString("value");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                SDKUtil.LTVEvent(lifetime, value);
            }else{
                JSONObject jsonObj = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(data))
                        jsonObj = new JSONObject(data);

                }catch (JSONException e){
                    e.printStackTrace();
                }
                // This passes the whole eventName, prefix included, not parts[1].
                SDKUtil.Track(eventName, jsonObj);
            }
        }else if (parts[0].equals("af")){
            try {
                // Here parts[1] is read inside the try, so a name without a second part is caught
                // and printed instead of reaching the caller.
                SDKUtil.AfLogEvent(parts[1]);
            }catch (Exception e){
                e.printStackTrace();
            }

        }else if (parts[0].equals("wa")){
            JSONObject jsonObj = new JSONObject();
            try {
                if (!TextUtils.isEmpty(data)){
                    jsonObj = new JSONObject(data);
                }
                // Unlike the adjust branch, this call sits inside the try, so malformed data skips
                // WarriorEvent entirely rather than sending an empty object.
                SDKUtil.WarriorEvent(parts[1], jsonObj);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            JSONObject jsonObj = new JSONObject();
            try {
                if (!TextUtils.isEmpty(data))
                    jsonObj = new JSONObject(data);

            }catch (JSONException e){
                e.printStackTrace();
            }
            // The unsplit name is passed on, so "level_up" or "other,x" reaches SDKUtil.Track
            // exactly as given.
            SDKUtil.Track(eventName, jsonObj);
        }
    }

    public static void PlayVideo(String str,String data){

    }

    public static void PlayRewardAd(String placement){

        SDKUtil.PlayRewardAd(placement);

    }

    public static void PlayInterAd(){

        SDKUtil.PlayInterAd();
    }

    public static void PlayBannerAd(){

        SDKUtil.PlayBannerAd();

    }

    public static void VideoLists(){

    }

    public static void add(){

    }

    /**
     * Builds a deep-link URI by appending key to a fixed prefix. If no activity can handle it, the
     * caught exception is turned into a message for Unity instead of a crash.
     */
    public static void JumpQQGroup(String key){

        Intent intent = new Intent();
        // key is concatenated without encoding, so the caller must pass it already in URL-safe
        // form.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D"+key));

        try{
            m_unityActivity.startActivity(intent);

        }catch (Exception e){
            // Any exception lands here, including a null m_unityActivity, so Unity receives this
            // message in that case too.
            UnitySendMessage("UGlobalGameObject","OnAndroidMessage","no_install_qq");
        }
    }

    /**
     * The constructor calls this after storing the activity. Calling it again re-runs WXEntry.Init
     * with whatever activity is stored at that time.
     */
    public static void InitWechat(){
        WXEntry.Init(m_unityActivity);
    }

    public static void WechatLogin(){
        WXEntry.WechatLogin();
    }

    public static void WechatPay(String PrepayId,
                                 String mch_id,
                                 String productInfoString,
                                 String nonceStr,
                                 String timestamp,
                                 String sign){
        WXEntry.WechatPay(PrepayId,mch_id,productInfoString,nonceStr,timestamp,sign);
    }

    public static void WechatShare(String  title,
                                  String desc,
                                  String url,
                                  String imgPath){
        WXEntry.Share(title, desc, url, imgPath);
    }

    public static void AntiAddiction(String token,String properties){
        SDKUtil.AntiAddiction(token, properties);
    }

    public static void userEnterGame(){


    }

    public static boolean WechatExist(){
        return WXEntry.GetWxAPI().isWXAppInstalled();
    }

    public static void FaceBookLogin(){
        WXEntry.FaceBookLogin();
    }

    public static void pullProductInfoList(String payload){
        SDKUtil.pullProductInfoList(payload);
    }

    public static void purchase(String productId, String priceStr, String currency, String pos, String tag){
        try{
            // Double.valueOf parses the price string, so "4.99" becomes 4.99. A malformed or null
            // price is caught and printed, and SDKUtil.purchase is never called.
            SDKUtil.purchase(productId, Double.valueOf(priceStr), currency, pos, tag);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deliveredSuccess(String str){

    }

    public static void queryOrder(String fromType){
        // Integer.parseInt is not caught, so a non-numeric or out-of-range fromType throws back to
        // the caller.
        SDKUtil.queryOrder(Integer.parseInt(fromType));
    }

    public static void replenishOrder(String serialId, String productId, String orderId, String fromType){
        // fromType must parse as an int.
        SDKUtil.replenishOrder(serialId, productId, orderId, Integer.parseInt(fromType));
    }

    public static void SendFeedbackMail(String language){
        SDKUtil.SendFeedbackMail(language);
    }

    public static void WarriorApiLogin(String loginTypeCode){
        SDKUtil.WarriorApiLogin(loginTypeCode);
    }

    public static void WarriorApiBind(String bindTypeCode){
        SDKUtil.WarriorApiBind(bindTypeCode);
    }

    public static boolean WarriorPrivacySettingsButtonEnable(){

        return SDKUtil.WarriorPrivacySettingsButtonEnable();
    }

    public static void ShowPrivacyUpdateOption(){
        SDKUtil.ShowPrivacyUpdateOption();
    }

    public static void WarriorApiGetNotice(String language, String gameVersion){
        SDKUtil.WarriorApiGetNotice(language, gameVersion);
    }

    public static void WarriorCostNoticeReward(String userId, String noticeCode){
        SDKUtil.WarriorCostNoticeReward(userId, noticeCode);
    }

    public static void WarriorApiRequestActivityData(String language, String gameVersion){
        SDKUtil.WarriorApiRequestActivityData(language, gameVersion);
    }

    public static void StoreReview(){
        SDKUtil.StoreReview();
    }

    public static void getDynamicParam(){
        SDKUtil.getDynamicParam();
    }

    public static void openAghanimStore(String userId){
        SDKUtil.openAghanimStore(userId);
    }

    public static void pullAghanimRewards(){
        SDKUtil.pullAghanimRewards();
    }

    public static void replenishAghanimFreeItem(String orderId, String productId, String placement, int quantity){
        SDKUtil.replenishAghanimFreeItem(orderId, productId, placement, quantity);
    }

    public static void replenishAghanimItem(String orderId, String productId, String price, String eventOrderId, String pos, String orderTag){
        SDKUtil.replenishAghanimItem(orderId, productId, price, eventOrderId, pos, orderTag);
    }

    public static void deductAghanimPoints(String productId, int points){
        SDKUtil.deductAghanimPoints(productId, points);
    }

    /**
     * Unlike purchase, the price is passed on as an unparsed string.
     */
    public static void aghanimPayDirectly(String userId, String productId, String price, String pos, String extraParam){
        SDKUtil.aghanimPayDirectly(userId, productId, price, pos, extraParam);
    }

    public static String getIPCountryCode(){

        return SDKUtil.getIPCountryCode();
    }

    public static void ResetShowRewardAd(){
        SDKUtil.ResetShowRewardAd();
    }

    /**
     * The two checks fail in opposite directions: the API 26+ path answers true when its
     * reflection fails, and the older path answers false.
     */
    public static boolean CheckNotifyEnabled(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return isEnableV26(m_unityActivity.getApplicationContext());
        }
        return isEnabledV19(m_unityActivity.getApplicationContext());
    }

    public static void LeyoHKApiLogin(){
        SDKUtil.LeyoHKApiLogin();
    }

    public static void WarriorSDKAPI(String type){
        SDKUtil.WarriorSDKAPI(type);
    }

    public static void ShowApplicationSetting(){

        Intent intent = new Intent();

        // From API 26 this opens the app's details screen, which is addressed by a package URI.
        // Older versions open the notification settings screen, which takes the package and uid as
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0以上
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", m_unityActivity.getPackageName(), null));

        } else {
            // android 8.0以下
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // These extra names are plain strings that the target settings screen reads; the code
            // does not check that it does.
            intent.putExtra("app_package", m_unityActivity.getPackageName());
            intent.putExtra("app_uid", m_unityActivity.getApplicationInfo().uid);
        }
        m_unityActivity.startActivity(intent);

    }

    /**
     * Asks AppOpsManager whether the notification-posting op is allowed for this package and uid.
     * It reaches the hidden method and constant through reflection, and any failure is printed and
     * yields false.
     */
    private static boolean isEnabledV19(Context context){

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try{
            Class<?> appOpsClass;
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method method = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field field = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object passed to get is ignored; only the int constant's
            // value is read.
            int value = (int) field.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled, so modes such as ignored or errored all give
            // false.
            return ((int) method.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

        /**
         * Gets the internal notification service object through NotificationManager's hidden
         * getService, then asks it whether notifications are enabled for this package and uid.
         */
        private static boolean isEnableV26(Context context){
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getServiceMethod = notificationManager.getClass().getDeclaredMethod("getService");
            // setAccessible is needed because the methods are declared non-public. It is applied
            // to both calls before invoking them.
            getServiceMethod.setAccessible(true);
            Object service = getServiceMethod.invoke(notificationManager);

            Method method = service.getClass().getDeclaredMethod("areNotificationsEnabledForPackage"
                    , String.class, Integer.TYPE);
            method.setAccessible(true);

            return (boolean) method.invoke(service, pkg, uid);
        } catch (Exception e) {

        }
        // Reached only when the reflection throws; the exception is swallowed and notifications
        // are reported as enabled.
        return true;
    }

    /**
     * Builds a two-button dialog on the stored activity using the caller's strings for title,
     * message and button labels; only the confirm button ends the app.
     */
    public static void AndroidExitGame(final String i_strTitle, final String i_strContent
            , final String i_strConfirm, final String i_strCancel){
        AlertDialog.Builder builder = new AlertDialog.Builder(m_unityActivity);
        builder.setMessage(i_strContent);
        builder.setTitle(i_strTitle);

        builder.setPositiveButton(i_strConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                // Ends the whole process right after dismissing, with no activity finish or
                // lifecycle callbacks afterwards.
                System.exit(0);
            }
        });

        builder.setNegativeButton(i_strCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    public static void setUserProperties(String jsonProperties, String type){
        SDKUtil.setUserProperties(jsonProperties, type);
    }

    public static void requestGiftPackData(String userId, String gameVersion, String language){
        SDKUtil.requestGiftPackData(userId, gameVersion, language);
    }

    public static void getNotificationState()
    {
        SDKUtil.getNotificationState();
    }

    public static boolean isBindGoogle(){
        return SDKUtil.isBindGoogle();
    }

    public static boolean isBindFacebook(){
        return SDKUtil.isBindFacebook();
    }

    public static void startVibrate(){
        SDKUtil.startVibrate();
    }

    public static String getCountryCodeAnalysis(){
        return SDKUtil.getCountryCodeAnalysis();
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so Unity always gets a non-null string.
     */
    public static String getDeeplinkData(){
        if (TextUtils.isEmpty(m_deeplink_data))
        {
            return "";
        }
        return m_deeplink_data;
    }

    public static void getRemoteConfig(){
        SDKUtil.getRemoteConfig();
    }

    public static void shareToFacebook(int type,String shareJson){
        SDKUtil.shareToFacebook(type,shareJson);
    }

    public static void saveToGallery(byte[] imageData,String albumName,String imageName) {
        SDKUtil.saveToGallery(imageData,albumName,imageName);
    }

    public static void openFacebookGroup(String groupId){
        SDKUtil.openFacebookGroup(groupId);
    }

    public static void timeEvent(String eventName){
        SDKUtil.timeEvent(eventName);
    }

    /**
     * This id comes from SDKUtil, whereas getSysUdid reads DeviceInfo.
     */
    public static String getDeviceId(){
        return SDKUtil.getDeviceId();
    }

    public static void getWarriorABTest(String jsonString){
        SDKUtil.getWarriorABTest(jsonString);
    }

    public static void getFeatureInfo(){
        SDKUtil.getFeatureInfo();
    }
}
