/*
 * Robolectric tests of the started app through the Page helper. They cover the loaded page and
 * WebView settings, how links are routed, and how the bridge reports unknown paths, failing calls
 * and repeated callbacks. They also cover the app settings and console log, storage surviving a
 * restart, and how pause, resume and back reach the page's script.
 */
package com.telsaro.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.telsaro.base.plugins.AndroidNativePlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startLoadsThePageFullScreenWithTheBridge() {
        Page page = new Page();

        // Checks the state left by setup(): the index page loaded from the assets, script and DOM
        // storage on, universal access from file URLs off, the bridge registered as AndroidNative,
        // a full-screen window and a WebView filling its parent's height.
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertTrue(page.webView.getSettings().getDomStorageEnabled());
        assertFalse(page.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(page.bridge() instanceof AndroidNativePlugin);
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.webView.getLayoutParams().height);
    }

    @Test
    public void indexAndPublishLinksReloadOtherLinksOpenOutside() {
        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String publish = "https://example.com/publish/html5/index.html?source=android";

        // A true result means the client took the link itself: the publish URL and the asset index
        // are both loaded in the WebView, and no activity is started.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request(publish)));
        assertEquals(publish, shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("file:///android_asset/index.html")));
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        // An outside link such as the rules page goes to an ACTION_VIEW intent, while the WebView
        // stays on the index page.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("https://example.com/rules")));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/rules", intent.getDataString());
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());

        // With checkActivities on, starting an activity that nothing resolves throws, yet the
        // unhandled scheme is still reported as handled, so the client has to absorb that failure.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("unhandled://link")));
    }

    @Test
    public void bridgeReportsUnsupportedPathsFailuresAndRefusedCallbacks() throws Exception {
        Page page = new Page();

        assertTrue(Page.decoded(page.call("AdMob.init", null)).contains("telsaro.throwAsync(\"onNativeException: Unsupported callNative - AdMob.init"));

        // sendBatch without a batch array fails inside the plugin; the callback gets status 1 and
        // the JSONException's text.
        String failed = Page.decoded(page.call("AudioPlugin.sendBatch", "{}"));
        assertTrue(failed.contains("telsaro.platform.callCallback(\"AudioPlugin.sendBatch\", 1,"));
        assertTrue(failed.contains("Error callNative AudioPlugin.sendBatch: org.json.JSONException: No value for batch"));

        // The newer context's first answer becomes the callback with empty data. Answering it
        // again is reported as a callback to a resolved context, and answering the older context
        // is reported as a callback to an inactive context.
        JsCallContext first = new JsCallContext("LocalStoragePlugin.initialize", true);
        JsCallContext second = new JsCallContext("LocalStoragePlugin.initialize", true);
        page.activity._callJsCallback(second, 0, null);
        page.activity._callJsCallback(second, 0, null);
        page.activity._callJsCallback(first, 0, null);
        String answers = Page.decoded(page.scripts());
        assertTrue(answers.startsWith("telsaro.platform.callCallback(\"LocalStoragePlugin.initialize\", 0,\"{}\")"));
        assertTrue(answers.contains("Callback to resolved context: LocalStoragePlugin.initialize"));
        assertTrue(answers.contains("Callback to inactive context: LocalStoragePlugin.initialize"));
    }

    @Test
    public void appSettingsAndLastConsoleMessages() throws Exception {
        Page page = new Page();
        JSONObject settings = callbackData(page.call("AppActivityPlugin.getAppSettings", null));
        for (String key : new String[] {"deviceName", "deviceVersion", "defaultLanguage", "audioPluginAvailable", "idfa"}) {
            assertTrue(key, settings.has(key));
        }
        assertTrue(settings.getBoolean("audioPluginAvailable"));

        for (int i = 0; i < 16; i++) {
            shadowOf(page.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("line " + i, "", 1, ConsoleMessage.MessageLevel.LOG));
        }
        String messages = callbackData(page.call("AppActivityPlugin.getLastConsoleMessages", null)).getString("consoleMessages");
        assertTrue(messages.startsWith("line 1 - line 2 - "));
        assertTrue(messages.endsWith(" - line 15"));
    }

    @Test
    public void storageKeepsItsItemsAcrossARestart() throws Exception {
        Page page = new Page();
        // level is written twice and coins is removed, so a new activity after the destroy must
        // read back just {"level":"4"}.
        page.call("LocalStoragePlugin.setItem", "{\"key\":\"level\",\"value\":\"3\"}");
        page.call("LocalStoragePlugin.setItem", "{\"key\":\"coins\",\"value\":\"10\"}");
        page.call("LocalStoragePlugin.setItem", "{\"key\":\"level\",\"value\":\"4\"}");
        page.call("LocalStoragePlugin.removeItem", "{\"key\":\"coins\"}");
        page.controller.pause().stop().destroy();

        Page restarted = new Page();
        JSONObject data = callbackData(restarted.call("LocalStoragePlugin.initialize", null)).getJSONObject("data");
        assertEquals("{\"level\":\"4\"}", data.toString());

        restarted.call("LocalStoragePlugin.clear", null);
        assertEquals(0, callbackData(restarted.call("LocalStoragePlugin.initialize", null)).getJSONObject("data").length());
    }

    @Test
    public void pauseResumeAndBackReachThePage() {
        Page page = new Page();
        // While the activity is paused, a script posted with postJavascriptActive is held back.
        page.controller.pause();
        page.activity.postJavascriptActive("queued()");
        assertFalse(page.scripts().contains("queued()"));
        // Moving Robolectric's clock a second ahead makes delayed main-looper tasks due, and among
        // the scripts they evaluate is cc.game.pause().
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        assertTrue(String.join("\n", page.scripts()).contains("cc.game.pause();"));

        page.controller.resume();
        assertTrue(page.scripts().contains("queued()"));

        // Back becomes a single script: a back-key event dispatched through the page's
        // cc.eventManager.
        page.activity.onBackPressed();
        assertEquals("cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))", String.join("\n", page.scripts()));
    }

    /** The data of the one callback among the scripts. */
    static JSONObject callbackData(Iterable<String> scripts) throws Exception {
        for (String script : scripts) {
            if (script.startsWith("telsaro.platform.callCallback(")) {
                // The data is the last argument, written as ,"data"). Cutting after the last ,"
                // and dropping the trailing ") leaves the encoded JSON, which is then URL-decoded;
                // for callCallback("X", 0,"{}") the cut gives {}.
                String data = script.substring(script.lastIndexOf(",\"") + 2, script.length() - 2);
                return new JSONObject(Page.decoded(java.util.List.of(data)));
            }
        }
        throw new AssertionError("no callback in " + scripts);
    }

    static WebResourceRequest request(String url) {
        // A fixed main-frame GET request with a gesture and no redirect, built around the given
        // URL so shouldOverrideUrlLoading can be called directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
