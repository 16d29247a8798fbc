/*
 * Asks the user for consent through Google's User Messaging Platform on behalf of the web page and
 * reports the outcome back to it. askPermission first refreshes the stored consent information. It
 * then lets the platform load and show a consent form only when the platform judges one is needed.
 * The JavaScript caller gets exactly one callback: success when the form step finishes without
 * error, and failure when either the info update or the form step reports an error. The hosting
 * activity is notified only after the form step, so a failed info update never reaches
 * onConsentUpdate.
 */
package com.telsaro.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.AppActivity;
import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class GDPRPlugin extends AndroidWebViewPlugin {
    private static final String TAG = GDPRPlugin.class.getSimpleName();

    public GDPRPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void askPermission(final JsCallContext context) {
        Log.d(TAG, "askPermission");

        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        Log.d(TAG, "consentInformation - " + consentInformation.getConsentStatus());
        Log.d(TAG, "getPrivacyOptionsRequirementStatus - " + consentInformation.getPrivacyOptionsRequirementStatus());
        // The form is requested only from the success callback, because the platform decides
        // whether a form is required from the refreshed info.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            () -> {
                Log.d(TAG, "onConsentInfoUpdateSuccess");
                Log.d(TAG, "consentInformation 1 - " + consentInformation.getConsentStatus());
                Log.d(TAG, "getPrivacyOptionsRequirementStatus 1 - " + consentInformation.getPrivacyOptionsRequirementStatus());
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity,
                    (FormError formError) -> {
                        Log.d(TAG, "onConsentFormDismissed - " + (formError == null ? "success" : (formError.getErrorCode() + " - " + formError.getMessage())));
                        Log.d(TAG, "consentInformation 2 - " + consentInformation.getConsentStatus());
                        Log.d(TAG, "getPrivacyOptionsRequirementStatus 2 - " + consentInformation.getPrivacyOptionsRequirementStatus());
                        // A null formError means the form step ended normally, which also covers
                        // the case where no form was needed. The activity is then cast to
                        // AppActivity, so this plugin only works when hosted by that activity.
                        callJSCallback(context, formError == null ? CODE_SUCCEED : CODE_FAILED);
                        ((AppActivity) activity).onConsentUpdate();
                    }
                );
            },
            (FormError formError) -> {
                Log.d(TAG, "onConsentInfoUpdateFailure - " + formError.getErrorCode() + "- " + formError.getMessage());
                callJSCallback(context, CODE_FAILED);
            });
    }
}
