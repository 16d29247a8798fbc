package com.telsaro.android;

import com.telsaro.AppActivity;
import com.telsaro.android.plugins.PurchasesPlugin;
import com.telsaro.android.plugins.YooKassaPlugin;
import com.telsaro.yandexads.YandexAdsPlugin;

/**
 * Adds the store's purchases, the YooKassa widget and Yandex ads; YooKassaPlugin learns from
 * onStart and onResume that its widget was left.
 */
public abstract class AndroidAppActivity extends AppActivity {

    private YooKassaPlugin yooKassa;

    @Override
    protected void initPlugins() {
        super.initPlugins();

        // Kept in a field, unlike the other plugins, because the lifecycle callbacks below must
        // reach it.
        yooKassa = new YooKassaPlugin(webView, this);

        makePluginCallable("PurchasesPlugin", new PurchasesPlugin(webView, this));
        makePluginCallable("YooKassaPlugin", yooKassa);
        makePluginCallable("YandexAdsPlugin", new YandexAdsPlugin(webView, this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        yooKassa.onMainActivityStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After openWidget, the first pause and resume report widgetClosed to the page once; a
        // later pause and resume report nothing.
        yooKassa.onMainActivityResume();
    }
}
