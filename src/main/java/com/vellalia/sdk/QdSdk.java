/*
 * Gives callers one object whose methods mostly forward straight to WarriorNewSDKUtil, plus a
 * fixed lookup that turns game event names into AdjustUtil event tokens. There are two setup
 * calls. init(Application) starts WarriorAdjust. init(Activity) stores the Activity in a static
 * field, records a first-run flag and timestamp in SPUtil preferences, then starts
 * WarriorNewSDKUtil. FaceBookLogin, storeReview and sendFeedbackMail later read that stored
 * Activity, so init(Activity) has to run before them. The lifecycle hooks and onActivityResult
 * pass through unchanged, and a static slot holds one UnityCallback that any instance can set or
 * read.
 */
package com.vellalia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.vellalia.sdk.adjust.AdjustUtil;
import com.vellalia.sdk.warrior.WarriorNewSDKUtil;
import com.talviria.adjust.WarriorAdjust;

import org.json.JSONObject;

public class QdSdk {

  /**
   * Lazily created by getInstance, and static, so every caller shares one object.
   */
  private static QdSdk instance;

  /**
   * Static and set only by init(Activity), so it stays null until then, and a later init replaces
   * it for every reader.
   */
  private static Activity mActivity;

  /**
   * On the first call, while instance is still null, it builds the object under the class lock;
   * later calls return the stored one.
   */
  public static QdSdk getInstance() {
    if (instance == null) {
      synchronized (QdSdk.class) {
        instance = new QdSdk();
      }
    }
    return instance;
  }

  public void init(Application application) {
    // Touches neither mActivity nor preferences, so it can run before any Activity exists.
    WarriorAdjust.getInstance().initSDK(application, Contants.WARRIOR_ADJUST_ATTRIBUTE_TOKEN, "YOUR_APP_ID");
  }

  public void init(final Activity activity) {
    mActivity = activity;
    // The block runs only the first time: once "isRegister" is stored as true, later launches skip
    // it and keep the original createRoleTime.
    if (!SPUtil.getBooleanSP(activity, "isRegister")) {
      SPUtil.setBooleanSP(mActivity, "isRegister", true);
      // Integer division cuts milliseconds down to whole seconds, so 1,700,000,000,999 ms is
      // stored as 1,700,000,000.
      long createRoleTime = System.currentTimeMillis() / 1000;
      SPUtil.setLongSP(mActivity, "createRoleTime", createRoleTime);
    }
    // Runs on every init call, whether or not this is the first run.
    WarriorNewSDKUtil.initSDK(mActivity);
  }

  public void ltvEvent(String ltv, String purchaseTime) {
    WarriorNewSDKUtil.ltvEvent(ltv, purchaseTime);
  }

