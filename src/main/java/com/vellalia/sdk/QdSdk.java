package com.vellalia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.vellalia.sdk.adjust.AdjustUtil;
import com.vellalia.sdk.warrior.WarriorNewSDKUtil;
import com.talviria.adjust.WarriorAdjust;

import org.json.JSONObject;

/**
 * Facade over WarriorNewSDKUtil and AdjustUtil; almost every method forwards its arguments
 * unchanged, and a few rely on the Activity that init(Activity) stores.
 */
public class QdSdk {

  private static QdSdk instance;

  /**
   * Set only by init(Activity); FaceBookLogin, storeReview and sendFeedbackMail read it, so they
   * get null if called before that init.
   */
  private static Activity mActivity;

  /**
   * Creates the instance on the first call that finds none; later calls return the stored one.
   */
  public static QdSdk getInstance() {
    if (instance == null) {
      synchronized (QdSdk.class) {
        instance = new QdSdk();
      }
    }
    return instance;
  }

  /**
   * Only this overload starts WarriorAdjust; init(Activity) does not, so both are needed if Adjust
   * attribution and the Warrior SDK are both wanted.
   */
  public void init(Application activity) {
    WarriorAdjust.getInstance().initSDK(activity, Contants.WARRIOR_ADJUST_ATTRIBUTE_TOKEN, "YOUR_APP_ID");
  }

  /**
   * Stores the Activity for later calls, records the first-launch time once, then starts the
   * Warrior SDK.
   */
  public void init(final Activity activity) {
    mActivity = activity;
    // The "isRegister" flag lets this block run only while the stored preferences lack it, so
    // createRoleTime keeps the first launch and later inits never overwrite it.
    if (!SPUtil.getBooleanSP(activity, "isRegister")) {
      SPUtil.setBooleanSP(mActivity, "isRegister", true);
      // Seconds, not milliseconds: 1,700,000,000,123 ms is stored as 1,700,000,000.
      long createRoleTime = System.currentTimeMillis() / 1000;
      SPUtil.setLongSP(mActivity, "createRoleTime", createRoleTime);
    }
    // Runs on every call, after the first-launch values are saved.
    WarriorNewSDKUtil.initSDK(mActivity);
  }

  public void ltvEvent(String logIn_token, String logIn_order_id) {
    WarriorNewSDKUtil.ltvEvent(logIn_token, logIn_order_id);
  }

  /**
   * Maps a game event name to its Adjust event token; names must match exactly and are
   * case-sensitive. eventName must not be null, since a switch on a null String throws
   * NullPointerException.
   */
  public void afLogEvent(String eventName) {
    String adjustEventToken = "";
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

    // An empty token means the name matched no case, so unknown events are dropped without being
    // sent.
    if (!TextUtils.isEmpty(adjustEventToken))
      AdjustUtil.logEvent(adjustEventToken);
  }

  public void warriorEvent(String event_name, JSONObject eventProperties) {
    WarriorNewSDKUtil.warriorEvent(event_name, eventProperties);
  }

  /**
   * Performs no network login: it hands back the user id already stored in preferences, calling
   * the callback before this method returns. Needs init(Activity) first.
   */
  public void FaceBookLogin(final FBLoginResultCallback callback) {
    callback.onLoginResult(SPUtil.getStringSP(mActivity, Contants.WARRIOR_LOGIN_USER_ID));
  }

  public void WarriorApiLogin(String uuid, LeyoLoginCallback callback) {
    WarriorNewSDKUtil.login(uuid, callback);
  }

  public void WarriorApiBind(String uuid, LeyoBindCallback callback) {
    WarriorNewSDKUtil.bind(uuid, callback);
  }

  public boolean WarriorPrivacySettingsButtonEnable() {
    return WarriorNewSDKUtil.getPrivacySettingsButtonEnabled();
  }

  public void ShowPrivacyUpdateOption() {
    WarriorNewSDKUtil.showPrivacyUpdateOption();
  }

  public void WarriorApiGetNotice(String game_code, String channel_code, LeyoGetNoticeCallback callback) {
    WarriorNewSDKUtil.WarriorRequestNotice(game_code, channel_code, callback);
  }

  public void WarriorCostNoticeReward(String game_code, String channel_code, LeyoGetNoticeCallback callback) {
    WarriorNewSDKUtil.WarriorCostNoticeReward(game_code, channel_code, callback);
  }

  public void WarriorApiRequestActivityData(String game_code, String channel_code, LeyoRequestActivityDataCallback callback) {
    WarriorNewSDKUtil.WarriorApiRequestActivityData(game_code, channel_code, callback);
  }

  public void uploadData(String type, String content) {
    WarriorNewSDKUtil.uploadData(type, content);
  }

  public void requestData(String type) {
    WarriorNewSDKUtil.requestData(type);
  }

  public void deleteData(String type) {
    WarriorNewSDKUtil.deleteData(type);
  }

