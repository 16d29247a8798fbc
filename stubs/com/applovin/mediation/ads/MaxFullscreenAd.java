// Stand-in for AppLovin MAX's full-screen ads: on the main thread a load gives a blank ad; showing
// it reports displayed, a revenue of 0, the reward where the listener takes one, then hidden.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

abstract class MaxFullscreenAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MaxAd ad;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready = false;

    MaxFullscreenAd(String adUnitId) {
        ad = new BlankAd(adUnitId);
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    /**
     * Always succeeds with the blank ad, unlike MAX, which fetches an ad over the network and can
     * report onAdLoadFailed.
     */
    public void loadAd() {
        handler.post(() -> {
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
            }
            listener.onAdHidden(ad);
        });
    }

    private static class BlankAd implements MaxAd {
        private final String adUnitId;

        BlankAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public String getNetworkName() {
            return null;
        }

        public String getPlacement() {
            return null;
        }

        public String getCreativeId() {
            return null;
        }

        public String getDspName() {
            return null;
        }

        /**
         * Always 0 here, whereas MAX reports the revenue an ad earned.
         */
        public double getRevenue() {
            return 0;
        }
    }
}
