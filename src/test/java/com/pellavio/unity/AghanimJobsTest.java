/*
 * Tests the Aghanim web store calls that Unity makes on UnityActivityDelegate and the replies it
 * reads back by message name through UnityGame.awaitJson. Each test first starts the game and
 * registers a browser for https links. While sUserId is unset, it also logs the device in. The
 * purchase path in buy runs in a fixed order: a direct-pay call, then reading the started browser
 * page, then fetching that checkout URL. It then pauses and resumes the activity to mark the
 * player's return, and finally picks the paid item out of the AghanimRewards reply. Free items are
 * taken from the freeList of a pulled reward list and delivered with replenish.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;

import server.StandInServer;

/**
 * The Aghanim web store as Unity drives it through UnityActivityDelegate, with the
 * arguments in the positions Unity passes them. The player pays in the device's browser; here the
 * test visits the checkout page the browser was started on.
 */
@RunWith(RobolectricTestRunner.class)
public class AghanimJobsTest {
    /**
     * Product id for the 4.99 direct purchase, also used as the product of the refused direct-pay
     * and delivery calls.
     */
    private static final String GEMS = "com.talviria.officebuilding.gem.499";
    /**
     * Static so that the login in start runs only while it is still null; every test then passes
     * this same user id to the store calls.
     */
    private static String sUserId;

    @Before
    public void start() throws Exception {
        UnityGame.start();
        // Registers an activity with a VIEW filter in the DEFAULT and BROWSABLE categories for
        // https data, so that a package-manager lookup for an https store or checkout link finds a
        // handler.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, filter);
        // Later tests reuse this user without logging in again; the user id is read from the login
        // reply.
        if (sUserId == null) {
            UnityActivityDelegate.WarriorApiLogin("1");
            sUserId = UnityGame.awaitJson("WarriorLoginInfo").getString("warrior_login_user_id");
        }
    }

    /** The player leaves for the browser and comes back. */
    private static void backFromBrowser() {
        // Pausing and then resuming the game activity is how a return from the browser reaches the
        // code; callers then await an AghanimRewards reply, so the resume must come after the page
        // is read.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(UnityGame.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(UnityGame.activity);
    }

    /** The page the device's browser was last started on, or null. */
    private static Uri browserPage() throws Exception {
        // Lets pending work settle first, so that an activity start made in the background is
        // already recorded before the started activities are drained.
        UnityGame.awaitQuiet();
        Uri page = null;
        // Drains every started activity. Only a VIEW intent replaces page, so the last VIEW's data
        // wins and other starts are skipped. With no VIEW start the result stays null, which the
        // gateway-failure test asserts.
        for (Intent intent; (intent = shadowOf(UnityGame.activity).getNextStartedActivity()) != null; ) {
            page = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : page;
        }
        return page;
    }

