/*
 * Forwards analytics from JavaScript to Firebase Analytics and keeps Firebase's consent settings
 * in line with the consent flags. The constructor enables collection and registers with the
 * activity for ConsentValue updates, which onConsentUpdate maps onto Firebase consent types.
 * sendBatch dispatches each JSON item, in array order, to logEvent, setScreenName or setUserID
 * according to its method field.
 */
package com.telsaro.plugins;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin extends AndroidWebViewPlugin implements ConsentPlugin.ConsentUpdateListener {
    private static final String TAG = FirebasePlugin.class.getSimpleName();
    private final FirebaseAnalytics firebase;

    public FirebasePlugin(WebView webView, AppActivity activity) {
        super(webView, activity);
        firebase = FirebaseAnalytics.getInstance(activity);
        firebase.setAnalyticsCollectionEnabled(true);
        activity.registerConsentUpdateListener(this);
    }

    @Override
    public void onConsentUpdate(ConsentPlugin.ConsentValue consentValue) {
        Log.d(TAG, "onUpdateConsent gdprApplies - " + consentValue.gdprApplies + ", adPersonalization - " + consentValue.adPersonalization + ", adUserData - " + consentValue.adUserData);

        FirebaseAnalytics.ConsentStatus on = FirebaseAnalytics.ConsentStatus.GRANTED;
        FirebaseAnalytics.ConsentStatus off = FirebaseAnalytics.ConsentStatus.DENIED;

        HashMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent = new HashMap<>();

        // Both ad storage and ad user data follow adUserData; only ad personalization follows
        // adPersonalization. Example: a GDPR user with the vendor bit and purpose 1 set but not
        // purpose 3 gets storage and user data GRANTED and personalization DENIED.
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, consentValue.adUserData ? on : off);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, consentValue.adUserData ? on : off);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, !consentValue.adPersonalization ? off : on);
        firebase.setConsent(consent);
    }

    public void sendBatch(JsCallContext context, JSONObject data) throws JSONException {
        JSONArray batch = data.getJSONArray("batch");

        Log.d(TAG, "sendBatch " + batch.length() + " length");
        for (int i = 0; i < batch.length(); ++i) {
            JSONObject item = batch.getJSONObject(i);
            String method = item.getString("method");
            // Unknown method names are skipped silently, while a missing key in an item throws
            // JSONException, which ends the batch after the items already sent.
            switch (method) {
                case "logEvent":
                    logEvent(item.getString("name"), item.getJSONObject("data"));
                    break;
                case "setScreenName":
                    setScreenName(item.getString("screen"), item.getString("scene"));
                    break;
                case "setUserID":
                    setUserID(item.getString("id"));
                    break;
            }
        }
    }

    public void logEvent(String id, JSONObject data) throws JSONException {
        Log.d(TAG, "logEvent " + id + " " + data);
        // Only the four keys below are copied into the event; any other field in data is dropped.
        Bundle event = new Bundle();
        // The value must be a number or a numeric string for getDouble, or JSONException stops the
        // event from being logged.
        mapValue2BundleDouble(data, event, "value", FirebaseAnalytics.Param.VALUE);
        mapValue2BundleString(data, event, "virtual_currency_name", FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME);
        mapValue2BundleString(data, event, "method", FirebaseAnalytics.Param.METHOD);
        mapValue2BundleString(data, event, "currency", FirebaseAnalytics.Param.CURRENCY);

        firebase.logEvent(id, event);
    }

    public void setScreenName(String screenName, String screenClass) {
        Log.d(TAG, "setScreenName " + screenName + " " + screenClass);
        // Runs on the UI thread with the activity as the screen's owner, while the other Firebase
        // calls run on the calling thread.
        activity.runOnUiThread(() -> firebase.setCurrentScreen(activity, screenName, screenClass));
    }

    public void setUserID(String id) {
        Log.d(TAG, "set user id " + id);
        firebase.setUserId(id);
    }

    private void mapValue2BundleString(JSONObject value, Bundle bundle, String valueKey, String bundleKey) throws JSONException {
        // A key absent from the JSON leaves the bundle untouched rather than adding an empty
        // entry.
        if (value.has(valueKey)) {
            bundle.putString(bundleKey, value.getString(valueKey));
        }
    }

    private void mapValue2BundleDouble(JSONObject value, Bundle bundle, String valueKey, String bundleKey) throws JSONException {
        if (value.has(valueKey)) {
            bundle.putDouble(bundleKey, value.getDouble(valueKey));
        }
    }
}
