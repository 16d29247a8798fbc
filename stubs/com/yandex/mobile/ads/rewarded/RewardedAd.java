// Stand-in for Yandex Mobile Ads' RewardedAd: showing it reports, on the main thread, shown, an
// impression with a revenue of 0, the reward, then dismissed.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private RewardedAdEventListener listener;

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            listener.onAdShown();
            listener.onAdImpression(new ImpressionData("{\"revenue\":\"0\"}"));
            listener.onRewarded(new Reward(0, ""));
            listener.onAdDismissed();
        });
    }
}
