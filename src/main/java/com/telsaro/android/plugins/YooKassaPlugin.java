/*
 * Exposes to the web page an openWidget call that opens a URL in a Custom Tab and reports back
 * when the user comes back from it. openWidget launches the tab and marks the widget active. When
 * the hosting activity later starts or resumes, the flag is cleared and the page receives one
 * close event.
 */
package com.telsaro.android.plugins;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class YooKassaPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "YooKassaPlugin";

    /**
     * Tracks whether a tab is open, so the close event fires once per opening even though both
     * start and resume run on return.
     */
    private boolean widgetActive = false;

    public YooKassaPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    /**
     * args must hold a string "widgetUrl"; if it is missing, JSONException is thrown before
     * anything is launched.
     */
    public void openWidget(JsCallContext context, JSONObject args) throws JSONException {
        String widgetUrl = args.getString("widgetUrl");

        Log.d(TAG, "openWidget - " + widgetUrl);

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
            .setUrlBarHidingEnabled(true)
            .build();

        safedk_CustomTabsIntent_launchUrl(customTabsIntent, activity, Uri.parse(widgetUrl));
        setWidgetActive(true);
    }

    public void onMainActivityStart() {
        Log.d(TAG, "onMainActivityStart");
        setWidgetActive(false);
    }

    public void onMainActivityResume() {
        Log.d(TAG, "onMainActivityResume");
        setWidgetActive(false);
    }

    /**
     * Only a real change of state does anything, and only the change from true to false sends the
     * event to the page.
     */
    private void setWidgetActive(boolean active) {
        if (widgetActive == active) {
            return;
        }
        Log.d(TAG, "setWidgetActive - " + active);

        widgetActive = active;
        if (!active) {
            onNativeEvent("YooKassaPayments.widgetClosed");
        }
    }

    public static void safedk_CustomTabsIntent_launchUrl(CustomTabsIntent customTabsIntent,
            Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        customTabsIntent.launchUrl(context, uri);
    }
}