  /**
   * Each known event name maps to one fixed Adjust token. An unknown name leaves the token empty,
   * so nothing is logged.
   */
  public void afLogEvent(String eventName) {
    String adjustEventToken = "";
    // Names must match exactly, case included, and a null eventName throws NullPointerException
    // when the String switch runs.
    switch (eventName) {
      case "adjust_star_1":
        adjustEventToken = "9nx0yz";
        break;
      case "main_task_15":
        adjustEventToken = "tqz0t5";
        break;
      case "adjust_star_5":
        adjustEventToken = "82e3kb";
        break;
      case "adjust_star_10":
        adjustEventToken = "8dimri";
        break;
      case "adjust_star_18":
        adjustEventToken = "ihwdgm";
        break;
      case "adjust_star_25":
        adjustEventToken = "kfl5tp";
        break;
      case "adjust_star_30":
        adjustEventToken = "sxgdi0";
        break;
      case "adjust_star_35":
        adjustEventToken = "tjcxb4";
        break;
      case "adjust_star_40":
        adjustEventToken = "ag9q8w";
        break;
      case "adjust_star_50":
        adjustEventToken = "8rboud";
        break;
      case "adjust_star_70":
        adjustEventToken = "kn24q0";
        break;
      case "adjust_star_84":
        adjustEventToken = "4z3r7k";
        break;
      case "adjust_star_90":
        adjustEventToken = "7q471n";
        break;
      case "adjust_star_100":
        adjustEventToken = "xl7buh";
        break;
      case "adjust_star_120":
        adjustEventToken = "8vqy45";
        break;
      case "adjust_star_150":
        adjustEventToken = "kuws8d";
        break;
      case "adjust_star_164":
        adjustEventToken = "vzrlw8";
        break;
      case "adjust_star_200":
        adjustEventToken = "3sms3g";
        break;
      case "adjust_star_245":
        adjustEventToken = "arswbo";
        break;
      case "adjust_star_300":
        adjustEventToken = "p7fp9g";
        break;
      case "adjust_star_350":
        adjustEventToken = "2fdz4b";
        break;
      case "adjust_star_435":
        adjustEventToken = "eaepes";
        break;
      case "adjust_star_500":
        adjustEventToken = "2wlktv";
        break;
      case "adjust_star_600":
        adjustEventToken = "jhs2wo";
        break;
      case "ad_free_pack":
        adjustEventToken = "l1gths";
        break;
      case "build_upgrade_1009_1":
        adjustEventToken = "jb7gcs";
        break;
      case "equip_upgrade_diamond_1":
        adjustEventToken = "llpnru";
        break;
      case "scene_second_star_18":
        adjustEventToken = "fxfvdk";
        break;
      case "scene_second_star_25":
        adjustEventToken = "e2z74t";
        break;
      case "scene_second_star_35":
        adjustEventToken = "xw0b4b";
        break;
      case "shop_diamond_1800":
        adjustEventToken = "74sdk4";
        break;
      case "corp_rent_10":
        adjustEventToken = "h1l886";
        break;
      case "corp_renew_2":
        adjustEventToken = "txyyzs";
        break;
      case "corp_refresh_1":
        adjustEventToken = "yoyq9n";
        break;
      case "assetbuy_house_10001":
        adjustEventToken = "2ga0ts";
        break;
      case "assetbuy_house_10002":
        adjustEventToken = "k44il0";
        break;
      case "assetbuy_house_10003":
        adjustEventToken = "ragos6";
        break;
      case "assetbuy_invest_30001":
        adjustEventToken = "yrivgd";
        break;
      case "assetbuy_invest_30002":
        adjustEventToken = "jhnbdx";
        break;
      case "assetbuy_invest_30003":
        adjustEventToken = "qbojf3";
        break;
      case "corp_upgrade_10":
        adjustEventToken = "awj0nr";
        break;
      case "assetbuy_firstcar":
        adjustEventToken = "b7cxj1";
        break;
      case "unlock_restroom":
        adjustEventToken = "l1lb8e";
        break;
      case "adjust_ad_view":
        adjustEventToken = "gxktqf";
        break;
      case "clockout_399":
        adjustEventToken = "z1o55s";
        break;
      case "af_scene_third":
        adjustEventToken = "7rrrt5";
        break;
      case "af_scene_second":
        adjustEventToken = "l2w4iw";
        break;
      case "af_factory_buy":
        adjustEventToken = "7lda99";
        break;
      case "af_house_first":
        adjustEventToken = "gq56lh";
        break;
    }

    // Only a non-empty token is sent, so an unrecognised event name is dropped without any error.
    if (!TextUtils.isEmpty(adjustEventToken))
      AdjustUtil.logEvent(adjustEventToken);
  }

  public void warriorEvent(String event_name, JSONObject eventProperties) {
    WarriorNewSDKUtil.warriorEvent(event_name, eventProperties);
  }

  public void FaceBookLogin(final FBLoginResultCallback callback) {
    // No login flow runs here. The callback gets, right away, the user id stored under
    // Contants.WARRIOR_LOGIN_USER_ID, read through the stored Activity.
    callback.onLoginResult(SPUtil.getStringSP(mActivity, Contants.WARRIOR_LOGIN_USER_ID));
  }

  public void WarriorApiLogin(String loginTypeCode, LeyoLoginCallback callback) {
    WarriorNewSDKUtil.login(loginTypeCode, callback);
  }

  public void WarriorApiBind(String bindTypeCode, LeyoBindCallback callback) {
    WarriorNewSDKUtil.bind(bindTypeCode, callback);
  }

  public boolean WarriorPrivacySettingsButtonEnable() {
    return WarriorNewSDKUtil.getPrivacySettingsButtonEnabled();
  }

