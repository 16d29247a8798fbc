/*
 * Bridges the AppLovin MAX SDK to JavaScript running in a WebView. JS calls askPermission to set
 * up and initialize the SDK with the terms and privacy flow, then init to create the rewarded ad
 * and optional interstitial ad objects, then cacheRewarded or cacheInterstitial to load them, then
 * show. Results come back asynchronously through the listener fields, which turn SDK callbacks
 * into named native events carrying the ad kind under "name". Three flags shared between the entry
 * points and the listeners block overlapping loads of each kind and overlapping displays. Each
 * flag is set by an entry point and cleared by a listener callback or by a show that could not
 * start.
 */
package com.telsaro.plugins;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.telsaro.AppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinPlugin extends AndroidWebViewPlugin {
    private static final String TAG = AppLovinPlugin.class.getSimpleName();
    /**
     * Values of the "name" field, used both as keys in the init data and as the ad kind in every
     * event payload; show compares its name argument against them.
     */
    private static final String REWARDED = "rewarded";
    private static final String INTERSTITIAL = "interstitial";

    private MaxRewardedAd rewardedAd;
    private MaxInterstitialAd interstitialAd;

    /**
     * True from the moment cacheRewarded starts a load until the rewarded listener reports it
     * loaded or failed; a second cacheRewarded in between only emits onAdAlreadyLoading.
     */
    private Boolean isRewardedAdLoading = false;
    private Boolean isInterstitialAdLoading = false;
    /**
     * One flag covers both ad kinds, so only one ad of either kind is shown at a time; it is
     * cleared on hidden, on display failure, or when show finds nothing ready.
     */
    private Boolean isAdRunning = false;

    public AppLovinPlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
    }

    public void askPermission(JsCallContext context, JSONObject data) throws JSONException {
        Log.d(TAG, "askPermission");

        // Both keys must be present, or getString throws JSONException before any SDK setup
        // happens.
        String privacyUrl = data.getString("privacy");
        String termsUrl = data.getString("terms");

        // The settings are passed to getInstance below, so the terms and privacy URIs are in place
        // before initializeSdk runs.
        AppLovinSdkSettings settings = new AppLovinSdkSettings(activity);
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(privacyUrl));
        settings.getTermsAndPrivacyPolicyFlowSettings().setTermsOfServiceUri(Uri.parse(termsUrl));
        AppLovinSdk sdk = AppLovinSdk.getInstance(settings, activity);
        sdk.setMediationProvider("max");
        sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                Log.d(TAG, "askPermission - onSdkInitialized");
                // JS is answered only after initialization finishes, and then the activity's
                // consent handling is triggered.
                callJSCallback(context);
                ((AppActivity)activity).onConsentUpdate();
            }
        });
    }

    public void showMediationDebugger(JsCallContext context) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        sdk.showMediationDebugger();
    }

    public void init(JsCallContext context, JSONObject data) throws JSONException {
        // The rewarded unit id is required, since getString throws if it is missing; the
        // interstitial id is optional, and without it interstitialAd stays null, which
        // cacheInterstitial and show both check.
        String id = data.getString(REWARDED);

        Log.d(TAG, "init rewarded - " + id);
        rewardedAd = MaxRewardedAd.getInstance(id, activity);
        // The listener fields are already set at this point because field initializers run during
        // construction, before any JS call can reach init.
        rewardedAd.setListener(rewardedAdListener);
        rewardedAd.setRevenueListener(adRewardedRevenueListener);

        if (data.has(INTERSTITIAL)) {
            id = data.getString(INTERSTITIAL);
            Log.d(TAG, "init interstitial - " + id);
            interstitialAd = new MaxInterstitialAd(id, activity);
            interstitialAd.setListener(interstitialAdListener);
            interstitialAd.setRevenueListener(adInterstitialRevenueListener);
        }

        // JS is answered only after the ad objects and their listeners are wired, so load calls
        // that follow have their results delivered.
        callJSCallback(context);
    }

    public void cacheRewarded(JsCallContext context) throws JSONException {
        Log.d(TAG, "cacheRewarded ");

        // Must follow init, because rewardedAd is set there; the outcome arrives later as
        // onAdLoaded or onAdLoadFailed from rewardedAdListener, which also clears the flag.
        if (isRewardedAdLoading) {
            onNativeEvent("AppLovinPlugin.onAdAlreadyLoading", Utils.jsonOf("name", REWARDED));
        } else {
            isRewardedAdLoading = true;
            rewardedAd.loadAd();
        }
    }

    public void cacheInterstitial(JsCallContext context) throws JSONException {
        Log.d(TAG, "cacheInterstitial ");

        if (isInterstitialAdLoading) {
            onNativeEvent("AppLovinPlugin.onAdAlreadyLoading", Utils.jsonOf("name", INTERSTITIAL));
        } else if (interstitialAd == null) {
            onNativeEvent("AppLovinPlugin.onAdLoadFailed", Utils.jsonOf("name", INTERSTITIAL));
        } else {
            isInterstitialAdLoading = true;
            interstitialAd.loadAd();
        }
    }

    public void show(JsCallContext context, JSONObject data) throws JSONException {
        String name = data.getString("name");
        Log.d(TAG, "show " + name);

        // Example: with two quick show calls, the first sets the flag and posts; the second sees
        // true and gets onAdAlreadyRunning even before the first ad has appeared.
        if (isAdRunning) {
            onNativeEvent("AppLovinPlugin.onAdAlreadyRunning", Utils.jsonOf("name", name));
        } else {
            // Set before posting to the main thread so the guard already holds during the gap
            // until the runnable runs.
            isAdRunning = true;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A name matching neither kind, a missing ad object, or an ad not yet loaded
                    // all fall to the else branch; for example, a "rewarded" ad that is not ready
                    // fails the first test and then fails the second on its name.
                    if (rewardedAd != null && REWARDED.equals(name) && rewardedAd.isReady()) {
                        rewardedAd.showAd();
                    } else if (interstitialAd != null && INTERSTITIAL.equals(name) && interstitialAd.isReady()) {
                        interstitialAd.showAd();
                    } else {
                        Log.d(TAG, "failed to show " + name);
                        // Cleared here because no SDK callback will follow a show that never
                        // started.
                        isAdRunning = false;
                        onNativeEvent("AppLovinPlugin.onAdDisplayFailed", Utils.jsonOf("name", name));
                    }
                }
            });
        }
    }

    public void resetConsentFlow(JsCallContext context) {
        Log.d(TAG, "resetConsentFlow");
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        // The completion result is only logged; JS gets no callback or event from this call.
        sdk.getCmpService().showCmpForExistingUser(activity, new AppLovinCmpService.OnCompletedListener() {
            @Override
            public void onCompleted(final AppLovinCmpError error) {
                Log.d(TAG, "resetConsentFlow - " + (error == null ? "success" : error.toString()));
            }
        });
    }

    /**
     * Turns interstitial SDK callbacks into JS events tagged INTERSTITIAL, clearing
     * isInterstitialAdLoading when a load ends and isAdRunning when a display ends.
     */
    private final MaxAdListener interstitialAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d(TAG, "onAdLoaded - " + ad.toString());
            isInterstitialAdLoading = false;
            onNativeEvent("AppLovinPlugin.onAdLoaded", Utils.jsonOf("name", INTERSTITIAL));
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d(TAG, "onAdLoadFailed - " + adUnitId + " - " + error.toString());
            isInterstitialAdLoading = false;
            onNativeEvent("AppLovinPlugin.onAdLoadFailed", Utils.jsonOf("name", INTERSTITIAL));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG, "onAdDisplayed - " + ad.toString());
            // Null ad fields are sent as the text "null", so every key is present in the payload.
            onNativeEvent("AppLovinPlugin.onAdDisplayed",
                    Utils.jsonOf("name", INTERSTITIAL,
                            "adUnitId", Objects.toString(ad.getAdUnitId(), "null"),
                            "networkName", Objects.toString(ad.getNetworkName(), "null"),
                            "placement", Objects.toString(ad.getPlacement(), "null"),
                            "creativeId", Objects.toString(ad.getCreativeId(), "null"),
                            "dspName", Objects.toString(ad.getDspName(), "null")));
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG, "onAdHidden - " + ad.toString());
            // A hidden ad marks the end of a successful display, so the next show may proceed.
            isAdRunning = false;
            onNativeEvent("AppLovinPlugin.onAdHidden", Utils.jsonOf("name", INTERSTITIAL));
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG, "onAdClicked - " + ad.toString());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.d(TAG, "onAdDisplayFailed - " + ad.toString() + " - " + error.toString());
            isAdRunning = false;
            onNativeEvent("AppLovinPlugin.onAdDisplayFailed", Utils.jsonOf("name", INTERSTITIAL));
        }
    };

    /**
     * Same event mapping as the interstitial listener but tagged REWARDED, plus an onUserRewarded
     * event; the video start and completion callbacks are only logged.
     */
    private final MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d(TAG, "onAdLoaded - " + ad.toString());
            isRewardedAdLoading = false;
            onNativeEvent("AppLovinPlugin.onAdLoaded", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d(TAG, "onAdLoadFailed - " + adUnitId + " - " +  error.toString());
            isRewardedAdLoading = false;
            onNativeEvent("AppLovinPlugin.onAdLoadFailed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            Log.d(TAG, "onAdDisplayed - " + ad.toString());
            onNativeEvent("AppLovinPlugin.onAdDisplayed",
                    Utils.jsonOf("name", REWARDED,
                            "adUnitId", Objects.toString(ad.getAdUnitId(), "null"),
                            "networkName", Objects.toString(ad.getNetworkName(), "null"),
                            "placement", Objects.toString(ad.getPlacement(), "null"),
                            "creativeId", Objects.toString(ad.getCreativeId(), "null"),
                            "dspName", Objects.toString(ad.getDspName(), "null")));
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            Log.d(TAG, "onAdHidden - " + ad.toString());
            isAdRunning = false;
            onNativeEvent("AppLovinPlugin.onAdHidden", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            Log.d(TAG, "onAdClicked - " + ad.toString());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            Log.d(TAG, "onAdDisplayFailed - " + ad.toString() + " - " + error.toString());
            isAdRunning = false;
            onNativeEvent("AppLovinPlugin.onAdDisplayFailed", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            Log.d(TAG, "onUserRewarded - " + ad.toString() + " - " + reward.toString());
            // Only the ad kind goes to JS; the reward itself is logged but not passed on.
            onNativeEvent("AppLovinPlugin.onUserRewarded", Utils.jsonOf("name", REWARDED));
        }

        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
            Log.d(TAG, "onRewardedVideoStarted - " + ad.toString());
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
            Log.d(TAG, "onRewardedVideoCompleted - " + ad.toString());
        }
    };

    /**
     * Forwards the revenue of each paid rewarded impression to JS under the key "cost".
     */
    private final MaxAdRevenueListener adRewardedRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(final MaxAd ad) {
            Log.d(TAG, "onAdRevenuePaid - " + ad.toString());
            onNativeEvent("AppLovinPlugin.onAdRevenuePaid",
                    Utils.jsonOf("name", REWARDED,
                            "cost", ad.getRevenue()
                    )
            );
        }
    };

    /**
     * Same as the rewarded revenue listener but tagged INTERSTITIAL.
     */
    private final MaxAdRevenueListener adInterstitialRevenueListener = new MaxAdRevenueListener() {
        @Override
        public void onAdRevenuePaid(final MaxAd ad) {
            Log.d(TAG, "onAdRevenuePaid - " + ad.toString());
            // Ad revenue paid. Use this callback to track user revenue.
            onNativeEvent("AppLovinPlugin.onAdRevenuePaid",
                    Utils.jsonOf("name", INTERSTITIAL,
                            "cost", ad.getRevenue()
                    )
            );
        }
    };
}
