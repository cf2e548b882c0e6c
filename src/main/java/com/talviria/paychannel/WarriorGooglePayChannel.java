/*
 * Wraps the Play Billing client for one-time in-app products as a single shared object tied to one
 * Activity. init starts the store connection and restores a saved "order may be undelivered" flag.
 * pullProductInfoList fills a product-details cache once the client is connected. pay looks a
 * product up in that cache, stores the caller's purchase callback and opens the billing dialog;
 * the result comes back through the PurchasesUpdatedListener and is routed to purchaseSuccess,
 * purchaseFail or purchaseCancel. queryPurchases followed by consumeAllOrder is a two-step
 * recovery: the caller gets the raw orders, then reports whether it delivered them before they are
 * consumed.
 */
package com.talviria.paychannel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorGooglePayChannel {
    private boolean m_IsInited = false;
    private boolean m_IsDebug = false;
    /**
     * Mirrors the saved query_state value. It is true after a billing dialog has opened, or after
     * a purchase succeeded with no callback to receive it, meaning an order may not have been
     * delivered.
     */
    private boolean m_IsNeedQueryOrder = false;
    private static final String TAG = "WarriorGooglePay";

    private Activity m_BindActivity;

    private BillingClient m_BillingClient;
    private BillingClientStateListener m_BillingClientStateListener;

    /**
     * Created on first use by getInstance, which checks and assigns without locking.
     */
    private static WarriorGooglePayChannel m_Inst;

    /**
     * Set only by a successful setup result and cleared on disconnect. While it is false,
     * pullProductInfoList refuses to query, and a failed purchase triggers a reconnect.
     */
    private boolean m_IsClientConnected = false;           //是否已经连接上Google商店
    private List<ProductDetails> m_ProductList = null;         //拉取的商品信息列表
    private List<String> m_CacheNeedPullProductList = null;    //拉取的商品信息列表缓存，由于断线重连后可以使用重连拉取这些商品信息
    /**
     * Holds one pending callback. A new pull replaces it, and it is cleared once that pull has
     * answered.
     */
    private WarriorPayGetProductListCallback m_PullProductCallback = null;
    /**
     * Holds one pending callback for the current pay call. Every result handler clears it after
     * use, so a later purchase result with no pay in progress finds it null.
     */
    private WarriorPayPurchaseCallback m_PurchaseCallback = null;
    /**
     * Holds the purchases from the latest successful queryPurchases until consumeAllOrder either
     * consumes them or drops them.
     */
    private List<Purchase> m_TempPurchaseList;

    /**
     * Keeps the last product passed to pay. Every analytics event carries it, including events for
     * later results that belong to no pay call.
     */
    private String m_CurProductId = "";//当前产品

    public static WarriorGooglePayChannel getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGooglePayChannel();
        }

        return m_Inst;
    }

    /**
     * Only the first call takes effect. The connection finishes asynchronously, so
     * m_IsClientConnected is still false when init returns.
     */
    public void init(Activity bindActivity) {
        if (m_IsInited) {
            Log.e(TAG, "重复初始化");
            return;
        }

        m_IsInited = true;
        m_BindActivity = bindActivity;

        connectGooglePay();//连接Google Play
        readLocalData();//检查本地是否有需要查询的订单
    }

    /**
     *  判断本地是否有漏单
     */
    private void readLocalData(){
        // Uses the same preferences file and key that setQueryOrderState writes, so a flag of 1
        // survives a process restart.
        SharedPreferences sp = m_BindActivity.getSharedPreferences("warrior_google_purchase_info", Activity.MODE_PRIVATE);
        int needQueryOrder = sp.getInt("query_state", 0);
        if (needQueryOrder == 1){
            m_IsNeedQueryOrder = true;
        }else{
            m_IsNeedQueryOrder = false;
        }

    }

    //连接Google Play
    private void connectGooglePay() {
        // Receives the outcome of every launchBillingFlow. Each branch ends in a handler that
        // clears m_PurchaseCallback, so one pay gets at most one answer.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.d(TAG, "onPurchasesUpdated code = " + billingResult.getResponseCode()+", msg = "+billingResult.getDebugMessage());
                // If one update carries several purchases, each is handled in turn. The first one
                // uses up the callback, and the rest go down the no-callback path in
                // purchaseSuccess.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    //处理用户已经购买过此项
                    event2WarriorAnalytics(-1, "");//买过了
                    // An unconsumed earlier purchase of this product blocks buying it again. The
                    // caller is told to run the queryPurchases recovery instead of being given a
                    // failure.
                    if (m_PurchaseCallback != null){
                        m_PurchaseCallback.onQueryOrder();
                        m_PurchaseCallback = null;
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED || billingResult.getResponseCode() == 3) {
                    //用户取消购买
                    int responseCode = billingResult.getResponseCode();
                    String msg = Integer.toString(responseCode);

                    // Response code 3 is grouped with USER_CANCELED, so the caller receives
                    // onCancel rather than onFailed.
                    event2WarriorAnalytics(-9, msg);//取消购买，responseCode:3说明用户关闭了界面,IAP service可能不可用

                    purchaseCancel();
                } else {
                    int responseCode = billingResult.getResponseCode();
                    String msg = Integer.toString(responseCode);
                    Log.e(TAG, "onPurchasesUpdated error, msg=" + msg);
                    event2WarriorAnalytics(-10, msg);//其他错误
                    purchaseFail(String.valueOf(billingResult.getResponseCode()));

                    // Reconnects with the same state listener only when the client is known to be
                    // disconnected, so a later pull or pay can work again.
                    if (!m_IsClientConnected){
                        m_BillingClient.startConnection(m_BillingClientStateListener);
                    }
                }
            }
        };

        // With pending one-time purchases enabled, such purchases arrive in PENDING state and take
        // the 1007 branch of handlePurchase.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        m_BillingClient = BillingClient.newBuilder(m_BindActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(params)
                .build();

        // Kept in a field so the reconnect in the error branch can reuse it.
        m_BillingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "google链接断开");
                m_IsClientConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished : " + billingResult.getResponseCode());
                // A non-OK setup leaves the flag false. Nothing here retries; the only reconnect
                // is in the purchase error branch.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    m_IsClientConnected = true;
                }
            }
        };
        m_BillingClient.startConnection(m_BillingClientStateListener);

    }

    private void handlePurchase(Purchase purchase) {
        // Only a PURCHASED purchase that is not yet acknowledged is delivered. An acknowledged one
        // reports 1006, a PENDING one 1007, and any other state 1008.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {
                purchaseSuccess(purchase);//下发道具
            } else {
                event2WarriorAnalytics(-2, "");//已经消耗过了
                purchaseFail("1006");
            }

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            event2WarriorAnalytics(-3, "");//待处理
            purchaseFail("1007");
        } else {
            event2WarriorAnalytics(-4, "");//购买状态被定义了UNSPECIFIED_STATE
            purchaseFail("1008");
        }

    }

    /**
     * Consumption is started but not awaited, so onSuccess runs before the consume result arrives.
     * Without a callback the flag is set to 1, which leaves the purchase to the queryPurchases
     * recovery path.
     */
    private void purchaseSuccess(Purchase purchase) {

        try {
            if(null != m_PurchaseCallback){
                if(WarriorGame.getInstance().getDebugMode()){
                    Log.e(TAG, "purchaseSuccess: " + purchase.toString());
                }
                consumeOrder(purchase);
                setQueryOrderState(0);
                m_PurchaseCallback.onSuccess(purchase);
                m_PurchaseCallback = null;
            }else{
                setQueryOrderState(1);
                event2WarriorAnalytics(-5, "");//未查询到回调接口
            }
        } catch (Exception e) {
            // Catches exceptions from the debug log, the consume request, the preferences write or
            // the caller's onSuccess. It reports state -7 and answers onFailed("1") if a callback
            // is still held.
            String errInfo = e.getMessage();
            if (errInfo == null) {
                errInfo = "";
            }
            Log.e(TAG, errInfo);
            event2WarriorAnalytics(-7, errInfo);//下发的时候出异常
            if(null != m_PurchaseCallback){
                setQueryOrderState(0);
                m_PurchaseCallback.onFailed("1");
            }
        }
    }

    /**
     *  涉及到的函数：连接client，购买的时候计费，onPurchasesUpdated进行一系列检查后，调用purchaseFail
     */
    private void purchaseFail(String msg) {
        // Does nothing when no pay is pending. Otherwise it clears the saved flag, because the
        // caller now knows the outcome.
        if(null != m_PurchaseCallback){
            setQueryOrderState(0);
            m_PurchaseCallback.onFailed(msg);
            m_PurchaseCallback = null;
        }
    }

    private void purchaseCancel() {//用户主动取消
        if(null != m_PurchaseCallback){
            setQueryOrderState(0);
            m_PurchaseCallback.onCancel();
            m_PurchaseCallback = null;
        }
    }

    //消耗订单
    public void consumeOrder(Purchase purchase) {
        // Consumes by purchase token. A failed consume is only logged and reported as -6; the
        // purchase stays owned and therefore still appears in queryPurchases.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consume order is success");
                } else {
                    event2WarriorAnalytics(-6, "");//主动消耗异常
                    Log.d(TAG, "consume order is failed, detail -> code:" + billingResult.getResponseCode() + ", msg:" + billingResult.getDebugMessage());
                }
            }
        });
    }

    //根据productid从m_ProductList中获取商品信息
    private ProductDetails getProductInfo(String productId) {
        // Searches the cached details in order. If the cache is empty or null, it starts a new
        // pull with the last requested ids and no callback, but still returns null. That pay fails
        // with 1005, and a later pay can succeed once the pull completes.
        if (m_ProductList != null && m_ProductList.size() > 0){
            for (int i = 0; i < m_ProductList.size(); i++) {
                ProductDetails productInfo = m_ProductList.get(i);
                if (productId.equals(productInfo.getProductId())){
                    return productInfo;
                }
            }
        }else{
            if (m_CacheNeedPullProductList != null){//初次请求拉取商品信息时，客户端未成功连接成功，此时就会走这个逻辑的缓存策略
                pullProductInfoList(m_CacheNeedPullProductList, null);
            }
        }

        return null;
    }

    /**
     * apply saves in the background, while the in-memory flag changes at once, so isNeedQueryOrder
     * reflects the new value immediately.
     */
    private void setQueryOrderState(int state){//state = 1 代表需要查询 state = 0 代表 无需查询
        SharedPreferences sp = m_BindActivity.getSharedPreferences("warrior_google_purchase_info", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("query_state", state);
        editor.apply();
        if (state == 1){
            m_IsNeedQueryOrder = true;
        }else{
            m_IsNeedQueryOrder = false;//回调之后置为false
        }
    }

    //错误日志(打点)
    private void event2WarriorAnalytics(int state, String msg) {
        // Each event records the current product, the negative state code passed in, extra text,
        // the user tag and a fixed purchase_website value.
        Map<String, Object> map = new HashMap<>();
        map.put("product_id", m_CurProductId);
        map.put("state", state);
        map.put("other_info", msg);
        map.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
        map.put("purchase_website", 2);
        WarriorAnalytics.getInstance().event("purchase", map);
    }

    //主动拉取商品信息
    public void pullProductInfoList(List<String> productList, WarriorPayGetProductListCallback callback) {//获取后台配置的商品信息
        // The id list is stored before any check, so getProductInfo can retry a pull that was
        // rejected because the client was not yet connected.
        m_CacheNeedPullProductList = productList;
        m_PullProductCallback = callback;

        // Not connected returns failure 901, and an already filled cache returns 902. In both
        // cases the callback is cleared without any query.
        if (!m_IsClientConnected){//客户端未与商店连接成功
            Log.d(TAG, "客户端还未与google商店建立好连接");
            if (m_PullProductCallback != null){
                m_PullProductCallback.onFailed("901");
            }
            m_PullProductCallback = null;
            return;
        }


        // Once m_ProductList is set, it is never queried again here. A call with a different id
        // list only updates the cached list and reports 902.
        if (m_ProductList != null) {//只需要走一次这个方法即可
            Log.d(TAG, "商品已经拉取过了，无需重复拉取");
            if (m_PullProductCallback != null){
                m_PullProductCallback.onFailed("902");
            }
            m_PullProductCallback = null;
            return;
        }

        // Every id is queried as an INAPP (one-time) product.
        List<QueryProductDetailsParams.Product> productParamsList = new ArrayList<>();
        for (int i = 0; i < productList.size(); i++) {
            productParamsList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productList.get(i))
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productParamsList)
                .build();

        m_BillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                        boolean pullProductSuccess = false;
                        int code = billingResult.getResponseCode();
                        // Success means an OK code and a non-null list. An empty list also counts
                        // as success and fills m_ProductList, which then blocks any further pull.
                        if (code == BillingClient.BillingResponseCode.OK) {//请求成功
                            List<ProductDetails> productDetails = productDetailsResult.getProductDetailsList();
                            if (productDetails != null) {    //查询成功
                                pullProductSuccess = true;
                                m_ProductList = productDetails;
                                String responseProductInfo = "";
                                for (ProductDetails pro : m_ProductList) {
                                    responseProductInfo += pro.getProductId() + ":" + pro.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                }
                                if (m_PullProductCallback != null){
                                    m_PullProductCallback.onSuccess(m_ProductList);
                                }
                            }
                            // Ids the store could not return are only logged, and only in debug
                            // mode. Pay for them later fails with 1005.
                            for (UnfetchedProduct pro : productDetailsResult.getUnfetchedProductList()) {
                                if (WarriorGame.getInstance().getDebugMode()){
                                    Log.e(TAG, "未拉取到的商品: " + pro.toString());
                                }
                            }
                        }

                        // Any failure passes the billing response code as a string. For example,
                        // OK with a null list reports "0".
                        if(!pullProductSuccess){//进入此分支说明是拉取失败
                            String debugMessage = billingResult.getDebugMessage();
                            if (m_PullProductCallback != null){
                                m_PullProductCallback.onFailed(String.valueOf(billingResult.getResponseCode()));
                            }
                            if (WarriorGame.getInstance().getDebugMode()){
                                Log.e(TAG, "未拉取到任何商品,"+debugMessage);
                            }
                        }

                        // Cleared after every response, so a late caller can never be answered
                        // twice.
                        m_PullProductCallback = null;
                    }
                }
        );


    }

    //购买物品
    public void pay(String productId, String chanUserTag, String gameUserTag, WarriorPayPurchaseCallback callback) {
        // An unknown product fails with 1005 before m_PurchaseCallback or m_CurProductId changes.
        ProductDetails product = getProductInfo(productId);
        if (product == null) {                   //商品不存在或者商品信息未加载成功
            Log.e(TAG, "不存在的商品");
            callback.onFailed("1005");
            return;//商品不存在或者商品信息未加载成功
        }
        m_CurProductId = productId;
        List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
        productList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build()
        );

        // Overwrites any callback still pending from an earlier pay, and that earlier caller is
        // never answered.
        m_PurchaseCallback = callback;//缓存本次购买成功、失败、撤销这三种情况时对应的回调

        // gameUserTag is sent as the account id and chanUserTag as the profile id of the purchase.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(gameUserTag)
                .setObfuscatedProfileId(chanUserTag)
                .setProductDetailsParamsList(productList)
                .build();

        BillingResult billingResult = m_BillingClient.launchBillingFlow(m_BindActivity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "pay responseCode : " + responseCode);

        // The flag is set only when the dialog actually opens. The listener normally clears it
        // later; if the process ends first, it stays 1 after the next init.
        if (responseCode == BillingClient.BillingResponseCode.OK) {//弹窗成功
            setQueryOrderState(1);
        }
    }

    public void onResume() {
    }

    //查询最近的交易记录（通过items项取得）
    public void queryPurchases(WarriorPayQueryCallback callback) {
        // Rejected with 1001 before init. The connection state is not checked, so the billing
        // client reports that itself.
        if (!m_IsInited){
            callback.onFailed("1001");
            return;
        }

        m_BillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {

                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (WarriorGame.getInstance().getDebugMode()) {
                                for (Purchase pur : list) {
                                    Log.e(TAG, "查询最近的交易 onQueryPurchasesResponse: " + pur.toString());
                                }
                            }

                            //已经被消耗过的订单永远查询不得到
                            List<Map<String, String>> orders = new ArrayList<>();
                            // Replaces any earlier cached list. Each order map holds the
                            // purchase's original JSON and signature, in the same order as
                            // m_TempPurchaseList.
                            m_TempPurchaseList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                Purchase purchase = list.get(i);
                                m_TempPurchaseList.add(purchase);

                                Map<String, String> data = new HashMap<>();
                                data.put("dataJson", purchase.getOriginalJson());
                                data.put("sign", purchase.getSignature());
                                orders.add(data);
                            }
                            callback.onSuccess(orders);
                        } else {
                            callback.onFailed(Integer.toString(billingResult.getResponseCode()));
                        }
                    }
                });
    }

    /**
     * Read this after init to decide whether to run the queryPurchases and consumeAllOrder
     * recovery.
     */
    public boolean isNeedQueryOrder(){
        return m_IsNeedQueryOrder;
    }

    //成功时消耗queryPurchases查询到的订单，失败时丢弃
    public void consumeAllOrder(boolean isSuccess){
        // On success, consumes each cached purchase and clears the flag. On failure, the list is
        // dropped and the flag kept. Without a prior successful query, success does nothing.
        if (!m_IsInited){
            return;
        }
        if (isSuccess){
            if (m_TempPurchaseList != null){
                for (int i = 0; i < m_TempPurchaseList.size(); i++) {
                    consumeOrder(m_TempPurchaseList.get(i));
                }
                setQueryOrderState(0);
                m_TempPurchaseList = null;
            }
        }else{
            m_TempPurchaseList = null;
        }
    }
}
