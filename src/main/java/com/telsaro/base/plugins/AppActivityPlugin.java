/*
 * Answers page requests about the app and the device, and can close the app. getAppSettings
 * collects the device name, Android version, default language, audio plugin availability and idfa
 * into one JSON object for the callback.
 */
package com.telsaro.base.plugins;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppActivityPlugin extends AndroidWebViewPlugin {

    private static final String TAG = "AppActivityPlugin";

    public AppActivityPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void closeApplication(JsCallContext callContext) {
        // finishAffinity closes every activity in the task, and System.exit then ends the process,
        // so no callback is sent.
        activity.finishAffinity();
        System.exit(0);
    }

    public void getLastConsoleMessages(JsCallContext callContext) {
        Iterable<String> messages = activity.getLastConsoleMessages();

        // Joins the activity's stored console messages into one string with " - " between them.
        String data = TextUtils.join(" - ", messages);
        callJSCallback(callContext, CODE_SUCCEED, Utils.jsonOf("consoleMessages", data));
    }

    public void getAppSettings(JsCallContext callContext) {
        Map<String, Object> map = new HashMap<>();

        map.put("deviceName", getDeviceName());
        map.put("deviceVersion", getAndroidVersion());
        map.put("defaultLanguage", getDefaultLanguage());
        map.put("audioPluginAvailable", activity.isAudioPluginAvailable());
        map.put("idfa", activity.getIdfa());

        callJSCallback(callContext, CODE_SUCCEED, Utils.convertMapToJson(map));
    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getDeviceName() {
        Locale locale = Locale.getDefault();

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check ignores case: manufacturer "abc" with model "ABC 10" returns "ABC 10", while
        // model "X1" returns "abc X1".
        if (model.toLowerCase(locale).startsWith(manufacturer.toLowerCase(locale))) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private String getDefaultLanguage() {
        // Returns the language code of the device's default locale, for example "en".
        return Locale.getDefault().getLanguage();
    }
}
