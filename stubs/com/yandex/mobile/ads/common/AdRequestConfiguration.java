// Stand-in for Yandex Mobile Ads' AdRequestConfiguration.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {

    public static class Builder {
        /**
         * Drops the ad unit ID, which the Yandex builder keeps.
         */
        public Builder(String adUnitId) {
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration();
        }
    }
}
