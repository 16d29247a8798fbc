/*
 * Reads IAB TCF consent strings from the default SharedPreferences and reduces them to three
 * flags, which it pushes to registered listeners. A preference-change listener registered in the
 * constructor recomputes the flags on any preference change. onConsentUpdate notifies listeners
 * only when the result differs from the last value it delivered. Listeners also receive the
 * current value once, directly, when they register.
 */
package com.telsaro.plugins;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import java.util.ArrayList;

public class ConsentPlugin extends AndroidWebViewPlugin {
    private static final String TAG = ConsentPlugin.class.getSimpleName();
    /**
     * Positions in the TCF consent strings, counted from 1 as hasBit expects.
     */
    private static final int GOOGLE_VENDOR = 755;
    private static final int STORE_DATA_ON_DEVICE = 1;
    private static final int CREATE_AD_PROFILES = 3;
    private static final int USE_AD_PROFILES = 4;

    /**
     * Last value pushed to listeners by onConsentUpdate; it is null until the first call, and
     * equals returns false against null, so the first call notifies.
     */
    private ConsentValue consentValue;
    private ArrayList<ConsentUpdateListener> consentUpdateListeners = new ArrayList<>();
    // SharedPreferences holds its listeners weakly; this reference keeps the one below alive.
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public ConsentPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);

        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Fires for any key, not only the consent keys; the equality check in
                // onConsentUpdate filters out changes that leave the three flags the same.
                onConsentUpdate();
            }
        });
    }

    public void onConsentUpdate() {
        ConsentValue newConsentValue = getConsentValue();

        if (newConsentValue.equals(consentValue)) {
            return;
        }

        consentValue = newConsentValue;
        for (ConsentUpdateListener listener : consentUpdateListeners) {
            listener.onConsentUpdate(consentValue);
        }
    }

    public void registerConsentUpdateListener(ConsentUpdateListener listener) {
        consentUpdateListeners.add(listener);
        // Delivered from a fresh read rather than from consentValue, and without updating it.
        listener.onConsentUpdate(getConsentValue());
    }

    public ConsentValue getConsentValue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing gdprApplies key reads as 0 and missing strings read as empty, which leads to
        // the not-applicable branch or makes hasBit return false.
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String vendorConsents = prefs.getString("IABTCF_VendorConsents", "");

        Log.d(TAG, "IABTCF gdprApplies - " + gdprApplies + ", purposeConsents - " + purposeConsents + ", vendorConsents - " + vendorConsents);

        ConsentValue consentValue = new ConsentValue();
        consentValue.gdprApplies = true;
        consentValue.adPersonalization = false;
        consentValue.adUserData = false;

        // Outside GDPR everything is granted; under GDPR both flags stay false unless the vendor
        // bit is set, and then they come from the purposes. Example: purposes "1011" give
        // adUserData true (position 1 is '1') and adPersonalization true (positions 3 and 4 are
        // both '1').
        if (gdprApplies != 1) {
            consentValue.gdprApplies = false;
            consentValue.adPersonalization = true;
            consentValue.adUserData = true;
        } else if (hasBit(vendorConsents, GOOGLE_VENDOR)) {
            consentValue.adPersonalization = hasBit(purposeConsents, CREATE_AD_PROFILES) && hasBit(purposeConsents, USE_AD_PROFILES);
            consentValue.adUserData = hasBit(purposeConsents, STORE_DATA_ON_DEVICE);
        }

        return consentValue;
    }

    /**
     * A position past the end of the string counts as unset, so hasBit("10", 3) is false, and an
     * empty string gives false for every position.
     */
    private boolean hasBit(String str, int num) {
        num -= 1;
        return num < str.length() && Character.compare('1', str.charAt(num)) == 0;
    }

    public static class ConsentValue {
        public boolean gdprApplies;
        public boolean adPersonalization;
        public boolean adUserData;
        @Override
        public String toString() {
            return "gdprApplies - " + gdprApplies + ", adPersonalization - " + adPersonalization + ", adUserData - " + adUserData;
        }
        /**
         * Compares field by field; onConsentUpdate relies on this to skip notifying when nothing
         * changed.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ConsentValue) {
                ConsentValue other = (ConsentValue)o;
                return gdprApplies == other.gdprApplies && adPersonalization == other.adPersonalization && adUserData == other.adUserData;
            }
            return false;
        }
    }

    public interface ConsentUpdateListener {
        void onConsentUpdate(ConsentValue consentValue);
    }
}
