/*
 * Hosts the game in the shared Android activity and supplies TriPeaks settings through one static
 * config instance.
 */
package com.telsaro.tripeaks;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.IAppConfig;

public class TriPeaksAppActivity extends AndroidAppActivity {
    @Override
    public IAppConfig getAppConfig() {
        return TriPeaksAppConfig.INSTANCE;
    }
}
