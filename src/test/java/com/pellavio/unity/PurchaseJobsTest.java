/*
 * Drives the purchase calls Unity makes on UnityActivityDelegate against a Robolectric device and
 * the local game server, then checks the UnitySendMessage replies collected by UnityGame and the
 * requests the server logged. The first test's setup logs in and pulls prices, and stores the
 * result in the static prices field, so later tests in the class reuse both the login and the
 * store's product details. The store pays only while BillingClient.testPaymentHandler is set, and
 * the teardown clears it after every test. The helpers read the shared request log: last finds the
 * newest request to a path, biEvents joins the BI event bodies, and paidWhileAway uses the billing
 * and purchase APIs directly to leave an owned purchase that was never consumed.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCreateOrderCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.GameServerRoutes;
import server.StandInServer.Request;

/**
 * Store prices, Google Play purchases and unfinished orders, called as Unity calls
 * them. The store answers unpaid unless a test plays the player who pays.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    private static final String GEMS = "com.talviria.officebuilding.gem.499";
    private static final String AD_FREE = "com.talviria.officebuilding.adfree";
    private static final String STARTER = "com.talviria.officebuilding.pack.starter";
    /**
     * Included in the price pull, but expected to be missing from the reply and refused by the
     * game server with code 2005.
     */
    private static final String UNKNOWN = "com.talviria.officebuilding.gem.000";
    /**
     * Static so that it outlives each test instance: JUnit creates a new instance per test while
     * the app process in UnityGame carries on, so the login and price pull run only while this is
     * still null.
     */
    private static JSONObject prices;

    @Before
    public void start() throws Exception {
        // Sets the device facts Robolectric resets for each test and clears earlier messages. Only
        // the first call in the class launches the app.
        UnityGame.start();
        if (prices == null) {
            // Purchases need a login, and the product details of a price pull (done once a run).
            UnityActivityDelegate.WarriorApiLogin("1");
            // The login must finish before the price pull and any purchase, so its reply is
            // awaited before moving on.
            UnityGame.await("WarriorLoginInfo");
            // The keys a to d only hold positions; the product ids are the values. Four ids go in,
            // and the reply is expected to list three.
            UnityActivityDelegate.pullProductInfoList("{\"a\":\"" + GEMS + "\",\"b\":\"" + AD_FREE + "\",\"c\":\"" + STARTER + "\",\"d\":\"" + UNKNOWN + "\"}");
            // awaitJson returns the object under the iap_price key, which is keyed by product id.
            prices = UnityGame.awaitJson("iap_price");
        }
    }

    @After
    public void unpaid() {
        // The handler is a static field, so a paying handler left by one test would make the next
        // test's purchases succeed.
        BillingClient.testPaymentHandler = null;
    }

    @Test
    public void storePricesOfKnownProductsOnly() throws Exception {
        // Three rather than four, because UNKNOWN is left out of the reply.
        assertEquals(3, prices.length());
        assertEquals("$4.99", prices.getJSONObject(GEMS).getString("formattedPrice"));
        // numberPrice is the bare decimal string and formattedPrice is the display form with the
        // currency sign.
        assertEquals("4.99", prices.getJSONObject(GEMS).getString("numberPrice"));
        assertEquals("2.99", prices.getJSONObject(AD_FREE).getString("numberPrice"));
        assertFalse(prices.has(UNKNOWN));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        // The last argument is the payload that should come back in the created order's extra
        // field.
        UnityActivityDelegate.purchase(GEMS, "4.99", "USD", "shop_gems", "payload-7");
        // With no payment handler the store reports the flow as unpaid, and the bridge reports it
        // as a failed buy with failMsg cancel.
        JSONObject reply = new JSONObject(UnityGame.await("fs_iap_buy_product_successful"));
        assertFalse(reply.getBoolean("fs_iap_buy_product_successful"));
        assertEquals("cancel", reply.getString("failMsg"));
        assertEquals(GEMS, reply.getString("productId"));
        // The order was created with Unity's payload and the store's currency.
        JSONObject order = new JSONObject(last("/warrior/order/create").body);
        assertEquals("payload-7", order.getString("extra"));
        assertEquals("USD", order.getString("currency"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndDelivered() throws Exception {
        // Answers OK for any product id, so the billing flow reports success.
        BillingClient.testPaymentHandler = productId -> BillingClient.BillingResponseCode.OK;
        // Marks where this test's requests begin in the shared log, so the loop below ignores
        // order calls made by earlier tests.
        int from = UnityGame.server.requests().size();
        UnityActivityDelegate.purchase(GEMS, "4.99", "USD", "shop_gems", "");
        JSONObject reply = new JSONObject(UnityGame.await("fs_iap_buy_product_successful"));
        assertTrue(reply.getBoolean("fs_iap_buy_product_successful"));
        assertEquals(GEMS, reply.getString("productId"));
        Request cost = last("/warrior/order/cost");
        // history_purchase must equal the user's payTotal as the server formats it with money,
        // where the user is the one the cost request names.
        assertEquals(GameServerRoutes.money(GameServerRoutes.userOf(cost).payTotal), reply.getString("history_purchase"));
        List<String> orderPaths = new ArrayList<>();
        for (Request request : UnityGame.server.requests().subList(from, UnityGame.server.requests().size())) {
            if (request.path.startsWith("/warrior/order/")) {
                orderPaths.add(request.path);
            }
        }
        // Exactly three order calls in this order: create before paying, verify after paying, and
        // cost after verifying. An extra or repeated call fails the test.
        assertEquals(List.of("/warrior/order/create", "/warrior/order/verify", "/warrior/order/cost"), orderPaths);
        // The BI event is sent from the SDK's worker threads after the reply, so the test waits
        // until they are idle before reading the log.
        UnityGame.awaitQuiet();
        // Matching the quoted name matches the whole JSON string value, so a longer event name
        // that begins the same way does not count.
        assertTrue(biEvents().contains("\"purchase_finish\""));
    }

    @Test
    public void checkUnfinishedOrderWithNone() throws Exception {
        // The server has no unfinished order for uid u, so the reply is a failure with type 0.
        UnityActivityDelegate.WarriorSDKAPI("{\"url\":\"check_unfinished_order\",\"uid\":\"u\"}");
        JSONObject reply = UnityGame.awaitJson("queryOrderInfo");
        assertFalse(reply.getBoolean("query_order_successful"));
        assertEquals(0, reply.getInt("type"));
    }

    @Test
    public void ownedPurchaseAsksForQueryAndIsDeliveredOnce() throws Exception {
        // Leaves a paid, unconsumed STARTER purchase on the store, so the bridge's own purchase
        // below finds the product already owned.
        paidWhileAway(STARTER);
        UnityActivityDelegate.purchase(STARTER, "1.99", "USD", "shop_pack", "");
        // failMsg query tells Unity to call queryOrder instead of charging a second time.
        assertEquals("query", new JSONObject(UnityGame.await("fs_iap_buy_product_successful")).getString("failMsg"));

        UnityActivityDelegate.queryOrder("1");
        // The reply lists one entry per owned purchase found, and here that is exactly the one
        // left by paidWhileAway.
        JSONObject query = UnityGame.awaitJson("queryOrderInfo");
        assertTrue(query.getBoolean("query_order_successful"));
        assertEquals(1, query.getInt("type"));
        JSONArray orders = query.getJSONArray("data");
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals(STARTER, order.getString("productId"));

        // Unity passes (serialId, productId, orderId, type) in the slots named (orderId, currency, priceStr, productId).
        UnityActivityDelegate.replenishOrder(order.getString("serialId"), STARTER, order.getString("orderId"), "1");
        JSONObject delivered = UnityGame.awaitJson("replenishOrderInfo");
        // The first delivery succeeds and returns the same serialId that Unity passed in.
        assertTrue(delivered.getBoolean("fs_iap_buy_product_successful"));
        assertEquals(order.getString("serialId"), delivered.getString("serialId"));
        // Replaying the same order must not deliver twice: the server answers 2009, and that code
        // reaches Unity as failMsg.
        UnityActivityDelegate.replenishOrder(order.getString("serialId"), STARTER, order.getString("orderId"), "1");
        JSONObject again = UnityGame.awaitJson("replenishOrderInfo");
        assertFalse(again.getBoolean("fs_iap_buy_product_successful"));
        assertEquals("2009", again.getString("failMsg"));

        // The query consumed the store's copy: the product can be bought again.
        UnityActivityDelegate.purchase(STARTER, "1.99", "USD", "shop_pack", "");
        // The result is cancel rather than query: the store no longer holds an owned copy, and
        // with no handler the new flow goes unpaid.
        assertEquals("cancel", new JSONObject(UnityGame.await("fs_iap_buy_product_successful")).getString("failMsg"));
    }

    @Test
    public void purchaseFailures() throws Exception {
        // A product the game server does not sell: its error code reaches Unity.
        UnityActivityDelegate.purchase(UNKNOWN, "0.99", "USD", "shop", "");
        // The game server's error code is passed through to Unity unchanged as failMsg.
        assertEquals("2005", new JSONObject(UnityGame.await("fs_iap_buy_product_successful")).getString("failMsg"));
        // A product sold but not in the price pull has no store details to pay with.
        UnityActivityDelegate.purchase("com.talviria.officebuilding.gem.999", "9.99", "USD", "shop", "");
        // 1005 is the code the bridge reports when the store has no details to pay with.
        assertEquals("1005", new JSONObject(UnityGame.await("fs_iap_buy_product_successful")).getString("failMsg"));
        // A price that is no number starts nothing.
        int before = UnityGame.server.requests().size();
        UnityActivityDelegate.purchase(GEMS, "free", "USD", "shop", "");
        // Lets any work the call might have started run to the end, so an unchanged count means
        // nothing was sent.
        UnityGame.awaitQuiet();
        assertEquals(before, UnityGame.server.requests().size());
        // Unity receives no reply either, so the call fails without any message.
        assertTrue(UnityGame.messages.isEmpty());
    }

    /**
     * The store's side of a purchase the player paid while the game was gone: an order of the game
     * server, paid on the store and never consumed.
     */
    private static void paidWhileAway(String productId) throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals. A failed createOrder leaves the entry null.
        String[] serialId = new String[1];
        Map<String, Object> order = new HashMap<>();
        order.put("productId", productId);
        WarriorGameServerPurchase.getInstance().createOrder(order, new WarriorGameServerPurchaseCreateOrderCallback() {
            @Override
            public void onSuccess(String id, double amount, String outTime) {
                serialId[0] = id;
            }

            @Override
            public void onFailed(String code) {
            }
        });
        ProductDetails[] details = new ProductDetails[1];
        // A separate client whose purchase listener ignores the result, so nothing here consumes
        // or acknowledges the payment, and it stays owned.
        BillingClient store = BillingClient.newBuilder(UnityGame.activity).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Asks for details of this single product only. The callback takes the first entry, so it
        // relies on the store knowing the product.
        store.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (result, found) -> details[0] = found.getProductDetailsList().get(0));
        // Runs the pending work so that the createOrder and details callbacks have filled their
        // arrays before they are read below.
        UnityGame.awaitQuiet();
        // Turns payment on only for this one launch.
        BillingClient.testPaymentHandler = id -> BillingClient.BillingResponseCode.OK;
        // The payment carries the logged-in user id and the serial id of the game server's order,
        // the values the later order query reports back.
        store.launchBillingFlow(UnityGame.activity, BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(WarriorGameServerLogin.getInstance().getUserId()).setObfuscatedProfileId(serialId[0])
                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details[0]).build())).build());
        // Cleared at once, so the calling test's own purchase afterwards goes unpaid unless that
        // test sets a handler.
        BillingClient.testPaymentHandler = null;
        UnityGame.awaitQuiet();
    }

    /**
     * Scans from the end so that a path requested several times gives its latest request.
     */
    private static Request last(String path) {
        List<Request> requests = UnityGame.server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        // Throws AssertionError, so a missing request fails the test with the path in its message.
        throw new AssertionError("no request " + path);
    }

    /**
     * Joins the bodies of every BI event sent since the app started, so events from earlier tests
     * in the class are included.
     */
    private static String biEvents() {
        StringBuilder events = new StringBuilder();
        for (Request request : UnityGame.server.requests()) {
            if (request.path.equals("/bi/receive/add/event")) {
                events.append(request.body);
            }
        }
        return events.toString();
    }
}
