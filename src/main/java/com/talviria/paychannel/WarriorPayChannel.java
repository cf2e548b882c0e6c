/*
 * Wraps Google Play Billing for one-time in-app products behind a singleton that is bound to one
 * Activity. init opens a BillingClient connection, and pullProductInfoList caches product details
 * that pay then looks up before it launches a purchase flow. Purchase results arrive in the
 * PurchasesUpdatedListener and pass through handlePurchase to purchaseSuccess, purchaseFail or
 * purchaseCancel, which fire the single pending purchase callback and clear it. A "query_state"
 * flag kept in SharedPreferences marks a purchase that may be unresolved, so the caller can later
 * run queryPurchases and consumeAllOrder. init must run first, because every other method uses the
 * Activity or client it sets.
 */
package com.talviria.paychannel;

import android.app.Activity;
import android.content.Context;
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

public class WarriorPayChannel
{
    /**
     * Guards init, so the client and its listeners are created only once for this singleton.
     */
    private boolean m_IsInited = false;
    private boolean m_IsDebug = false;
    /**
     * In-memory copy of the persisted "query_state" flag; true means a flow was launched or a
     * purchase arrived with no callback, so owned orders should be queried.
     */
    private boolean m_IsNeedQueryOrder = false;

    private BillingClient m_BillingClient;  //google服务支付客户端
    private boolean m_IsClientConnected = false; //客户端是否已和google服务建立连接

    private Activity m_BindActivity;
    private BillingClientStateListener m_BillingClientStateListener;

    /**
     * Details from the last successful product query; once non-null, pullProductInfoList refuses
     * to query again (code 902), so this acts as a one-shot cache.
     */
    private List<ProductDetails> m_ProductList = null;
    /**
     * Last id list passed to pullProductInfoList, kept so getProductInfo can retry the query when
     * nothing is cached yet.
     */
    private List<String> m_CacheNeedPullProductList = null;

    /**
     * Single pending callbacks: a new request overwrites the previous one, and each is set to null
     * after it fires so a result reaches it at most once.
     */
    private WarriorPayGetProductListCallback m_PullProductCallback = null;
    private WarriorPayPurchaseCallback m_PurchaseCallback = null;

    /**
     * Product id of the last launched flow, attached to every analytics event; it is not reset
     * when the flow ends.
     */
    private String m_CurProductId = "";

    private static final String TAG = "WarriorGooglePay";

    private static WarriorPayChannel m_Inst;
    public static WarriorPayChannel getInstance()
    {
        if(m_Inst == null)
        {
            m_Inst = new WarriorPayChannel();
        }
        return m_Inst;
    }

    /**
     * A repeated call is logged and ignored, so a later call with a different Activity keeps the
     * first one bound.
     */
    public void init(Activity bindAct)
    {
        if(m_IsInited)
        {
            Log.e(TAG, "重复初始化");
            return;
        }

        m_IsInited = true;
        m_BindActivity = bindAct;

        connectGooglePay(); //连接     google
        readLocalData();
    }

    private void readLocalData()
    {
        // Same file and key that setQueryOrderState writes; a missing key reads as 0, and any
        // value other than 1 means no query is needed.
        SharedPreferences googlePurchasePref = m_BindActivity.getSharedPreferences("warrior_google_purchase_info", Context.MODE_PRIVATE);
        int queryState = googlePurchasePref.getInt("query_state", 0);
        if(queryState == 1)
        {
            m_IsNeedQueryOrder = true;
        }
        else
        {
            m_IsNeedQueryOrder = false;
        }
    }

