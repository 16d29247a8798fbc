/*
 * Bridges a WebView's JavaScript to the Play Billing library so the page can connect, load
 * products, buy, restore and consume or acknowledge purchases. connect must run first because it
 * creates the billing client that every other call uses. loadProducts and loadSubscriptions fill
 * productDetailsMap, and purchase, the type checks and the JSON conversion all depend on that
 * cache. purchase parks the JS context and product id in fields, and onPurchasesUpdated later
 * answers through callPurchaseResultCallback. restore and the consume paths query owned purchases
 * and track order ids in two maps so that work on the same order is not started twice.
 */
package com.telsaro.android.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PurchasesPlugin extends AndroidWebViewPlugin implements PurchasesUpdatedListener {

    private final static String TAG = PurchasesPlugin.class.getSimpleName();

    /**
     * Cache of product details keyed by product id, filled only by the product-details callback
     * and never cleared. purchase refuses ids missing here, and isConsumable and isSubscription
     * return false for them, so every type decision depends on an earlier load.
     */
    private final Map<String, ProductDetails> productDetailsMap = new ConcurrentHashMap<>();
    /**
     * Order ids whose consume or acknowledge request has been sent. An entry is added before the
     * async call so that a repeat call skips that order, and restore refuses to run while the map
     * holds any entry.
     */
    private final Map<String, Boolean> consumePurchaseProcessing = new ConcurrentHashMap<>();
    /**
     * Order ids whose consumption returned OK; restore skips them so a consumed item is not
     * offered to the page again.
     */
    private final Map<String, Boolean> consumedPurchases = new ConcurrentHashMap<>();
    /**
     * Created lazily in connect on the UI thread. purchase, restore and loadSubscriptionsTokens
     * check it for null and readiness, but _loadProducts, consumeSubscriptions and the JS
     * consumePurchase call it directly, so connect must have created it first.
     */
    private BillingClient client = null;
    /**
     * JS context of the purchase in flight, set by purchase and cleared by
     * callPurchaseResultCallback so the page gets a single answer per purchase.
     */
    private JsCallContext onPurchaseResultContext;
    /**
     * Product id of the purchase in flight, empty when none; restore treats a non-empty value as
     * "purchasing now", and onPurchasesUpdated matches incoming purchases against it.
     */
    private String purchaseProductId = "";

    public PurchasesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * The context is never answered; the page learns the connection state only through
     * WebViewPayments.updateConnected events, which may also arrive later when the service
     * disconnects.
     */
    @SuppressWarnings("unused")
    public void connect(final JsCallContext context, JSONObject params) throws JSONException {
        Log.d(TAG, "Connect method...");

        // Client creation and startConnection run on the UI thread, so this method returns before
        // the client exists and callers cannot rely on it synchronously.
        activity.runOnUiThread(() -> {
            if (client == null) {
                // The client is built once and reused on later connect calls; registering this
                // object as listener routes every purchase result to onPurchasesUpdated.
                client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(PurchasesPlugin.this).build();
            }

            if (client.isReady()) {
                onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", true));
                return;
            }

            Log.d(TAG, "BillingClient: Start connection...");
            // No reconnect is attempted here; after a disconnect event the page has to call
            // connect again, which reuses the existing client.
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int code = billingResult.getResponseCode();
                    String message = billingResult.getDebugMessage();

                    Log.d(TAG, "onBillingSetupFinished: code=" + code + "; message=" + message);

                    if (code == BillingClient.BillingResponseCode.OK) {
                        onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", true));
                    } else {
                        onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", false));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconected");
                    onNativeEvent("WebViewPayments.updateConnected", Utils.jsonOf("connected", false));
                }
            });
        });
    }

    @SuppressWarnings("unused")
    public void loadProducts(final JsCallContext context, JSONObject params) {
        _loadProducts(context, "consumable", params);
    }

    @SuppressWarnings("unused")
    public void loadSubscriptions(final JsCallContext context, JSONObject params) {
        _loadProducts(context, "subscription", params);
    }

    /**
     * Sends one product-details query for all ids with the given type and answers the page
     * asynchronously with the products returned. Any exception before the query, such as a missing
     * productIds key or a null client, is only recorded to Crashlytics and the context is never
     * answered.
     */
    private void _loadProducts(final JsCallContext context, String type, JSONObject params) {
        Log.d(TAG, "_loadProducts - " + type);
        try {
            // The ids arrive as one comma-separated string, e.g. "coins_100,coins_500" becomes two
            // ids; nothing is trimmed, so "a, b" yields " b" with its space.
            List<String> productIds = new ArrayList<>(Arrays.asList(params.getString("productIds").split(",")));

            if (productIds.isEmpty()) {
                callJSCallback(context, CODE_FAILED);
                return;
            }

            // Map the JS-side product type onto the billing library's product type
            final String billingClientType = TextUtils.equals("subscription", type) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : productIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(billingClientType).build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            // Each returned product is cached before the page is answered, so a purchase started
            // from the callback's result finds its details; ids the store did not return are
            // simply absent from the list.
            client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                    Log.d(TAG, "queryProductDetailsAsync " + type + "response code = " + billingResult.getResponseCode() + "; message = " + billingResult.getDebugMessage());

                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        String errorMessage = getDescriptionOfError(billingResult);
                        String debugMessage = billingResult.getDebugMessage();
                        Log.d(TAG, "loadProducts failure - " + errorMessage + " - " + debugMessage);
                        callJSCallback(context, CODE_FAILED);
                        return;
                    }

                    for (ProductDetails productDetails : productDetailsList) {
                        productDetailsMap.put(productDetails.getProductId(), productDetails);
                    }

                    JSONArray detailsJSON = new JSONArray();
                    for (ProductDetails productDetails : productDetailsList) {
                        detailsJSON.put(convertProductDetailsToJson(productDetails));
                        Log.d(TAG, "details = " + productDetails);
                    }

                    Log.d(TAG, "loadProductsSuccess - " + billingResult.getResponseCode() + " - " + type);
                    callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("products", detailsJSON));
                }
            });

            // Subscriptions also trigger acknowledgement of owned, unacknowledged subscriptions.
            // This runs alongside the details query, so consumePurchase sees whatever is cached at
            // that moment, and an id that is not a cached INAPP product takes the acknowledge
            // branch.
            if (TextUtils.equals("subscription", type)) {
                consumeSubscriptions();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Answers with purchaseToken, productId and packageName for each subscription purchase the
     * client reports, skipping purchases without a product; a JSONException is recorded and leaves
     * the context unanswered.
     */
    @SuppressWarnings("unused")
    public void loadSubscriptionsTokens(final JsCallContext context) throws JSONException {
        Log.d(TAG, "loadSubscriptionsTokens start");
        if (client == null || !client.isReady()) {
            Log.e(TAG, "loadSubscriptionsTokens - client is null or not read");
            callJSCallback(context, CODE_FAILED);
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                    Log.d(TAG, "loadSubscriptionsTokens length " + purchaseList.size());
                    try {
                        JSONArray subscriptions = new JSONArray();
                        for (Purchase purchase : purchaseList) {
                            Log.d(TAG, "loadSubscriptionsTokens purchase " + purchase.getOriginalJson());
                            String productId = getProductId(purchase);

                            if (TextUtils.isEmpty(productId)) {
                                continue;
                            }

                            JSONObject subscription = new JSONObject();
                            subscription.put("purchaseToken", purchase.getPurchaseToken());
                            subscription.put("productId", productId);
                            subscription.put("packageName", purchase.getPackageName());
                            subscriptions.put(subscription);
                        }
                        callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchases", subscriptions));
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    Log.d(TAG, "onQueryPurchasesResponse error - " + getDescriptionOfError(billingResult));
                    callJSCallback(context, CODE_FAILED);
                }
            }
        });
    }

    /**
     * Only the first product of a purchase is used, so a multi-product purchase is reduced to it;
     * returns null for an empty list, which callers test with TextUtils.isEmpty.
     */
    private String getProductId(Purchase purchase) {
        List<String> products = purchase.getProducts();
        Log.d(TAG, "getProductId - " + products.toString());
        return !products.isEmpty() ? products.get(0) : null;
    }

    /**
     * Both fields are cleared before calling back, so a second result for the same purchase finds
     * a null context and is dropped; clearing the product id also lets restore run again. When no
     * context is stored, nothing is cleared.
     */
    private void callPurchaseResultCallback(int result, Object arg) {
        final JsCallContext context = onPurchaseResultContext;
        if (context != null) {
            onPurchaseResultContext = null;
            purchaseProductId = "";
            callJSCallback(context, result, arg);
        }
    }

    /**
     * Requires a ready client and cached details for the product. The context and product id are
     * stored before launching the flow because the outcome arrives later in onPurchasesUpdated; a
     * non-OK launch result answers FAILED at once.
     */
    @SuppressWarnings("unused")
    public void purchase(final JsCallContext context, JSONObject params) throws JSONException {
        if (client == null || !client.isReady()) {
            Log.e(TAG, "client is null or not ready");
            callJSCallback(context, CODE_FAILED);
            return;
        }

        String productId = params.getString("productId");
        ProductDetails productDetails = productDetailsMap.get(productId);

        if (productDetails == null) {
            Log.e(TAG, "cant find product details:" + productId);
            callJSCallback(context, CODE_FAILED);
            return;
        }

        purchaseProductId = productId;
        onPurchaseResultContext = context;

        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);

        // A subscription purchase needs an offer token; the first offer is used, or an empty
        // string when the product has none.
        if ((isSubscription(productId))) {
            productParams.setOfferToken(getFirstOfferToken(productDetails));
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(new ArrayList<>(Arrays.asList(productParams.build()))).build();

        BillingResult result = client.launchBillingFlow(activity, billingFlowParams);

        Log.d(TAG, "launchBillingFlow result code:" + result.getResponseCode() + "; message=" + result.getDebugMessage());

        // When the item is already owned, a subscription is acknowledged, while any other product
        // asks the page to restore. Control then falls through to the next check, which also
        // answers FAILED because the code is not OK.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (isSubscription(productId)) {
                consumeSubscriptions();
            } else {
                onNativeEvent("WebViewPayments.requestRestore");
            }
        }

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "purchase error - " + getDescriptionOfError(result));
            callPurchaseResultCallback(CODE_FAILED, null);
        }
    }

    /**
     * Returns without answering while the client is not ready, a purchase is in flight or any
     * consume is pending. Otherwise it answers with at most one purchase, the first purchased
     * consumable that has a token and is neither being processed nor consumed; if none qualifies
     * or the query fails, the context stays unanswered.
     */
    @SuppressWarnings("unused")
    public synchronized void restore(final JsCallContext context) throws JSONException {
        Log.d(TAG, "restore start");
        if (client == null || !client.isReady()) {
            Log.d(TAG, "restore error - client is null or not ready");
            return;
        }
        if (!TextUtils.isEmpty(purchaseProductId)) {
            Log.d(TAG, "restore error - purchasing now");
            return;
        }
        if (!consumePurchaseProcessing.isEmpty()) {
            Log.d(TAG, "restore error - consume now");
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "restore error - get purchases list error " + getDescriptionOfError(billingResult));
                    return;
                }

                Log.d(TAG, "restore purchases list length - " + purchaseList.size());

                for (Purchase purchase : purchaseList) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "restore " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                        continue;
                    }

                    String productId = getProductId(purchase);
                    if (TextUtils.isEmpty(productId)) {
                        continue;
                    }

                    // These checks keep a purchase that is being consumed, or was consumed in this
                    // session, from being handed to the page twice.
                    boolean isProcessing = consumePurchaseProcessing.containsKey(purchase.getOrderId());
                    boolean isConsumed = consumedPurchases.containsKey(purchase.getOrderId());

                    // isConsumable needs cached details, so restore finds nothing until the INAPP
                    // products have been loaded.
                    if (!isConsumable(productId) || isProcessing || isConsumed || TextUtils.isEmpty(purchase.getPurchaseToken())) {
                        continue;
                    }

                    JSONObject purchaseJson = convertPurchaseToJson(purchase);
                    Log.d(TAG, "restore result - '" + purchaseJson + "'");
                    callJSCallback(context, CODE_SUCCEED, Utils.jsonOf("purchase", purchaseJson));

                    break;
                }
            }
        });
    }

    /**
     * False for ids not loaded through loadProducts, as well as for subscriptions.
     */
    private boolean isConsumable(String productId) {
        ProductDetails productDetails = productDetailsMap.get(productId);
        return productDetails != null && BillingClient.ProductType.INAPP.equals(productDetails.getProductType());
    }

    private boolean isSubscription(String productId) {
        ProductDetails productDetails = productDetailsMap.get(productId);
        return productDetails != null && BillingClient.ProductType.SUBS.equals(productDetails.getProductType());
    }

    /**
     * Short text for log lines only; OK maps to an empty string and unlisted codes to "error code
     * N".
     */
    private String getDescriptionOfError(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: return "";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "billing unavailable";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "feature not support";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "developer error";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "item unavailable";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "item already owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "item not owned";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "service unavailable";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "service disconnected";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: return "service timeout";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "user canceled";
            default: return "error code " + result.getResponseCode();
        }
    }

    /**
     * Receives every purchase update from the client, not only those from purchase. Order of
     * outcomes: USER_CANCELED gives CANCELLED, any other non-OK code or a null list gives FAILED,
     * a PURCHASED entry for purchaseProductId gives SUCCEED, and otherwise a matching entry in
     * another state gives PENDING. For example, with "coins_100" in flight and the list holding
     * coins_100 in PENDING state, the page gets CODE_PENDING with that purchase.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + code + "; message=" + billingResult.getDebugMessage());

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "onPurchasesUpdated purchase - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
            }
        }

        if (BillingClient.BillingResponseCode.USER_CANCELED == code) {
            Log.d(TAG, "User canceled the purchase");
            callPurchaseResultCallback(CODE_CANCELLED, null);
        } else if (code != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onPurchasesUpdated error - " + getDescriptionOfError(billingResult));
            callPurchaseResultCallback(CODE_FAILED, null);
        } else {
            if (purchases == null) {
                Log.d(TAG, "onPurchasesUpdated null purchases");
                callPurchaseResultCallback(CODE_FAILED, null);
            } else {
                // A purchased match is searched for across the whole list before any pending
                // match, so a completed purchase wins even if a pending entry comes first.
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "onPurchasesUpdated - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());

                    if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && purchase.getProducts().contains(purchaseProductId)) {
                        JSONObject purchaseJSON = convertPurchaseToJson(purchase);
                        callPurchaseResultCallback(CODE_SUCCEED, Utils.jsonOf("purchase", purchaseJSON));
                        Log.d(TAG, "onPurchasesUpdated Success " + purchaseJSON);
                        return;
                    }
                }
                for (Purchase purchase : purchases) {
                    if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState() && purchase.getProducts().contains(purchaseProductId)) {
                        Log.d(TAG, "onPurchasesUpdated pending - " + purchase.getOrderId() + " purchaseState - " + purchase.getPurchaseState());
                        JSONObject purchaseJSON = convertPurchaseToJson(purchase);
                        callPurchaseResultCallback(CODE_PENDING, Utils.jsonOf("purchase", purchaseJSON));
                        return;
                    }
                }

                // With no purchase in flight, an update carrying a purchased consumable makes the
                // page run restore through the requestRestore event instead of being answered
                // directly.
                if (TextUtils.isEmpty(purchaseProductId)) {
                    for (Purchase purchase : purchases) {
                        if (Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() && isConsumable(getProductId(purchase))) {
                            Log.d(TAG, "found purchased - " + purchase.getOrderId() + ", start restore");
                            onNativeEvent("WebViewPayments.requestRestore");
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts from the cached product JSON (title, description, price) when the product is known,
     * then adds orderId, purchaseState and the parsed original purchase JSON as receipt; if
     * parsing fails, the keys already put remain and the object is still returned.
     */
    private JSONObject convertPurchaseToJson(Purchase purchase) {
        String productId = getProductId(purchase);
        ProductDetails productDetails = productDetailsMap.get(productId);
        JSONObject purchaseJSON;
        if (productDetails != null) {
            purchaseJSON = convertProductDetailsToJson(productDetails);
        } else {
            purchaseJSON = new JSONObject();
        }

        try {
            purchaseJSON.put("orderId", purchase.getOrderId());
            purchaseJSON.put("purchaseState", purchase.getPurchaseState());
            purchaseJSON.put("receipt", new JSONObject(purchase.getOriginalJson()));
        } catch (JSONException e) {
            Log.e(TAG, "convertPurchaseToJson " + purchase.getOrderId() + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return purchaseJSON;
    }

    /**
     * Price fields come from the one-time offer when present and are then overwritten by the
     * subscription's last pricing phase, so a subscription always reports its subscription price.
     */
    private JSONObject convertProductDetailsToJson(ProductDetails inputProductDetails) {
        JSONObject resultProductDetails = new JSONObject();
        try {
            resultProductDetails.put("title", inputProductDetails.getTitle());
            resultProductDetails.put("description", inputProductDetails.getDescription());
            resultProductDetails.put("productId", inputProductDetails.getProductId());

            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetailsList = inputProductDetails.getOneTimePurchaseOfferDetails();
            if (oneTimePurchaseOfferDetailsList != null) {
                resultProductDetails.put("price", oneTimePurchaseOfferDetailsList.getFormattedPrice());
                resultProductDetails.put("price_amount_micros", oneTimePurchaseOfferDetailsList.getPriceAmountMicros());
                resultProductDetails.put("price_currency_code", oneTimePurchaseOfferDetailsList.getPriceCurrencyCode());
            }

            ProductDetails.PricingPhase pricePhase = getLastPricingPhase(inputProductDetails);
            if (pricePhase != null) {
                resultProductDetails.put("price", pricePhase.getFormattedPrice());
                resultProductDetails.put("price_amount_micros", pricePhase.getPriceAmountMicros());
                resultProductDetails.put("price_currency_code", pricePhase.getPriceCurrencyCode());
            }
        } catch (JSONException e) {
            Log.e(TAG, "convertProductDetailsToJson " + inputProductDetails.getName() + " error", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return resultProductDetails;
    }

    /**
     * Takes the last offer and its last pricing phase; phases are listed in time order, so for a
     * free trial followed by a monthly charge the monthly price is chosen. Returns null for
     * products without subscription offers.
     */
    private ProductDetails.PricingPhase getLastPricingPhase(final ProductDetails productDetails) {
        final List<ProductDetails.SubscriptionOfferDetails> subsDetailsList = productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
        if (subsDetailsList != null && !subsDetailsList.isEmpty()) {
            final ProductDetails.SubscriptionOfferDetails offerDetails = subsDetailsList.get(subsDetailsList.size() - 1);
            final List<ProductDetails.PricingPhase> pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
            if (!pricingPhases.isEmpty()) {
                return pricingPhases.get(pricingPhases.size() - 1);
            }
        }
        return null;
    }

    private String getFirstOfferToken(final ProductDetails productDetails) {
        final List<ProductDetails.SubscriptionOfferDetails> subsDetailsList = productDetails != null ? productDetails.getSubscriptionOfferDetails() : null;
        if (subsDetailsList != null && !subsDetailsList.isEmpty()) {
            return subsDetailsList.get(0).getOfferToken();
        }
        return "";
    }

    /**
     * Queries subscription purchases and passes each purchased, unacknowledged one to
     * consumePurchase, which acknowledges it because subscriptions are never cached as INAPP. The
     * synchronized modifier covers only issuing the query, not the callback.
     */
    private synchronized void consumeSubscriptions() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
                    Log.d(TAG, "consumeSubscriptions " + purchaseList.size());
                    for (Purchase purchase : purchaseList) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                            consumePurchase(purchase);
                        }
                    }
                } else {
                    Log.d(TAG, "consumeSubscriptions error - " + getDescriptionOfError(billingResult));
                }
            }
        });
    }

    /**
     * orderId is required (getString throws when it is missing), while productId is optional; an
     * empty or unknown id is not a subscription and takes the INAPP path. The context is never
     * answered.
     */
    @SuppressWarnings("unused")
    public void consumePurchase(final JsCallContext context, JSONObject params) throws JSONException {
        final String orderId = params.getString("orderId");
        final String productId = params.optString("productId");
        Log.d(TAG, "consumePurchase - " + orderId + " - " + productId);
        if (isSubscription(productId)) {
            consumeSubscriptions();
        } else {
            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            client.queryPurchasesAsync(queryParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "consumePurchase - get purchases list error " + getDescriptionOfError(billingResult));
                        return;
                    }

                    Log.d(TAG, "consumePurchase purchases list length - " + purchaseList.size());

                    // Only purchases with exactly this order id are consumed; if none match,
                    // nothing happens.
                    for (Purchase purchase : purchaseList) {
                        if (TextUtils.equals(purchase.getOrderId(), orderId)) {
                            consumePurchase(purchase);
                        }
                    }
                }
            });
        }
    }

    /**
     * Skips purchases without a product or token, ones already in progress and any not in
     * PURCHASED state. A cached INAPP product is consumed; anything else is acknowledged if it is
     * not already. The order id is recorded before each async call so that overlapping calls skip
     * it.
     */
    private synchronized void consumePurchase(final Purchase purchase) {
        final String productId = getProductId(purchase);
        final String purchaseToken = purchase.getPurchaseToken();

        final String orderId = purchase.getOrderId();

        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(purchaseToken) || consumePurchaseProcessing.containsKey(orderId) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        if (isConsumable(productId)) {
            consumePurchaseProcessing.put(orderId, true);
            Log.d(TAG, "consumePurchase to consume product " + orderId);

            final ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

            client.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                    // The entry is removed whatever the result, so a failed consumption can be
                    // tried again; only an OK result marks the order consumed.
                    consumePurchaseProcessing.remove(orderId);
                    Log.d(TAG, "consume product " + orderId + " response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        consumedPurchases.put(orderId, true);
                    }
                }
            });
        } else {
            Log.d(TAG, "consumePurchase state - " + purchase.getPurchaseState() + " isAcknowledged - " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                consumePurchaseProcessing.put(orderId, true);
                Log.d(TAG, "to consume subscription " + orderId);

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                client.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        // The key is kept with false instead of being removed, so later
                        // containsKey checks go on skipping this order whatever the result was.
                        consumePurchaseProcessing.put(orderId, false);
                        Log.d(TAG, "consume subscription response code:" + billingResult.getResponseCode() + ";message=" + billingResult.getDebugMessage());
                    }
                });
            }
        }
    }
}