  public void ShowPrivacyUpdateOption() {
    WarriorNewSDKUtil.showPrivacyUpdateOption();
  }

  public void WarriorApiGetNotice(String language, String gameVersion, LeyoGetNoticeCallback callback) {
    WarriorNewSDKUtil.WarriorRequestNotice(language, gameVersion, callback);
  }

  public void WarriorCostNoticeReward(String userId, String noticeCode, LeyoGetNoticeCallback callback) {
    WarriorNewSDKUtil.WarriorCostNoticeReward(userId, noticeCode, callback);
  }

  public void WarriorApiRequestActivityData(String language, String gameVersion, LeyoRequestActivityDataCallback callback) {
    WarriorNewSDKUtil.WarriorApiRequestActivityData(language, gameVersion, callback);
  }

  public void uploadData(String gameData, String uid) {
    WarriorNewSDKUtil.uploadData(gameData, uid);
  }

  public void requestData(String uid) {
    WarriorNewSDKUtil.requestData(uid);
  }

  public void deleteData(String uid) {
    WarriorNewSDKUtil.deleteData(uid);
  }

  public void checkUnconsumeOrderList() {
    // Same as calling queryOrder with fromType 0.
    queryOrder(0);
  }

  /**
   * Static, so it can be called without getInstance(); fromType is passed through unchanged.
   */
  public static void queryOrder(int fromType) {
    WarriorNewSDKUtil.checkUnconsumeOrderList(fromType);
  }

  /**
   * Static like queryOrder, so it needs no instance. All four arguments are forwarded in the same
   * order.
   */
  public static void replenishOrder(String serialId, String productId, String orderId,
    int fromType) {
    WarriorNewSDKUtil.replenishOrder(serialId, productId, orderId, fromType);
  }

  public void useRedeemCode(String redeemCode, String uid) {
    WarriorNewSDKUtil.useRedeemCode(redeemCode, uid);
  }

  public void pullProductInfoList(JSONObject productIdObj, LeyoPullProductInfoCallback callback) {
    WarriorNewSDKUtil.pullProductInfoList(productIdObj, callback);
  }

  public void purchase(String productId, Double productPrice, String currency_code, String pos, String tag,
    LeyoPayCallback callback) {
    // productPrice is a boxed Double, so a null price reaches WarriorNewSDKUtil.purchase
    // unchanged.
    WarriorNewSDKUtil.purchase(productId, productPrice, currency_code, pos, tag, callback);
  }

  public void onExit() {

  }

  public void storeReview() {
    // Uses the Activity stored by init(Activity), not one passed in by the caller.
    WarriorNewSDKUtil.storeReview(mActivity);
  }

  public void getDynamicParam() {
    WarriorNewSDKUtil.getDynamicParam();
  }

  public void openAghanimStore(String userId) {
    WarriorNewSDKUtil.openAghanimStore(userId);
  }

  public void pullAghanimRewards() {
    WarriorNewSDKUtil.pullAghanimRewards();
  }

  public void replenishAghanimFreeItem(String orderId, String productId, String placement, int quantity) {
    WarriorNewSDKUtil.replenishAghanimFreeItem(orderId, productId, placement, quantity);
  }

  public void replenishAghanimItem(String orderId, String productId, String price, String eventOrderId, String pos, String orderTag) {
    WarriorNewSDKUtil.replenishAghanimItem(orderId, productId, price, eventOrderId, pos, orderTag);
  }

  public void deductAghanimPoints(String productId, int points) {
    WarriorNewSDKUtil.deductAghanimPoints(productId, points);
  }

  public void aghanimPayDirectly(String userId, String productId, String price, String pos, String extraParam) {
    WarriorNewSDKUtil.aghanimPayDirectly(userId, productId, price, pos, extraParam);
  }

  public String getIPCountryCode() {
    return WarriorNewSDKUtil.getIPCountryCode();
  }

  public void sendFeedbackMail(String language) {
    // Passes the stored Activity along with the language, so init(Activity) must have run first.
    WarriorNewSDKUtil.sendFeedbackMail(language, mActivity);
  }

  public void Track(String eventName, JSONObject eventProperties) {
    // eventName goes to AdjustUtil as the token itself, without the afLogEvent lookup, so callers
    // must pass a token rather than a game event name. eventProperties is not forwarded.
    AdjustUtil.logEvent(eventName);
  }