    /**
     * 和google服务建立连接
     */
    private void connectGooglePay()
    {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
        {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
            {
                Log.d(TAG, "onPurchasesUpdated code = " + billingResult.getResponseCode() + ", msg = " + billingResult.getDebugMessage());
                // OK with a null list matches none of the specific branches and ends in the
                // generic failure branch with the OK code as the error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                {
                    for (Purchase purchase : purchases)
                    {
                        handlePurchase(purchase);
                    }
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                {
                    event2WarriorAnalytics(-1, "");
                    if(m_PurchaseCallback != null)
                    {
                        m_PurchaseCallback.onQueryOrder();
                        m_PurchaseCallback = null;
                    }
                }
                else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                {
                    String errorMsg = Integer.toString(billingResult.getResponseCode());
                    event2WarriorAnalytics(-9, errorMsg);
                    purchaseCancel();
                }
                else
                {
                    String errorMsg = Integer.toString(billingResult.getResponseCode());
                    Log.e(TAG, "onPurchasesUpdated error, msg=" + errorMsg);
                    event2WarriorAnalytics(-10, errorMsg);
                    purchaseFail(String.valueOf(billingResult.getResponseCode()));
                    // This branch is the only place that reconnects after a disconnect, so the
                    // next purchase attempt can reach the service.
                    if(m_IsClientConnected == false)
                    {
                        m_BillingClient.startConnection(m_BillingClientStateListener);
                    }
                }
            }
        };

        // Enabling pending one-time purchases means such purchases reach handlePurchase in the
        // PENDING state and are reported as failure 1007.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        m_BillingClient = BillingClient.newBuilder(m_BindActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(params)
                .build();


        m_BillingClientStateListener = new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "onBillingSetupFinished : " + billingResult.getResponseCode());
                // Only a successful setup marks the client connected; a failed setup leaves it
                // false and nothing here retries, so pullProductInfoList keeps answering 901.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    //建立好连接
                    m_IsClientConnected = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                //连接断开
                Log.d(TAG, "google链接断开");
                m_IsClientConnected = false;
            }
        };

        m_BillingClient.startConnection(m_BillingClientStateListener);
    }

    /**
     * Maps purchase states to outcomes: a purchased, unacknowledged purchase succeeds; an already
     * acknowledged one fails with 1006 (state -2); PENDING fails with 1007 (-3); any other state
     * fails with 1008 (-4).
     */
    private void handlePurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            if(purchase.isAcknowledged() == false)
            {
                purchaseSuccess(purchase);
            }
            else
            {
                event2WarriorAnalytics(-2, "");
                purchaseFail("1006");
            }
        }
        else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
        {
            event2WarriorAnalytics(-3, "");
            purchaseFail("1007");
        }
        else
        {
            event2WarriorAnalytics(-4, "");
            purchaseFail("1008");
        }
    }

    private void purchaseSuccess(Purchase purchase)
    {
        try
        {
            // Consumption is started asynchronously before onSuccess, so the caller is notified
            // without waiting for the consume result, and the flag is cleared first.
            if(m_PurchaseCallback != null)
            {
                consumeOrder(purchase);
                setQueryOrderState(0);
                m_PurchaseCallback.onSuccess(purchase);
                m_PurchaseCallback = null;
            }
            else //在本次生命周期内没有相应的购买回调，则认为本次返回无效，留给查询订单去解决
            {
                setQueryOrderState(1);
                event2WarriorAnalytics(-5, "");
            }
        }
        catch (Exception e)
        {
            // A null exception message becomes an empty string so that logging and the analytics
            // event (state -7) always receive text; the caller gets error "1".
            String msg = e.getMessage();
            if(msg == null)
            {
                msg = "";
            }
            Log.e(TAG, msg);
            event2WarriorAnalytics(-7, msg);
            if(m_PurchaseCallback != null)
            {
                setQueryOrderState(0);
                m_PurchaseCallback.onFailed("1");
            }
        }
    }

    /**
     * A known outcome clears the persisted flag, because nothing is left to recover through an
     * order query.
     */
    private void purchaseFail(String error)
    {
        if(m_PurchaseCallback != null)
        {
            setQueryOrderState(0);
            m_PurchaseCallback.onFailed(error);
            m_PurchaseCallback = null;
        }
    }

    /**
     * Mirrors purchaseFail but reports onCancel; with no pending callback the flag is left
     * unchanged.
     */
    private void purchaseCancel()
    {
        if(m_PurchaseCallback != null)
        {
            setQueryOrderState(0);
            m_PurchaseCallback.onCancel();
            m_PurchaseCallback = null;
        }
    }

    /**
     * Consuming the token lets the same one-time product be bought again; the result is only
     * logged or reported as state -6 and never reaches a caller.
     */
    public void consumeOrder(Purchase purchase)
    {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    Log.d(TAG, "consume order is success");
                }
                else
                {
                    event2WarriorAnalytics(-6, "");
                    Log.d(TAG, "consume order is failed, detail -> code:" + billingResult.getResponseCode() + ", msg:" + billingResult.getDebugMessage());
                }
            }
        };

        m_BillingClient.consumeAsync(consumeParams, listener);
    }

    //根据商品ID, 返回获取的商品信息
    private ProductDetails getProductInfo(String productId)
    {
        // Linear search by id; returns null when the id is absent, and an empty cache is treated
        // like a missing one.
        if(m_ProductList != null && m_ProductList.size() > 0)
        {
            for(int i = 0; i < m_ProductList.size(); i++)
            {
                ProductDetails currentProduct = m_ProductList.get(i);
                if(productId.equals(currentProduct.getProductId()) == true)
                {
                    return currentProduct;
                }
            }
        }
        else
        {
            //运营没有提前拉取商品信息,所以这里只能重新缓存
            if(m_CacheNeedPullProductList != null)
            {
                pullProductInfoList(m_CacheNeedPullProductList, null);
            }
        }

        return null;
    }

    //是否需要查询订单
    private void setQueryOrderState(int state)
    {
        // apply() writes to disk asynchronously, while the in-memory flag below is updated at
        // once.
        SharedPreferences googlePurchasePref = m_BindActivity.getSharedPreferences("warrior_google_purchase_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor queryEditor = googlePurchasePref.edit();
        queryEditor.putInt("query_state", state);
        queryEditor.apply();

        if(state == 1)
        {
            m_IsNeedQueryOrder = true;
        }
        else
        {
            m_IsNeedQueryOrder = false;
        }
    }

    /**
     * Every event carries the current product id, a numeric state, extra text and the user's group
     * tag, all under the "purchase" event name.
     */
    private void event2WarriorAnalytics(int state, String otherInfo)
    {
        Map<String, Object> eventInfo = new HashMap<>();
        eventInfo.put("product_id", m_CurProductId);
        eventInfo.put("state", state);
        eventInfo.put("other_info", otherInfo);
        eventInfo.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
        WarriorAnalytics.getInstance().event("purchase", eventInfo);
    }

    public void pullProductInfoList(List<String> productIdList, WarriorPayGetProductListCallback callback)
    {
        // Ids are stored before the connection check, so even a request rejected with 901 leaves a
        // list that getProductInfo can retry later.
        m_CacheNeedPullProductList = productIdList;
        m_PullProductCallback = callback;

        // For example, a call made before onBillingSetupFinished reports OK fails with 901, and no
        // query is sent.
        if(m_IsClientConnected == false)
        {
            Log.d(TAG, "客户端还未与google商店建立好连接");
            if(m_PullProductCallback != null)
            {
                m_PullProductCallback.onFailed("901");
            }
            m_PullProductCallback = null;
            return;
        }

        if(m_ProductList != null)
        {
            Log.d(TAG, "商品已经拉取过了，无需重复拉取");
            if(m_PullProductCallback != null)
            {
                m_PullProductCallback.onFailed("902");
            }
            m_PullProductCallback = null;
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();

        // Every id is queried as an INAPP product; subscriptions are not requested.
        for(int i = 0; i < productIdList.size(); i++)
        {
            QueryProductDetailsParams.Product tempProduct = QueryProductDetailsParams.Product.newBuilder()
                                                                                    .setProductId(productIdList.get(i))
                                                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                                                    .build();
            productList.add(tempProduct);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    boolean isReceiveProductInfo = false;
                    List<ProductDetails> prodDetailsList = queryProductDetailsResult.getProductDetailsList();
                    // A non-null list is cached and reported as success even when it is empty,
                    // which also blocks later pulls with 902.
                    if(prodDetailsList != null)
                    {
                        isReceiveProductInfo = true;
                        m_ProductList = prodDetailsList;
                        if(m_PullProductCallback != null)
                        {
                            m_PullProductCallback.onSuccess(m_ProductList);
                        }
                    }

                    List<UnfetchedProduct> unfetchedProductList = queryProductDetailsResult.getUnfetchedProductList();
                    // Ids the store could not return are only logged, and only in debug mode; the
                    // caller still receives the partial list.
                    for(UnfetchedProduct tempUnfetchProduct : unfetchedProductList)
                    {
                        if(WarriorGame.getInstance().getDebugMode() == true)
                        {
                            Log.e(TAG, "未拉取到的商品: " + tempUnfetchProduct.toString());
                        }
                    }

                    // Reached only when the list is null; the reported code is then the OK code
                    // itself.
                    if(isReceiveProductInfo == false)
                    {
                        if(m_PullProductCallback != null)
                        {
                            m_PullProductCallback.onFailed(String.valueOf(billingResult.getResponseCode()));
                        }

                        if(WarriorGame.getInstance().getDebugMode() == true)
                        {
                            Log.e(TAG, "未拉取到任何商品," + billingResult.getDebugMessage());
                        }
                    }

                    // Cleared in both outcomes, so the callback fires at most once per query.
                    m_PullProductCallback = null;
                }
                else
                {
                    if(m_PullProductCallback != null)
                    {
                        m_PullProductCallback.onFailed(String.valueOf(billingResult.getResponseCode()));
                    }

                    if(WarriorGame.getInstance().getDebugMode() == true)
                    {
                        Log.e(TAG, "未拉取到任何商品," + billingResult.getDebugMessage());
                    }

                    m_PullProductCallback = null;
                }
            }
        };

        m_BillingClient.queryProductDetailsAsync( queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * The account id and profile id are attached to the flow; the purchase callback is stored only
     * when the product is found, and the result arrives later through the
     * PurchasesUpdatedListener.
     */
    public void pay(String productID, String profileId, String accountId, WarriorPayPurchaseCallback payCallback)
    {
        ProductDetails productInfo = getProductInfo(productID);

        if(productInfo != null)
        {
            m_CurProductId = productID;
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productInfo).build());
            m_PurchaseCallback = payCallback;

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setObfuscatedAccountId(accountId) //用户唯一标志
                                                    .setObfuscatedProfileId(profileId) //角色唯一标志
                                                    .setProductDetailsParamsList(productDetailsParamsList)
                                                    .build();

            BillingResult billingResult = m_BillingClient.launchBillingFlow(m_BindActivity, billingFlowParams);
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "pay responseCode : " + responseCode);
            // The flag is set once the purchase screen opens, so if the process dies before a
            // result arrives, the next init reads 1 and isNeedQueryOrder reports true.
            if(responseCode == BillingClient.BillingResponseCode.OK)
            {
                setQueryOrderState(1); //弹出购买界面后,假定需要去查询订单
            }
        }
        else
        {
            Log.e(TAG, "不存在的商品");
            // An unknown product fails directly on the given callback, and any stored purchase
            // callback is left untouched.
            payCallback.onFailed("1005");
        }
    }

    public void queryPurchases(WarriorPayQueryCallback callback)
    {
        // Asks the store for owned INAPP purchases; the callback is invoked on both outcomes, and
        // the persisted flag is not changed here.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build();

        m_BillingClient.queryPurchasesAsync(params,
                new PurchasesResponseListener()
                {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            callback.onSuccess(purchases);
                        }
                        else
                        {
                            callback.onFailed(Integer.toString(billingResult.getResponseCode()));
                        }
                    }
                }
        );
    }

    public boolean isNeedQueryOrder()
    {
        return m_IsNeedQueryOrder;
    }

    /**
     * Starts one asynchronous consume per order and clears the flag right away, without waiting
     * for any consume result.
     */
    public void consumeAllOrder(List<Purchase> orders)
    {
        for(int i = 0; i < orders.size(); i++)
        {
            consumeOrder(orders.get(i));
        }
        setQueryOrderState(0);
    }

    public void onResume()
    {

    }
}
