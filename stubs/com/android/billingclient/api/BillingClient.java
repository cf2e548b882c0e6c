/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 8.x), which
 * needs the Play Store app to talk to. It keeps the store's side here, with only what the
 * project's code calls:
 * - startConnection connects at once and tells the listener OK on the main looper.
 * - queryProductDetailsAsync answers from the data file products.json next to this class (a JSON
 *   array of {productId, title, priceAmountMicros, priceCurrencyCode, formattedPrice}); ids not in
 *   the file come back as unfetched products.
 * - launchBillingFlow returns OK and the purchase ends unpaid: the PurchasesUpdatedListener gets
 *   USER_CANCELED with a null list. A product still owned gives ITEM_ALREADY_OWNED and, when not
 *   connected, SERVICE_DISCONNECTED; both are returned and also sent to the listener with a null
 *   list, as the real library does.
 * - queryPurchasesAsync returns the purchases owned (not yet consumed); consumeAsync removes one
 *   (OK) or answers ITEM_NOT_OWNED for an unknown token.
 * All answers reach the listeners on the main looper (launchBillingFlow itself runs there, as the
 * real one must), so the owned purchases and the catalog are only touched on that thread.
 *
 * Test hook: nothing here ever makes a purchase paid. Code among the tests may set
 *     BillingClient.testPaymentHandler = productId -> BillingClient.BillingResponseCode.OK;
 * (and set it back to null afterwards). launchBillingFlow then asks the handler for the store's
 * answer: OK pays, i.e. a Purchase is made (fresh purchaseToken, orderId "GPA.nnnn-nnnn-nnnn-nnnnn",
 * the flow's obfuscated account/profile ids, purchaseState 1, acknowledged false), kept as owned
 * and sent with OK to the listener; any other code is sent to the listener with a null list.
 *
 * Purchase signature: lowercase hex of HMAC-SHA256 over the UTF-8 bytes of the purchase's
 * original JSON, keyed with the UTF-8 bytes of "standin-billing-key". A server checks a receipt by
 * recomputing it from the JSON it gets.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingClient {
    private static final String SIGNATURE_KEY = "standin-billing-key";

    /** The store's answer to a launched purchase flow; set only by tests. */
    public interface PaymentHandler {
        int onLaunch(String productId);
    }

    /** Null (the default): every purchase flow is cancelled by the user. */
    public static volatile PaymentHandler testPaymentHandler;

    /** Purchases owned and not yet consumed, by purchase token (the store's side: per device). */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Map<String, JSONObject> catalog;
    private static final Random random = new Random();

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getPackageName(), listener);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        main.post(() -> {
            if (!connected) {
                l.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(new ArrayList<>(), new ArrayList<>()));
                return;
            }
            List<ProductDetails> found = new ArrayList<>();
            List<UnfetchedProduct> unfetched = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.productList) {
                JSONObject json = catalog().get(p.productId);
                if (json != null && ProductType.INAPP.equals(p.productType)) {
                    found.add(new ProductDetails(json));
                } else {
                    unfetched.add(new UnfetchedProduct(p.productId, p.productType));
                }
            }
            l.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found, unfetched));
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult result;
        List<Purchase> purchases = null;
        if (!connected) {
            result = disconnected();
        } else if (ownedProduct(productId)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        } else {
            PaymentHandler handler = testPaymentHandler;
            int code = handler == null ? BillingResponseCode.USER_CANCELED : handler.onLaunch(productId);
            if (code == BillingResponseCode.OK) {
                Purchase purchase = newPurchase(productId, params);
                owned.put(purchase.getPurchaseToken(), purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
            BillingResult answer = new BillingResult(code, code == BillingResponseCode.USER_CANCELED ? "User canceled." : "");
            List<Purchase> list = purchases;
            main.post(() -> listener.onPurchasesUpdated(answer, list));
            return ok();
        }
        main.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        main.post(() -> {
            List<Purchase> list = new ArrayList<>();
            if (connected && ProductType.INAPP.equals(params.productType)) {
                list.addAll(owned.values());
            }
            l.onQueryPurchasesResponse(connected ? ok() : disconnected(), list);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        main.post(() -> {
            BillingResult result;
            if (!connected) {
                result = disconnected();
            } else if (owned.remove(params.purchaseToken) != null) {
                result = ok();
            } else {
                result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
            }
            l.onConsumeResponse(result, params.purchaseToken);
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    private static boolean ownedProduct(String productId) {
        for (Purchase p : owned.values()) {
            if (productId.equals(p.json.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    private Purchase newPurchase(String productId, BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                    random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 1);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            json.put("acknowledged", false);
            String text = json.toString();
            return new Purchase(text, sign(text));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String json) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(json.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, JSONObject> catalog() {
        if (catalog == null) {
            catalog = new LinkedHashMap<>();
            try (InputStream in = BillingClient.class.getResourceAsStream("products.json")) {
                JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject product = array.getJSONObject(i);
                    catalog.put(product.getString("productId"), product);
                }
            } catch (Exception e) {
                throw new IllegalStateException("billing stand-in: products.json", e);
            }
        }
        return catalog;
    }
}
