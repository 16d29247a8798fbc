/*
 * Base class for bridge plugins. It holds the WebView and the activity and builds JavaScript
 * snippets that call telsaro.platform.callCallback, telsaro.platform.nativeEvent or
 * telsaro.throwAsync, then posts them through the activity. Data and messages are URL-encoded
 * before being placed inside double-quoted JS string literals. The callJSCallback overloads all
 * route through the activity's _callJsCallback.
 */
package com.telsaro.base.plugins;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AndroidWebViewPlugin {

    private static final String TAG = "AndroidWebViewPlugin";

    /**
     * These are passed unchanged as the numeric result code in callCallback.
     */
    public static int CODE_SUCCEED = 0;
    public static int CODE_FAILED = 1;
    public static int CODE_CANCELLED = 2;
    public static int CODE_PENDING = 3;

    protected final WebView webView;
    protected final BaseAppActivity activity;

    protected AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    protected void postJavascriptActive(String code) {
        activity.postJavascriptActive(code);
    }

    protected void postJavascript(String code) {
        activity.postJavascript(code);
    }

    protected void runOnMainThread(Runnable runnable) {
        activity.runOnMainThread(runnable);
    }

    /**
     * Spaces end up as %20 rather than "+". For example, "a b" becomes "a%20b", then "a%2520b"
     * after URLEncoder, and "a%20b" again after the last step. Null or empty input is returned
     * unchanged.
     */
    protected String encode(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                content = content.replaceAll(" ", "%20");
                content =  URLEncoder.encode(content, "UTF-8");
                content = content.replaceAll("%2520", "%20");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "encode error", e);
            }
        }
        return content;
    }

    protected boolean isDebug() {
        return activity.getAppConfig().isDebug();
    }

    /**
     * Defaults to CODE_SUCCEED with no data; the three-argument overload passes data through.
     */
    public void callJSCallback(JsCallContext callContext) {
        activity._callJsCallback(callContext, CODE_SUCCEED, null);
    }

    public void callJSCallback(JsCallContext callContext, int errorCode) {
        activity._callJsCallback(callContext, errorCode, null);
    }

    public void callJSCallback(JsCallContext callContext, int errorCode, Object data) {
        activity._callJsCallback(callContext, errorCode, data);
    }

    /**
     * Empty hook for subclasses that handle activity results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNativeResult(String callback, int errCode, Object data) {
        Log.d(TAG, "onResult " + callback + " - " + errCode + " - " + data);
        // For callback "AdMobPlugin.init", code 0 and null data this builds
        // telsaro.platform.callCallback("AdMobPlugin.init", 0,"%7B%7D"), since encode turns "{}"
        // into "%7B%7D".
        String code = "telsaro.platform.callCallback(\"" + callback + "\", " + errCode + "," + "\"" + encode((data == null ? "{}": data).toString()) + "\")";
        postJavascript(code);
    }

    public void onNativeException(String message) {
        message = "onNativeException: " + message;
        Log.d(TAG, message);
        String code = "telsaro.throwAsync(\"" + encode(message) + "\")";
        postJavascript(code);
    }

    public void onNativeException(String group, String message) {
        // group is added without encoding and must contain no double quote.
        String code = "telsaro.throwAsync({ group: \"" + group + "\", message: \"" + encode(message) + "\" })";
        postJavascript(code);
    }

    public void onNativeEvent(String eventCode) {
        onNativeEvent(eventCode, null);
    }

    public void onNativeEvent(String eventCode, Object data) {
        Log.d(TAG, "onNativeEvent " + eventCode + " - " + data);
        // eventCode goes into the script without encoding; only the data is encoded, with null
        // sent as "{}".
        String code = "telsaro.platform.nativeEvent(\"" + eventCode + "\", \"" + encode((data == null ? "{}": data).toString()) + "\")";
        postJavascript(code);
    }
}
