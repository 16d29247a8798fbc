/*
 * Supplies the base activity with this app's debug flag, layout, web view id and theme, all taken
 * from generated build constants and resources.
 */
package com.telsaro.tripeaks;

import com.telsaro.base.IAppConfig;

public class TriPeaksAppConfig implements IAppConfig {
    public final static TriPeaksAppConfig INSTANCE = new TriPeaksAppConfig();

    @Override
    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    public int getWebViewId() {
        return R.id.webview;
    }

    @Override
    public int getAppTheme() {
        return R.style.AppTheme;
    }
}