  public void showInter() {
  }

  public void showRewardVideo(String ad_placement, RewardVideoCallback callback) {
    WarriorNewSDKUtil.PlayRewardAd(ad_placement, callback);
  }

  public void ResetShowRewardAd() {
  }

  public void umEvent(String eventName, JSONObject parameters) {
  }

  //Unity获得onActivity回调后 传递数据
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    WarriorNewSDKUtil.onActivityResult(requestCode, resultCode, data);
  }

  //Unity获得Activity回调后 传递数据
  public void onResume(final Activity activity) {
    // The activity argument is not passed on, and the same holds for onPause and onDestroy, whose
    // WarriorNewSDKUtil targets take no arguments.
    WarriorNewSDKUtil.onResume();
  }

  //Unity获得Activity回调后 传递数据
  public void onPause(final Activity activity) {
    WarriorNewSDKUtil.onPause();
  }

  //Unity获得Activity回调后 传递数据
  public void onDestroy(final Activity activity) {
    WarriorNewSDKUtil.onDestroy();
  }

  /**
   * Static, so the callback set through any instance is the one every instance returns.
   */
  private static UnityCallback sUnityCallback;

  public void SetUnitySendMessage(UnityCallback unityCallback) {
    // Replaces any earlier callback; passing null clears it.
    QdSdk.sUnityCallback = unityCallback;
  }

  public UnityCallback GetUnitySendMessage() {
    // Returns null until SetUnitySendMessage has been called with a non-null callback, so callers
    // must check the result.
    if (sUnityCallback == null) {
      return null;
    }
    return sUnityCallback;
  }

  public void setUserProperties(String jsonProperties, String type) {
    WarriorNewSDKUtil.setUserProperties(jsonProperties, type);
  }

  public void ReyunTrackingioRegister() {

  }

  public void ReyunTrackingioLogin() {

  }

  public void ReyunTracking(String eventName) {

  }

  //礼包信息数据
  public void requestGiftPackData(String userId, String gameVersion, String language) {
    // The arguments are userId, gameVersion, language, unlike WarriorApiGetNotice, which takes
    // language first, so mind the order when calling both.
    WarriorNewSDKUtil.WarriorRequestGiftPackList(userId, gameVersion, language);
  }

  //设置公共属性
  public void setCommonProperties(String properties) {
    WarriorNewSDKUtil.setCommonProperties(properties);
  }

  //查询是否开启通知
  public void getNotificationState() {
    WarriorNewSDKUtil.getNotificationState();
  }

  //是否绑定Google账号
  public boolean isBindGoogle(){
    return WarriorNewSDKUtil.isBindGoogle();
  }

  //是否绑定FaceBook账号
  public boolean isBindFacebook(){
    return WarriorNewSDKUtil.isBindFacebook();
  }

  //触发震动
  public void startVibrate(){
    WarriorNewSDKUtil.vibrate();
  }

  //获取注册国家
  public String getCountryCodeAnalysis(){
    return WarriorNewSDKUtil.getCountryCodeAnalysis();
  }

  //获取远程配置数据
  public void getRemoteConfig(){
    WarriorNewSDKUtil.getRemoteConfig();
  }

  //facebook分享
  public void shareToFacebook(int type, String shareJson) {
    WarriorNewSDKUtil.shareToFacebook(type, shareJson);
  }

  //保存图片到相册
  public void saveToGallery(byte[] imageData, String albumName, String imageName) {
    WarriorNewSDKUtil.saveToGallery(imageData, albumName, imageName);
  }

  //FacebookGroup 打开group Key
  public void openFacebookGroup(String groupId){
    WarriorNewSDKUtil.openFacebookGroup(groupId);
  }

  //事件打点
  public void timeEvent(String eventName) {
    WarriorNewSDKUtil.timeEvent(eventName);
  }

  public String getDeviceId() {
    return WarriorNewSDKUtil.getDeviceId();
  }

  public void getWarriorABTest(String jsonString){
    WarriorNewSDKUtil.getWarriorABTest(jsonString);
  }

  public void getFeatureInfo() {
    WarriorNewSDKUtil.getFeatureInfo();
  }
}
