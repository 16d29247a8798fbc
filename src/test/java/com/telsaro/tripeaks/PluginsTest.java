/*
 * Robolectric tests of each plugin through the page's bridge: consent and analytics, consent
 * derived from stored TCF values, AppLovin and Yandex ads with their guards against repeated
 * loading and showing, purchases, the YooKassa widget, invites and review. One helper runs the
 * looper after each call, and the other sends several calls before running it.
 */
package com.telsaro.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.telsaro.plugins.ConsentPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final Page page = new Page();

    private String call(String methodPath, String options) throws Exception {
        return Page.decoded(page.call(methodPath, options));
    }

    /** Sends the calls without running the main looper in between, then runs it. */
    private String callAtOnce(String methodPath, String options, int times) throws Exception {
        // The looper does not run between the calls, so the plugin gets the second call while the
        // first is still pending; this is how the already-loading and already-running events are
        // reached.
        for (int i = 0; i < times; i++) {
            page.bridge().callNative(methodPath, Page.options(options));
        }
        return Page.decoded(page.scripts());
    }

    @Test
    public void consentAndAnalytics() throws Exception {
        // A well-formed analytics batch evaluates no script at all, while a logEvent without a
        // name reports the JSONException's text.
        assertEquals("telsaro.platform.callCallback(\"GDPRPlugin.askPermission\", 0,\"{}\")", call("GDPRPlugin.askPermission", null));
        assertEquals("", call("FirebasePlugin.sendBatch", "{\"batch\":[{\"method\":\"logEvent\",\"name\":\"level_up\",\"data\":{\"value\":3,\"currency\":\"coins\"}},"
                + "{\"method\":\"setUserID\",\"id\":\"u1\"},{\"method\":\"setScreenName\",\"screen\":\"game\",\"scene\":\"Main\"}]}"));
        assertTrue(call("FirebasePlugin.sendBatch", "{\"batch\":[{\"method\":\"logEvent\"}]}").contains("No value for name"));
    }

    @Test
    public void consentIsDerivedFromTheTcfValues() {
        List<ConsentPlugin.ConsentValue> told = new ArrayList<>();
        // The first value arrives on registration, before any TCF value is stored. System.gc()
        // runs after registering, so the later updates show that the listener is still reached
        // after a collection.
        page.activity.registerConsentUpdateListener(told::add);
        System.gc();
        assertEquals("gdprApplies - false, adPersonalization - true, adUserData - true", told.get(0).toString());

        // 754 zeros and a one give a vendor string whose 755th position is set. Each commit
        // reaches the listener before the assertion, so last(told) reads the value derived from
        // the values just written.
        String vendors = "0".repeat(754) + "1";
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit()
                .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1011").putString("IABTCF_VendorConsents", vendors).commit();
        assertEquals("gdprApplies - true, adPersonalization - true, adUserData - true", last(told));

        // Shortening the purposes to a single 1 turns adPersonalization off, while adUserData
        // stays on.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("IABTCF_PurposeConsents", "1").commit();
        assertEquals("gdprApplies - true, adPersonalization - false, adUserData - true", last(told));

        // A change to a key outside the TCF ones is not passed on, so the count of values told
        // stays the same.
        int count = told.size();
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit().putString("unrelated", "x").commit();
        assertEquals(count, told.size());

        // All four purposes are consented, but with a one-character vendor string both ad flags
        // turn off, so the vendor string counts as well as the purposes.
        PreferenceManager.getDefaultSharedPreferences(page.activity).edit()
                .putString("IABTCF_PurposeConsents", "1111").putString("IABTCF_VendorConsents", "1").commit();
        assertEquals("gdprApplies - true, adPersonalization - false, adUserData - false", last(told));
    }

    private static String last(List<ConsentPlugin.ConsentValue> told) {
        return told.get(told.size() - 1).toString();
    }

    @Test
    public void appLovinLoadsAndShowsAds() throws Exception {
        assertTrue(call("AppLovinPlugin.askPermission", "{\"privacy\":\"https://example.com/p\",\"terms\":\"https://example.com/t\"}")
                .contains("callCallback(\"AppLovinPlugin.askPermission\", 0"));
        call("AppLovinPlugin.init", "{\"rewarded\":\"r-unit\"}");
        assertEquals("telsaro.platform.nativeEvent(\"AppLovinPlugin.onAdLoaded\", \"{\"name\":\"rewarded\"}\")", call("AppLovinPlugin.cacheRewarded", null));

        // One show produces several events, checked by content and order: displayed with the unit
        // id, revenue with cost 0, and the reward before the hiding.
        String shown = call("AppLovinPlugin.show", "{\"name\":\"rewarded\"}");
        assertTrue(shown.contains("AppLovinPlugin.onAdDisplayed") && shown.contains("\"adUnitId\":\"r-unit\""));
        assertTrue(shown.contains("AppLovinPlugin.onAdRevenuePaid\", \"{\"cost\":0,\"name\":\"rewarded\"}"));
        assertTrue(shown.indexOf("AppLovinPlugin.onUserRewarded") < shown.indexOf("AppLovinPlugin.onAdHidden"));
        assertTrue(call("AppLovinPlugin.resetConsentFlow", null).isEmpty());
    }

    @Test
    public void appLovinGuardsLoadingAndRunning() throws Exception {
        // Only a rewarded unit is configured, so caching or showing an interstitial fails, and two
        // rewarded cache calls sent together give onAdAlreadyLoading.
        call("AppLovinPlugin.init", "{\"rewarded\":\"r-unit\"}");
        assertTrue(call("AppLovinPlugin.cacheInterstitial", null).contains("onAdLoadFailed\", \"{\"name\":\"interstitial\"}"));
        assertTrue(callAtOnce("AppLovinPlugin.cacheRewarded", null, 2).contains("AppLovinPlugin.onAdAlreadyLoading"));
        assertTrue(call("AppLovinPlugin.show", "{\"name\":\"interstitial\"}").contains("AppLovinPlugin.onAdDisplayFailed"));

        // Of two shows sent together, one runs through to onAdHidden and the other gets
        // onAdAlreadyRunning; a further show with no cache call in between reports
        // onAdDisplayFailed.
        String twice = callAtOnce("AppLovinPlugin.show", "{\"name\":\"rewarded\"}", 2);
        assertTrue(twice.contains("AppLovinPlugin.onAdAlreadyRunning") && twice.contains("AppLovinPlugin.onAdHidden"));
        assertTrue(call("AppLovinPlugin.show", "{\"name\":\"rewarded\"}").contains("AppLovinPlugin.onAdDisplayFailed"));
    }

    @Test
    public void yandexLoadsAndShowsRewardedAds() throws Exception {
        assertEquals("telsaro.platform.callCallback(\"YandexAdsPlugin.init\", 0,\"{}\")", call("YandexAdsPlugin.init", "{\"adUnitId\":\"y-unit\"}"));
        // Show and ad events carry the YandexAppAds prefix, and the guard events carry
        // YandexAdsPlugin; here the show comes before any cache call and fails.
        assertTrue(call("YandexAdsPlugin.show", "{\"name\":\"rewarded\"}").contains("YandexAppAds.onAdFailedToShow"));
        assertTrue(callAtOnce("YandexAdsPlugin.cacheRewarded", null, 2).contains("YandexAdsPlugin.onAdAlreadyLoading\", \"{\"name\":\"rewarded\"}"));

        // Of two shows at once, one is refused as already running, and the other reports opened,
        // reward and closed in that order.
        String shown = callAtOnce("YandexAdsPlugin.show", "{\"name\":\"rewarded\"}", 2);
        assertTrue(shown.contains("YandexAdsPlugin.onAdAlreadyRunning"));
        assertTrue(shown.indexOf("YandexAppAds.onAdOpened") < shown.indexOf("YandexAppAds.onReward"));
        assertTrue(shown.indexOf("YandexAppAds.onReward") < shown.indexOf("YandexAppAds.onAdClosed"));
        assertTrue(call("YandexAdsPlugin.show", "{\"name\":\"interstitial\"}").contains("YandexAppAds.onAdFailedToShow\", \"{\"name\":\"interstitial\"}"));
    }

    @Test
    public void purchasesReportWhatPlayBillingSays() throws Exception {
        // Without a connection the purchase fails with status 1; connect reports connected false
        // from the billing library's own thread, so the test waits for it.
        assertEquals("telsaro.platform.callCallback(\"PurchasesPlugin.purchase\", 1,\"{}\")", call("PurchasesPlugin.purchase", "{\"productId\":\"coins\"}"));
        page.bridge().callNative("PurchasesPlugin.connect", Page.options("{}"));
        assertTrue(Page.decoded(waitForScripts()).contains("telsaro.platform.nativeEvent(\"WebViewPayments.updateConnected\", \"{\"connected\":false}\")"));
        assertEquals("telsaro.platform.callCallback(\"PurchasesPlugin.loadSubscriptionsTokens\", 1,\"{}\")", call("PurchasesPlugin.loadSubscriptionsTokens", null));
    }

    @Test
    public void yooKassaWidgetOpensAndReportsItsClosing() throws Exception {
        call("YooKassaPlugin.openWidget", "{\"widgetUrl\":\"https://example.com/pay\"}");
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/pay", intent.getDataString());

        // After the widget opens, a pause and resume report widgetClosed once, and a second pause
        // and resume report nothing.
        page.controller.pause().resume();
        assertEquals("telsaro.platform.nativeEvent(\"YooKassaPayments.widgetClosed\", \"{}\")", Page.decoded(page.scripts()));
        page.controller.pause().resume();
        assertEquals("", Page.decoded(page.scripts()));
    }

    @Test
    public void inviteFriendsIsAnsweredWhenTheShareScreenReturns() throws Exception {
        // The invite opens a share screen for a result, with title, message and link on separate
        // lines, and no callback comes until the result arrives. Even a cancelled share is
        // answered with success.
        call("MessagesPlugin.inviteFriends", "{\"link\":\"https://example.com\",\"title\":\"TriPeaks\",\"message\":\"Join me\"}");
        ShadowActivity.IntentForResult share = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("TriPeaks\nJoin me\nhttps://example.com", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("", Page.decoded(page.scripts()));

        shadowOf(page.activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("telsaro.platform.callCallback(\"MessagesPlugin.inviteFriends\", 0,\"{}\")", Page.decoded(page.scripts()));
    }

    @Test
    public void reviewWithoutThePlayStoreAnswersWhatPlayCoreGives() throws Exception {
        // With the Play Store's review service unbindable, Play Core fails on its own thread, and
        // the status 1 callback is awaited.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        page.bridge().callNative("ReviewPlugin.requestReview", Page.options(null));
        assertEquals("telsaro.platform.callCallback(\"ReviewPlugin.requestReview\", 1,\"{}\")", Page.decoded(waitForScripts()));
    }

    /** Scripts that come from a library's own threads: the main looper is run until some arrive. */
    private List<String> waitForScripts() throws InterruptedException {
        List<String> scripts = page.scripts();
        // Polls up to 50 times, 100 ms apart (about five seconds), then returns the list, which
        // may still be empty.
        for (int i = 0; i < 50 && scripts.isEmpty(); i++) {
            Thread.sleep(100);
            scripts = page.scripts();
        }
        return scripts;
    }
}
