package com.telsaro.tripeaks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.telsaro.base.plugins.AndroidNativePlugin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's side of the started app: calls reach the AndroidNative bridge as the page's script
 * sends them, and the scripts the app evaluates in the page are collected in order.
 */
public class Page {
    public final ActivityController<TriPeaksAppActivity> controller;
    public final TriPeaksAppActivity activity;
    public final WebView webView;
    private final ShadowWebView shadowWebView;

    public Page() {
        // setup() takes the activity through create, start and resume, so the page is loaded
        // before any call.
        controller = Robolectric.buildActivity(TriPeaksAppActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    public AndroidNativePlugin bridge() {
        // The object the activity registered under the name AndroidNative.
        return (AndroidNativePlugin) shadowWebView.getJavascriptInterface("AndroidNative");
    }

    /** Sends "Plugin.method" with options (null for none), as the page's callNative does. */
    public List<String> call(String methodPath, String options) throws JSONException {
        bridge().callNative(methodPath, options(options));
        return scripts();
    }

    /** The options JSON that the page's script sends: the given object and the two flags. */
    public static String options(String options) throws JSONException {
        JSONObject json = new JSONObject(options == null ? "{}" : options);
        // Example: {"key":"a"} becomes {"key":"a","_hasOptions":true,"_hasCallback":true}; null
        // becomes {"_hasOptions":false,"_hasCallback":true}.
        return json.put("_hasOptions", options != null).put("_hasCallback", true).toString();
    }

    /**
     * Runs the main looper's due tasks one at a time and returns every script evaluated meanwhile
     * (ShadowWebView keeps only the last one).
     */
    public List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = shadowWebView.getLastEvaluatedJavascript();
            if (script != null) {
                scripts.add(script);
                // The shadow's field is cleared so a script is collected once, and the same script
                // sent again is collected again.
                ReflectionHelpers.setField(shadowWebView, "lastEvaluatedJavascript", null);
            }
            // The script is read before the idle check, so one sent by the last task is not lost.
            if (looper.isIdle()) return scripts;
            looper.runOneTask();
        }
    }

    /** The scripts as the page reads them: data decoded, one a line. */
    public static String decoded(List<String> scripts) {
        // URLDecoder also turns every + into a space.
        return URLDecoder.decode(String.join("\n", scripts), StandardCharsets.UTF_8);
    }
}
