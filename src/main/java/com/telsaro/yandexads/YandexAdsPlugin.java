/*
 * Bridges Yandex rewarded video ads to the web page. init stores the ad unit id and creates the
 * loader on the main thread; cacheRewarded loads an ad into rewardedAd, and show plays it. Results
 * reach JavaScript as named native events rather than callbacks, except that init calls back once
 * the loader exists. Two flags guard against re-entry: isRewardedAdLoading blocks overlapping
 * loads until the load listener clears it, and isAdRunning blocks a second show until the ad is
 * dismissed or fails. init must run before cacheRewarded, since the loader only exists after it.
 */
package com.telsaro.yandexads;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAdsPlugin extends AndroidWebViewPlugin {
    private static final String TAG = YandexAdsPlugin.class.getSimpleName();

    /**
     * The only ad name this plugin serves; show rejects any other name.
     */
    private static final String REWARDED = "rewarded";

    private RewardedAdLoader rewardedAdLoader;
    /**
     * Holds the last loaded ad. Nothing here clears it after it is shown, so a later show without
     * a new cache uses this same object.
     */
    private RewardedAd rewardedAd = null;
    private Boolean isRewardedAdLoading = false;
    private Boolean isAdRunning = false;
    private String adUnitId = "";

    public YandexAdsPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void init(final JsCallContext context, JSONObject data) throws JSONException {
        Log.d(TAG, "init " + adUnitId);
        // Throws JSONException when adUnitId is missing, before any loader is created.
        adUnitId = data.getString("adUnitId");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                rewardedAdLoader = new RewardedAdLoader(activity);
                rewardedAdLoader.setAdLoadListener(rewardedAdLoadListener);
                Log.d(TAG, "SDK initialized");
                callJSCallback(context);
            }
        });
    }

    public void cacheRewarded(final JsCallContext context) throws JSONException {
        Log.d(TAG, "cacheRewarded");
        // A second cacheRewarded while a load is in flight gets an event instead of starting
        // another load.
        if (isRewardedAdLoading) {
            onNativeEvent("YandexAdsPlugin.onAdAlreadyLoading",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
            return;
        }
        // Set before posting to the main thread, so a call arriving in between is already
        // rejected.
        isRewardedAdLoading = true;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Each load builds a fresh request from the current adUnitId, and the result comes
                // back through rewardedAdLoadListener.
                final AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(adUnitId).build();
                rewardedAdLoader.loadAd(adRequestConfiguration);
            }
        });
    }

    public void show(final JsCallContext context, JSONObject data) throws JSONException {
        final String name = data.getString("name");
        Log.d(TAG, "show " + name);
        if (isAdRunning) {
            onNativeEvent("YandexAdsPlugin.onAdAlreadyRunning",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
            return;
        }
        // Claimed before the main-thread check, so rapid repeated show calls are refused even when
        // no ad is loaded yet.
        isAdRunning = true;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Any name other than rewarded, or no loaded ad, releases the flag at once and
                // reports a failure event.
                if (rewardedAd != null && REWARDED.equals(name)) {
                    rewardedAd.show(activity);
                } else {
                    isAdRunning = false;
                    Log.d(TAG, "failed to show " + name);
                    onNativeEvent("YandexAppAds.onAdFailedToShow",
                        Utils.jsonOf(
                            "name", name
                        )
                    );
                }
            }
        });
    }

    private final RewardedAdLoadListener rewardedAdLoadListener = new RewardedAdLoadListener() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            // Detaches the old ad's listener so that events from a replaced ad no longer reach
            // this plugin.
            if (YandexAdsPlugin.this.rewardedAd != null) {
                YandexAdsPlugin.this.rewardedAd.setAdEventListener(null);
            }

            YandexAdsPlugin.this.rewardedAd = rewardedAd;
            YandexAdsPlugin.this.rewardedAd.setAdEventListener(rewardedAdEventListener);

            isRewardedAdLoading = false;

            Log.d(TAG, "onAdLoaded");
            onNativeEvent("YandexAppAds.onAdLoaded",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            // Cleared in both load outcomes, so a failed load never blocks later cacheRewarded
            // calls.
            isRewardedAdLoading = false;
            Log.d(TAG, "onAdFailedToLoad - " + adRequestError.getCode() + " - " + adRequestError.getDescription());

            onNativeEvent("YandexAppAds.onAdFailedToLoad",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
        }
    };

    private final RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {
        @Override
        public void onAdShown() {
            Log.d(TAG,"The ad was shown.");

            onNativeEvent("YandexAppAds.onAdOpened",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            isAdRunning = false;
            Log.d(TAG, "onAdFailedToShow - " + adError.getDescription());

            onNativeEvent("YandexAppAds.onAdFailedToShow",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
        }

        @Override
        public void onAdDismissed() {
            // Both failure and dismissal free isAdRunning; after a successful show the flag stays
            // set until the user closes the ad.
            isAdRunning = false;
            Log.d(TAG,"The ad was dismissed.");

            onNativeEvent("YandexAppAds.onAdClosed",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
        }

        @Override
        public void onAdClicked() {
            Log.d(TAG,"The ad was clicked.");
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {
            Log.d(TAG,"The ad impression was tracked. impressionData - " + impressionData);

            // Raw impression data is passed on unchanged; when the SDK gives none, the string
            // "null" is sent instead.
            onNativeEvent("YandexAppAds.onAdImpression",
                Utils.jsonOf(
                    "name", REWARDED,
                    "data", impressionData != null ? impressionData.getRawData() : "null"
                )
            );
        }

        @Override
        public void onRewarded(Reward reward) {
            String rewardType = reward.getType();
            int amount = reward.getAmount();

            Log.d(TAG,"Rewarded onRewarded - " + amount + " " + rewardType);

            // The reward's type and amount are only logged; the page receives just the ad name.
            onNativeEvent("YandexAppAds.onReward",
                Utils.jsonOf(
                    "name", REWARDED
                )
            );
        }
    };
}
