/*
 * Connects Yandex rewarded video ads to JavaScript running in a WebView. init stores the ad unit
 * id and creates the loader, cache asks that loader for an ad, and show displays the ad kept from
 * the latest successful load. Load results and show lifecycle changes go back to the page as named
 * native events, while clicks and impressions are only logged. init must run before cache and
 * show, because they rely on the loader and the ad unit id that init sets.
 */
package com.telsaro.android.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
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

    private static final String TAG = "YandexAdsPlugin";

    private static final String REWARDED = "rewarded";

    private String adUnitId = "";

    private RewardedAd rewardedAd = null;
    private RewardedAdLoader rewardedAdLoader;

    public YandexAdsPlugin(WebView webView, BaseAppActivity baseAppActivity) {
        super(webView, baseAppActivity);
    }

    public void init(final JSONObject data, final String callback) throws JSONException {
        Log.d(TAG, "init " + adUnitId);
        // getString throws if adUnitId is absent, so the loader is never created and the
        // JavaScript callback is never called.
        adUnitId = data.getString("adUnitId");
        rewardedAdLoader = new RewardedAdLoader(activity);
        // The listener is attached once here, so each later loadAd call reports its result through
        // rewardedAdLoadListener.
        rewardedAdLoader.setAdLoadListener(rewardedAdLoadListener);
        Log.d(TAG, "SDK initialized");
        callJSCallback(callback);
    }

    public void cache(final JSONObject data) throws JSONException {
        String name = data.getString("name");

        Log.d(TAG, "cache " + name);

        // Only the name rewarded is supported. Any other name is reported as a load failure with
        // code 2 by calling the listener directly, so the SDK is never contacted.
        if (!REWARDED.equals(name)) {
            rewardedAdLoadListener.onAdFailedToLoad(new AdRequestError(2, "only rewarded video available"));
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // adUnitId is read when the runnable runs on the main thread, not when cache is
                // called.
                AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(adUnitId).build();
                rewardedAdLoader.loadAd(adRequestConfiguration);
            }
        });
    }

    /**
     * Holds the result of the most recent load in the shared rewardedAd field, which show later
     * reads.
     */
    private RewardedAdLoadListener rewardedAdLoadListener = new RewardedAdLoadListener() {

        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            // The ad was loaded successfully. Now you can show loaded ad.
            if (YandexAdsPlugin.this.rewardedAd != null) {
                YandexAdsPlugin.this.rewardedAd.setAdEventListener(null);
            }
            // Only the newest ad is kept. Detaching the replaced ad's listener first stops its
            // events from reaching the page.
            YandexAdsPlugin.this.rewardedAd = rewardedAd;
            YandexAdsPlugin.this.rewardedAd.setAdEventListener(YandexAdsPlugin.this.rewardedAdEventListener);

            Log.d(TAG, "onAdLoaded");
            onNativeEvent("YandexAppAds.onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            Log.d(TAG, "onAdFailedToLoad - " + adRequestError.getCode() + " - " + adRequestError.getDescription());

            onNativeEvent("YandexAppAds.onAdFailedToLoad");
        }
    };

    /**
     * Maps SDK show lifecycle callbacks to page event names, so onAdShown becomes onAdOpened and
     * onAdDismissed becomes onAdClosed.
     */
    private RewardedAdEventListener rewardedAdEventListener = new RewardedAdEventListener() {

        @Override
        public void onAdShown() {
            // Called when ad is shown.
            Log.d(TAG, "The ad was shown.");

            onNativeEvent("YandexAppAds.onAdOpened");
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            // Called when ad failed to show.
            Log.d(TAG, "onAdFailedToShow - " + adError.getDescription());

            onNativeEvent("YandexAppAds.onAdFailedToShow");
        }

        @Override
        public void onAdDismissed() {
            // Called when ad is dismissed.
            Log.d(TAG, "The ad was dismissed.");

            onNativeEvent("YandexAppAds.onAdClosed");
        }

        @Override
        public void onRewarded(Reward reward) {
            // Called when user can be rewarded.
            Log.d(TAG, "Rewarded onRewarded - " + reward.getAmount() + " " +reward.getType());

            onNativeEvent("YandexAppAds.onReward");
        }

        // Clicks produce no page event.
        @Override
        public void onAdClicked() {
            // Called when a click is recorded for an ad.
            Log.d(TAG, "The ad was clicked.");
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {
            Log.d(TAG, "The ad impression was tracked. impressionData - " + (impressionData != null ? impressionData.getRawData() : "null"));
        }
    };


    public void show(final JSONObject data) throws JSONException {
        final String name = data.getString("name");

        Log.d(TAG, "show " + name);

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A missing ad and an unsupported name both give the page the same
                // onAdFailedToShow event that an SDK show failure sends.
                if ((rewardedAd == null) || !REWARDED.equals(name)) {
                    Log.d(TAG, "failed to show " + name);
                    onNativeEvent("YandexAppAds.onAdFailedToShow");
                    return;
                }

                // The field is not cleared after showing, so it keeps this ad until a later
                // successful load replaces it.
                rewardedAd.show(activity);
            }
        });
    }
}