  public void checkUnconsumeOrderList() {
    queryOrder(0);
  }

  /**
   * Static, so it can be called without getInstance(); limit is passed through unchanged.
   */
  public static void queryOrder(int limit) {
    WarriorNewSDKUtil.checkUnconsumeOrderList(limit);
  }

  public static void replenishOrder(String orderId, String productName, String currencyCode,
    int price) {
    WarriorNewSDKUtil.replenishOrder(orderId, productName, currencyCode, price);
  }

  public void useRedeemCode(String game_code, String code) {
    WarriorNewSDKUtil.useRedeemCode(game_code, code);
  }

  public void pullProductInfoList(JSONObject pull_product_info_list, LeyoPullProductInfoCallback callback) {
    WarriorNewSDKUtil.pullProductInfoList(pull_product_info_list, callback);
  }

  public void purchase(String store_product_id, Double local_price, String currency_code, String logIn_token, String logIn_order_id,
    LeyoPayCallback callback) {
    WarriorNewSDKUtil.purchase(store_product_id, local_price, currency_code, logIn_token, logIn_order_id, callback);
  }

  public void onExit() {

  }

  public void storeReview() {
    // Uses the Activity stored by init(Activity).
    WarriorNewSDKUtil.storeReview(mActivity);
  }

  public void getDynamicParam() {
    WarriorNewSDKUtil.getDynamicParam();
  }

  public void openAghanimStore(String game_code) {
    WarriorNewSDKUtil.openAghanimStore(game_code);
  }

  public void pullAghanimRewards() {
    WarriorNewSDKUtil.pullAghanimRewards();
  }

  public void replenishAghanimFreeItem(String reward_key, String reward_source, String channel_code, int intervals_count) {
    WarriorNewSDKUtil.replenishAghanimFreeItem(reward_key, reward_source, channel_code, intervals_count);
  }

  public void replenishAghanimItem(String store_product_id, String ID, String product_name, String currency_code, String originPrice, String price) {
    WarriorNewSDKUtil.replenishAghanimItem(store_product_id, ID, product_name, currency_code, originPrice, price);
  }

  public void deductAghanimPoints(String key, int count) {
    WarriorNewSDKUtil.deductAghanimPoints(key, count);
  }

  public void aghanimPayDirectly(String price_label_key, String store_product_id, String product_name, String currency_code, String price) {
    WarriorNewSDKUtil.aghanimPayDirectly(price_label_key, store_product_id, product_name, currency_code, price);
  }

  public String getIPCountryCode() {
    return WarriorNewSDKUtil.getIPCountryCode();
  }

  public void sendFeedbackMail(String url) {
    // Passes the stored Activity along with the url, so init(Activity) must have run first.
    WarriorNewSDKUtil.sendFeedbackMail(url, mActivity);
  }

  public void Track(String eventName, JSONObject eventProperties) {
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
    // The activity argument is not forwarded; WarriorNewSDKUtil receives no Activity here.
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
   * Static, so one callback is shared process-wide; each SetUnitySendMessage call replaces the
   * previous one.
   */
  private static UnityCallback sUnityCallback;

  public void SetUnitySendMessage(UnityCallback unityCallback) {
    QdSdk.sUnityCallback = unityCallback;
  }

  /**
   * Returns null until SetUnitySendMessage has been called.
   */
  public UnityCallback GetUnitySendMessage() {
    if (sUnityCallback == null) {
      return null;
    }
    return sUnityCallback;
  }

  public void setUserProperties(String key, String value) {
    WarriorNewSDKUtil.setUserProperties(key, value);
  }

  public void ReyunTrackingioRegister() {

  }

  public void ReyunTrackingioLogin() {

  }

  public void ReyunTracking(String eventName) {

  }

  //礼包信息数据
  public void requestGiftPackData(String game_code, String channel_code, String base_language_code) {
    WarriorNewSDKUtil.WarriorRequestGiftPackList(game_code, channel_code, base_language_code);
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
  public void shareToFacebook(int imageType, String imagePath) {
    WarriorNewSDKUtil.shareToFacebook(imageType, imagePath);
  }

  //保存图片到相册
  public void saveToGallery(byte[] data, String fileType, String fileName) {
    WarriorNewSDKUtil.saveToGallery(data, fileType, fileName);
  }

  //FacebookGroup 打开group Key
  public void openFacebookGroup(String groupKey){
    WarriorNewSDKUtil.openFacebookGroup(groupKey);
  }

  //事件打点
  public void timeEvent(String eventName) {
    WarriorNewSDKUtil.timeEvent(eventName);
  }

  public String getDeviceId() {
    return WarriorNewSDKUtil.getDeviceId();
  }

  public void getWarriorABTest(String api_gameKey){
    WarriorNewSDKUtil.getWarriorABTest(api_gameKey);
  }

  public void getFeatureInfo() {
    WarriorNewSDKUtil.getFeatureInfo();
  }
}
