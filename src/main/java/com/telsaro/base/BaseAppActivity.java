/*
 * Hosts a web game in a full-screen WebView and bridges it to native plugins. onCreate applies the
 * config, wires console capture and URL routing, registers plugins, and loads the index page. The
 * lifecycle callbacks pass pause, resume, start and stop on to the WebView, the audio plugin and
 * the page's cc.game object. JavaScript is sent through postJavascript, or through
 * postJavascriptActive, which holds code in a queue until the next resume. The shared paused flag
 * decides whether the delayed game pause and resume scripts still run when their timers fire.
 */
package com.telsaro.base;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AndroidNativePlugin;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.AudioPlugin;
import com.telsaro.base.plugins.JsCallContext;
import com.telsaro.base.plugins.LocalStoragePlugin;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseAppActivity extends AppCompatActivity {

    private static final String TAG = "BaseAppActivity";
    /**
     * Written on the main thread by onPause and onResume, and read by delayed runnables and
     * isPaused; volatile makes each read see the latest write.
     */
    private volatile boolean paused = false;
    protected WebView webView;
    protected IAppConfig appConfig;
    private Handler mainLoopHandler;

    private static final int CONSOLE_MESSAGES_LIMIT = 15;
    /**
     * Set to the most recently created activity and never cleared here.
     */
    private static BaseAppActivity instance;
    /**
     * Captured when the class loads, before initExceptionHandler replaces the default handler, so
     * the replacement can chain to the earlier handler instead of calling itself.
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_EXCEPTION_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Holds the last URL sent out to another app, so a crash right after that hand-off can be
     * reported with the URL.
     */
    private String lastShouldOverrideUrlLoading = null;

    private LocalStoragePlugin localStorage;
    private LocalPushesPlugin localPushes;
    private AppActivityPlugin appActivity;
    private AudioPlugin audio;
    private AndroidNativePlugin nativePlugin;
    /**
     * Code queued by postJavascriptActive while paused; onResume runs it and then replaces the
     * list.
     */
    private ArrayList<String> postJSActiveQueue = new ArrayList<>();
    private final ConcurrentLinkedQueue<String> consoleMessages = new ConcurrentLinkedQueue<>();
    private String idfa = "";
    private SoftInputAssist softInputAssist;

    /**
     * Static and replaced in onCreate when project.json names an external page, so the reload
     * check in the WebView client compares against whichever page was loaded.
     */
    private static String INDEX_HTML = "file:///android_asset/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // Set first so that code reached from the rest of onCreate through getInstance already
        // sees this activity.
        instance = this;

        appConfig = getAppConfig();
        // The theme is applied before super.onCreate so that it is in effect when the window and
        // views are created.
        setTheme(appConfig.getAppTheme());

        super.onCreate(savedInstanceState);

        setContentView(appConfig.getContentView());
        // Installed after the content view is set, so it covers the rest of startup and everything
        // later.
        initExceptionHandler();

        mainLoopHandler = new Handler(Looper.getMainLooper());

        webView = findViewById(appConfig.getWebViewId());
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage.message();

                // Caps each message at 1000 characters plus "...", so a 1500-character log line is
                // stored as 1003 characters.
                if (message.length() > 1000) {
                    message = message.substring(0, 1000) + "...";
                }

                consoleMessages.add(message);
                // Keeps only the newest CONSOLE_MESSAGES_LIMIT entries; when a 16th message
                // arrives, the oldest one is dropped.
                while (consoleMessages.size() > CONSOLE_MESSAGES_LIMIT) {
                    consoleMessages.poll();
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String totalUrl = "shouldOverrideUrlLoading " + url + " " + new Date();
                Log.d(TAG, totalUrl);

                // A game URL that carries a source query is loaded cache-first, and it reloads
                // inside the WebView like the index page.
                boolean forceReloadByUrl = url.contains("publish/html5") && url.contains("?source=");
                if (forceReloadByUrl) {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

                if (INDEX_HTML.equals(url) || forceReloadByUrl) {
                    Log.d(TAG, "location.reload " + url);
                    webView.loadUrl(url);
                    return true;
                }

                // Every other URL leaves the WebView and is handed to the system as an ACTION_VIEW
                // intent; returning true in every branch means the WebView never navigates on its
                // own.
                lastShouldOverrideUrlLoading = totalUrl;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    BaseAppActivity.safedk_BaseAppActivity_startActivity(BaseAppActivity.this, intent);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, totalUrl, e);
                    RuntimeException re = new RuntimeException(totalUrl, e);
                    recordException(re);
                    return true;
                }
            }
        });

        webSettings.setAllowFileAccessFromFileURLs(true);
        // Pages loaded from file URLs may read other file URLs but not content from other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Plugins are registered before loadUrl, because a JavaScript interface becomes visible to
        // a page only on a page load that follows addJavascriptInterface.
        initPlugins();

        String externalIndexHtml = Utils.getExternalIndexHtml(this);
        if (externalIndexHtml != null) {
            INDEX_HTML = externalIndexHtml;
            // An external index page is loaded cache-first; the timestamp that
            // getExternalIndexHtml appends keeps the address different on each launch.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Log.d(TAG, "indexHtml " + INDEX_HTML);
        }

        webView.loadUrl(INDEX_HTML);

        hideSystemUI();

        softInputAssist = new SoftInputAssist(this);
    }

    /**
     * nativePlugin has to exist before any makePluginCallable call, because registration goes
     * through nativePlugin.addPlugin.
     */
    protected void initPlugins() {
        localStorage = new LocalStoragePlugin(webView, this);
        localPushes = new LocalPushesPlugin(webView, this);
        appActivity = new AppActivityPlugin(webView, this);
        nativePlugin = new AndroidNativePlugin(webView, this);

        webView.addJavascriptInterface(nativePlugin, "AndroidNative");

        // The audio plugin is created only on API 24 and above; on older devices audio stays null,
        // and every later audio call checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio = new AudioPlugin(webView, this);
            makePluginCallable("AudioPlugin", audio);
        }

        makePluginCallable("AndroidNative", nativePlugin);
        makePluginCallable("LocalStoragePlugin", localStorage);
        makePluginCallable("AppActivityPlugin", appActivity);
        makePluginCallable("LocalPushesPlugin", localPushes);
    }

    /**
     * Hands a plugin result to nativePlugin, which delivers it to the page callback with the given
     * id.
     */
    public void _callJsCallback(JsCallContext context, int id, Object result) {
        nativePlugin._callJsCallback(context, id, result);
    }

    public void makePluginCallable(String key, AndroidWebViewPlugin plugin) {
        nativePlugin.addPlugin(key, plugin);
    }

    public void recordException(Throwable e) {
        Log.e(TAG, "recordException", e);
    }

    private void initExceptionHandler() {
        // On a crash, the pending outbound URL is added to the message once and then cleared, and
        // the error goes to recordException before the earlier handler runs; if there was no
        // earlier handler, the process exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable exception) {
                String message = "uncaughtException";

                if (lastShouldOverrideUrlLoading != null) {
                    message += lastShouldOverrideUrlLoading;
                    lastShouldOverrideUrlLoading = null;
                }
                RuntimeException firebaseException = new RuntimeException(message, exception);
                recordException(firebaseException);

                if (DEFAULT_EXCEPTION_HANDLER != null) {
                    DEFAULT_EXCEPTION_HANDLER.uncaughtException(thread, exception);
                } else {
                    System.exit(1); // kill off the crashed app
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        if (localStorage != null) {
            localStorage.destroy();
            localStorage = null;
        }

        if (webView != null) {
            // webView is set to null so that runnables still queued in postJavascript and
            // gamePause or gameResume find it gone and do nothing.
            webView.destroy();
            webView = null;
        }

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onDestroy();
            audio = null;
        }

        if (softInputAssist != null) {
            softInputAssist.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        webView.onPause();

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onPause();
        }

        super.onPause();
        paused = true;

        gamePause();

        if (softInputAssist != null) {
            softInputAssist.onPause();
        }
    }

    /**
     * Schedules pause attempts 1, 2, 3, 5 and 10 seconds after onPause. Each attempt acts only
     * while still paused, and the script pauses only a running game, so the repeats do no harm and
     * stop mattering once the activity resumes.
     */
    private void gamePause() {
        if (webView == null) return;

        for (int delay : Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        postJavascript("if (!cc.game.isPaused()) { console.log('AppActivity pause game'); cc.game.pause();}");
                    }
                }
            }, delay * 1000);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();
        // WebView timers are paused and resumed for the whole process, not for this view alone,
        // matching the stop in onStop.
        webView.resumeTimers();

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onStart();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
        webView.pauseTimers();

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onStop();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        webView.onResume();
        paused = false;

        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audio.onResume();
        }

        gameResume();

        if (softInputAssist != null) {
            softInputAssist.onResume();
        }

        // Code queued while paused is sent after gameResume has scheduled its runnables, in the
        // order it was queued.
        for (String js : postJSActiveQueue) {
            postJavascript(js);
        }
        postJSActiveQueue = new ArrayList<>();
    }

    /**
     * Mirrors gamePause: resume attempts at 1, 2, 3, 5 and 10 seconds, plus resize events at 1
     * through 5 seconds so the page can lay itself out again after returning. Every one of them is
     * skipped if the activity has paused again in the meantime.
     */
    private void gameResume() {
        if (webView == null) return;

        for (int delay : Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("if (cc.game.isPaused()) { console.log('AppActivity resume game'); cc.game.resume();}");
                    }
                }
            }, delay * 1000);
        }

        for (int delay : Arrays.asList(1, 2, 3, 4, 5)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        postJavascript("cc.view && cc.view._resizeEvent();");
                    }
                }
            }, delay * 1000);
        }
    }

    /**
     * While paused, the code is held until the next onResume rather than sent to a page whose game
     * is being paused.
     */
    public void postJavascriptActive(String code) {
        if (!paused)
            postJavascript(code);
        else
            postJSActiveQueue.add(code);
    }

    /**
     * Posts to the WebView's thread and checks for null again when the runnable runs, since
     * onDestroy may have cleared webView after the post; the script's result is not used.
     */
    public void postJavascript(String code) {
        if (webView == null) return;
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(code, null);
                }
            }
        });
    }

    /**
     * super is not called, so the back button never closes the activity; the page receives a
     * back-key event instead.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        postJavascript("cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))");
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Always queues r on the main looper, even when called from the main thread, so it runs later
     * rather than at once.
     */
    public void runOnMainThread(Runnable r) {
        mainLoopHandler.post(r);
    }

    public static BaseAppActivity getInstance() {
        return instance;
    }

    /**
     * Returns null when the asset cannot be opened, so callers must check for null.
     */
    public AssetFileDescriptor openAssetFile(String fileName) {
        try {
            return getAssets().openFd(fileName);
        } catch (IOException e) {
            Log.e(TAG, "open asset file error - " + fileName, e);
            return null;
        }
    }

    public ConcurrentLinkedQueue<String> getLastConsoleMessages() {
        return consoleMessages;
    }

    /**
     * Returns "" when the key is missing or when the package lookup fails; a lookup failure is
     * also recorded.
     */
    public String getMetaData(String name) {
        String data = "";
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            data = applicationInfo.metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            recordException(e);
            Log.e(TAG, "getMetaData " + name + " error", e);
        }
        return data;
    }

    public abstract IAppConfig getAppConfig();

    public String getStringResourceByName(String name) {
        // getIdentifier returns 0 for an unknown name, and that case returns "" instead of
        // throwing.
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId == 0) {
            return "";
        }
        return getString(resId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (localPushes != null) {
            localPushes.onNewIntent(intent);
        }
    }

    public boolean isAudioPluginAvailable() {
        return audio != null;
    }

    public String getIdfa() {
        return idfa;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    /**
     * Below API 30 this sets immersive-sticky full-screen flags; from API 30 it hides the status
     * and navigation bars through the insets controller and lets a swipe show them for a moment.
     * The listener calls this method again whenever visibility changes, so the bars are hidden
     * again after they appear.
     */
    protected void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            //noinspection deprecation
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }

        decorView.setOnSystemUiVisibilityChangeListener(visibility -> hideSystemUI());
    }

    /**
     * Logs a fixed marker line, ignores a null intent, and otherwise starts the activity for it.
     */
    public static void safedk_BaseAppActivity_startActivity(BaseAppActivity baseAppActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/telsaro/base/BaseAppActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        baseAppActivity.startActivity(intent);
    }
}
