/*
 * Acts as the single JavaScript entry point and dispatches calls named "Plugin.method" to
 * registered plugins by reflection. callNative checks the name against an allowlist, parses the
 * options and strips two control flags from them. It then wraps the call in a JsCallContext and
 * invokes the plugin method that takes that context, plus a JSONObject when options were sent.
 * _callJsCallback resolves a context at most once and forwards the result to the page. Misuse,
 * unknown methods and plugin failures are reported to the page through onNativeException. Plugins
 * must be added with addPlugin under the same name used as the prefix of the method path.
 */
package com.telsaro.base.plugins;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNativePlugin extends AndroidWebViewPlugin {

    /**
     * Calls to these plugins skip the debug log line in callNative; errors are still logged.
     */
    private static final List<String> silentPlugins = Arrays.asList(
            "LocalStoragePlugin",
            "AudioPlugin"
    );

    /**
     * Holds exact "Plugin.method" strings; a plugin method can be called from the page only if it
     * is listed here.
     */
    private static final List<String> supported = Arrays.asList(
            "AppActivityPlugin.getAppSettings",
            "AppActivityPlugin.closeApplication",
            "AppActivityPlugin.getLastConsoleMessages",
            "AdMobPlugin.init",
            "AdMobPlugin.cacheRewarded",
            "AdMobPlugin.cacheInterstitial",
            "AdMobPlugin.show",
            "AppLovinPlugin.askPermission",
            "AppLovinPlugin.init",
            "AppLovinPlugin.cacheRewarded",
            "AppLovinPlugin.cacheInterstitial",
            "AppLovinPlugin.show",
            "AppLovinPlugin.resetConsentFlow",
            "AppLovinPlugin.showMediationDebugger",
            "YandexAdsPlugin.init",
            "YandexAdsPlugin.cacheRewarded",
            "YandexAdsPlugin.show",
            "PurchasesPlugin.connect",
            "PurchasesPlugin.loadProducts",
            "PurchasesPlugin.loadSubscriptions",
            "PurchasesPlugin.loadSubscriptionsTokens",
            "PurchasesPlugin.purchase",
            "PurchasesPlugin.restore",
            "PurchasesPlugin.consumePurchase",
            "LocalStoragePlugin.initialize",
            "LocalStoragePlugin.setItem",
            "LocalStoragePlugin.removeItem",
            "LocalStoragePlugin.clear",
            "ReviewPlugin.requestReview",
            "AudioPlugin.sendBatch",
            "AdverstingPlugin.getInstallReferrer",
            "MessagesPlugin.inviteFriends",
            "AdjustPlugin.logPurchase",
            "AdjustPlugin.logEvent",
            "AdjustPlugin.logAdRevenue",
            "AndroidSocialPlugin.refresh",
            "AndroidSocialPlugin.login",
            "AndroidSocialPlugin.aboutMe",
            "LocalPushesPlugin.askPermissions",
            "LocalPushesPlugin.sendPush",
            "LocalPushesPlugin.cancelPush",
            "YooKassaPlugin.openWidget",
            "FirebasePlugin.sendBatch",
            "FacebookPlugin.init",
            "FacebookPlugin.login",
            "FacebookPlugin.api",
            "GDPRPlugin.askPermission"
    );

    private static final String TAG = "AndroidNativePlugin";
    /**
     * Keyed by plugin name; adding a second plugin under an existing name replaces the first.
     */
    private final Map<String, AndroidWebViewPlugin> plugins = new HashMap<>();

    public AndroidNativePlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void addPlugin(String name, AndroidWebViewPlugin plugin) {
        plugins.put(name, plugin);
    }

    /**
     * The four checks run in order, and the first that fails reports to the page and returns
     * without resolving the context.
     */
    public void _callJsCallback(JsCallContext callContext, int code, Object data) {
        if (callContext == null) {
            onNativeException("No context for callback call");
            return;
        }

        if (!callContext.needsCallback()) {
            onNativeException("Unexpected callback call: " + callContext.getMethod());
            return;
        }

        if (!callContext.isActive()) {
            onNativeException("Callback to inactive context: " + callContext.getMethod());
            return;
        }

        if (callContext.isResolved()) {
            onNativeException("Callback to resolved context: " + callContext.getMethod());
            return;
        }

        // The context is marked resolved before the result is posted, so any later callback on it
        // is rejected by the isResolved check.
        callContext.resolve();

        onNativeResult(callContext.getMethod(), code, data);
    }

    @JavascriptInterface
    public void callNative(String methodPath, String jsonOptions) throws JSONException {
        if (!supported.contains(methodPath)) {
            onNativeException("Unsupported callNative - " + methodPath + " - " + TextUtils.join(" - ", supported));
            return;
        }

        JSONObject options = new JSONObject(jsonOptions);
        // The pattern is an escaped regex dot; "AdMobPlugin.init" splits into "AdMobPlugin" and
        // "init".
        String[] pathParts = TextUtils.split(methodPath, "\\.");
        String pluginName = pathParts[0], methodName = pathParts[1];

        if (!silentPlugins.contains(pluginName)) {
            Log.d(TAG, "callNative " + methodPath + " - " + jsonOptions);
        }
        // Both flags must be present in the options; getBoolean throws if either is missing.
        boolean hasOptions = options.getBoolean("_hasOptions");
        boolean hasCallback = options.getBoolean("_hasCallback");
        // The flags are removed so the plugin receives only its own options.
        options.remove("_hasOptions");
        options.remove("_hasCallback");
        JsCallContext context = new JsCallContext(methodPath, hasCallback);

        AndroidWebViewPlugin plugin = plugins.get(pluginName);

        // Plugin methods are looked up by name with the signature (JsCallContext[, JSONObject])
        Class clazz = plugin.getClass();
        List<Class> paramTypes = new ArrayList<>();
        List<Object> paramInstances = new ArrayList<>();

        paramTypes.add(JsCallContext.class);
        paramInstances.add(context);

        // With hasOptions false, "LocalPushesPlugin.askPermissions" resolves to
        // askPermissions(JsCallContext). If the page sent hasOptions true for that method, no
        // (JsCallContext, JSONObject) overload exists and NoSuchMethodException results.
        if (hasOptions) {
            paramTypes.add(JSONObject.class);
            paramInstances.add(options);
        }

        Class<?>[] paramTypesArray = new Class[paramTypes.size()];
        paramTypes.toArray(paramTypesArray);

        Object[] paramsArray = paramInstances.toArray();

        try {
            // getDeclaredMethod finds only methods declared on the plugin's own class with exactly
            // these parameter types, not inherited ones.
            Method method = clazz.getDeclaredMethod(methodName, paramTypesArray);
            method.invoke(plugin, paramsArray);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            String message = "Error callNative " + methodPath + ": " + e;
            // For an exception thrown inside the plugin method, the message carries its full stack
            // trace, with every whitespace character replaced by a space so it stays on one line.
            if (e instanceof InvocationTargetException) {
                StringWriter out = new StringWriter();
                ((InvocationTargetException)e).getTargetException().printStackTrace(new PrintWriter(out));
                message = "Error callNative " + methodPath + ": " + out.toString().replaceAll("\\s", " ");
            }

            // A call that expected a callback gets a CODE_FAILED answer before the exception is
            // reported, so the page does not wait forever.
            if (context.needsCallback()) {
                callJSCallback(context, AndroidWebViewPlugin.CODE_FAILED);
            }
            onNativeException(message);
            activity.recordException(e);
            Log.e(TAG, "Error callNative " + methodPath, e);
        }
    }
}