    /**
     * Returns the first object whose string under key equals value. optString yields "" for a
     * missing key, so an empty value would match such objects. A miss fails the test with the
     * whole array in the message.
     */
    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + key + " " + value + " in " + items);
    }

    /**
     * Pulls the reward list and returns the free item with the given source, for example
     * "daily.reward"; it fails if no such item is listed.
     */
    private static JSONObject freeItem(String source) throws Exception {
        UnityActivityDelegate.pullAghanimRewards();
        return find(UnityGame.awaitJson("AghanimRewards").getJSONArray("freeList"), "source", source);
    }

    /** Buys the product directly, pays at checkout and returns the paid item of the pulled rewards. */
    private static JSONObject buy(String productId, String price) throws Exception {
        // The last two arguments are the placement and the extra; the direct-pay test checks that
        // "slot=3" reaches the order request as its extra.
        UnityActivityDelegate.aghanimPayDirectly(sUserId, productId, price, "shop", "slot=3");
        Uri checkout = browserPage();
        // Fetching the checkout URL plays the part of the player's browser visit and must answer
        // 200; the paid item is then expected in the rewards pulled on return.
        assertEquals(200, ((HttpURLConnection) new URL(checkout.toString()).openConnection()).getResponseCode());
        backFromBrowser();
        JSONObject rewards = UnityGame.awaitJson("AghanimRewards");
        // The paid item is the one whose eventOrderId equals the checkout URL's orderId parameter,
        // for example ...?orderId=X gives the item with eventOrderId X. The reply's top-level
        // history_purchase is copied onto that item so callers can check the purchase total.
        return find(rewards.getJSONArray("list"), "eventOrderId", checkout.getQueryParameter("orderId")).put("history_purchase", rewards.get("history_purchase"));
    }

    private static void replenish(JSONObject free) throws Exception {
        UnityActivityDelegate.replenishAghanimFreeItem(free.getString("orderId"), free.getString("productId"), free.getString("source"), free.getInt("quantity"));
    }

    @Test
    public void payConditionsReachUnityRenamed() throws Exception {
        // The reply to getDynamicParam arrives as AghanimPayConditions; its first condition must
        // carry compareType "gte" and value "4.99" and must not have a conditionType key.
        UnityActivityDelegate.getDynamicParam();
        JSONObject conditions = UnityGame.awaitJson("AghanimPayConditions");
        assertEquals(1, conditions.getInt("isSuccess"));
        JSONObject first = conditions.getJSONArray("conditionList").getJSONObject(0);
        assertEquals("gte", first.getString("compareType"));
        assertEquals("4.99", first.getString("value"));
        assertFalse(first.has("conditionType"));
    }

    @Test
    public void storeOpensInTheBrowserAndRewardsArePulledOnReturn() throws Exception {
        // The store link must carry a player_id made of "android:", the user id and "_", plus the
        // client version as attributes.client_version. With user id 42, for example, the player_id
        // starts "android:42_".
        UnityActivityDelegate.openAghanimStore(sUserId);
        Uri store = browserPage();
        assertEquals("store.officebuilding.example", store.getHost());
        assertTrue(store.getQueryParameter("player_id").startsWith("android:" + sUserId + "_"));
        assertEquals("2.9.4", store.getQueryParameter("attributes.client_version"));
        backFromBrowser();
        assertEquals(1, UnityGame.awaitJson("AghanimRewards").getInt("isSuccess"));
    }

    @Test
    public void rewardsListFreeItemsForUnity() throws Exception {
        // The welcome gift is listed as a free item with its product id, its first reward sku and
        // a non-empty order id.
        JSONObject gift = freeItem("welcome.gift");
        assertEquals("officebuilding.web.welcome_gift", gift.getString("productId"));
        assertEquals("manager.common", gift.getJSONArray("rewards").getJSONObject(0).getString("sku"));
        assertFalse(gift.getString("orderId").isEmpty());
    }

    @Test
    public void freeItemIsDeliveredOnce() throws Exception {
        // Delivering the same free order twice gives success first, echoing orderId and source,
        // and errorCode 1003 on the repeat.
        JSONObject gems = freeItem("daily.reward");
        replenish(gems);
        JSONObject delivered = UnityGame.awaitJson("AghanimReplenishFreeOrder");
        assertEquals(1, delivered.getInt("isSuccess"));
        assertEquals(gems.getString("orderId"), delivered.getString("orderId"));
        assertEquals("daily.reward", delivered.getString("source"));
        replenish(gems);
        assertEquals(1003, UnityGame.awaitJson("AghanimReplenishFreeOrder").getInt("errorCode"));
    }

    @Test
    public void directPayOpensCheckoutAndThePaidItemIsPulled() throws Exception {
        // history_purchase is compared with >= rather than equality, since the total can also
        // count other purchases by the same shared user.
        JSONObject paid = buy(GEMS, "4.99");
        assertEquals("order.paid", paid.getString("source"));
        assertEquals(GEMS, paid.getString("productId"));
        assertEquals("4.99", paid.getString("price"));
        assertTrue(Double.parseDouble(paid.getString("history_purchase")) >= 4.99);
        // Keeps the last recorded order request, whose JSON body must hold the user id and the
        // extra and whose X-APP-ID header must be "10086".
        StandInServer.Request order = null;
        for (StandInServer.Request request : UnityGame.server.requests()) {
            order = request.path.equals("/aghanim/pay/order") ? request : order;
        }
        assertEquals(sUserId, order.json().getString("userId"));
        assertEquals("slot=3", order.json().getString("extra"));
        assertEquals("10086", order.header("X-APP-ID"));
    }

    @Test
    public void directPayOfUnknownPlayerOrProductFailsAtTheGateway() throws Exception {
        // An unknown player gives an errorCode text ending in ": 1001", and an unknown product
        // gives isSuccess 0. Neither call may start a browser page.
        UnityActivityDelegate.aghanimPayDirectly("no-such-player", GEMS, "4.99", "shop", "");
        assertEquals("创建订单失败 : 1001", UnityGame.awaitJson("AghanimDirectPay").getString("errorCode"));
        UnityActivityDelegate.aghanimPayDirectly(sUserId, "no.such.product", "4.99", "shop", "");
        assertEquals(0, UnityGame.awaitJson("AghanimDirectPay").getInt("isSuccess"));
        assertNull(browserPage());
    }

    @Test
    public void paidItemIsDeliveredWithItsPoints() throws Exception {
        // The paid pack is delivered with its order id, product, price, eventOrderId, placement
        // and tag. The reply must echo the eventOrderId and the tag "first" and report at least
        // 200 points.
        JSONObject pack = buy("com.talviria.officebuilding.pack.tycoon", "19.99");
        UnityActivityDelegate.replenishAghanimItem(pack.getString("orderId"), pack.getString("productId"), pack.getString("price"), pack.getString("eventOrderId"), "shop", "first");
        JSONObject delivered = UnityGame.awaitJson("AghanimReplenishOrder");
        assertEquals(1, delivered.getInt("isSuccess"));
        assertEquals(pack.getString("eventOrderId"), delivered.getString("eventOrderId"));
        assertEquals("first", delivered.getString("tag"));
        assertTrue(delivered.getLong("points") >= 200);
    }

    @Test
    public void unknownPaidItemIsNotDelivered() throws Exception {
        // An order code the store does not know is refused with errorCode 1003, and the reply
        // still echoes the orderId it was given.
        UnityActivityDelegate.replenishAghanimItem("no-such-code", GEMS, "4.99", "AGH0", "shop", "");
        JSONObject refused = UnityGame.awaitJson("AghanimReplenishOrder");
        assertEquals("no-such-code", refused.getString("orderId"));
        assertEquals(1003, refused.getInt("errorCode"));
    }

    @Test
    public void pointsPayForAProduct() throws Exception {
        // Points come from delivering the loyalty reward. Spending them on one gem.099 must lower
        // the balance by 100, so a reported 500, for example, must become 400.
        replenish(freeItem("loyalty.reward"));
        long points = UnityGame.awaitJson("AghanimReplenishFreeOrder").getLong("points");
        UnityActivityDelegate.deductAghanimPoints("com.talviria.officebuilding.gem.099", 1);
        JSONObject spent = UnityGame.awaitJson("AghanimDeductPoints");
        assertEquals(1, spent.getInt("isSuccess"));
        assertEquals(points - 100, spent.getLong("points"));
    }

    @Test
    public void pointsShortOfThePriceAreRefused() throws Exception {
        // The gem.999 deduction is refused with isSuccess 0; here errorCode is read as the string
        // "1003".
        UnityActivityDelegate.deductAghanimPoints("com.talviria.officebuilding.gem.999", 1);
        JSONObject refused = UnityGame.awaitJson("AghanimDeductPoints");
        assertEquals(0, refused.getInt("isSuccess"));
        assertEquals("1003", refused.getString("errorCode"));
    }
}
