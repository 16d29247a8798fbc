/*
 * Schedules and cancels local notifications for the web page, and reports taps on them back to it.
 * sendPush sets an RTC_WAKEUP alarm that fires a broadcast to LocalPushesReceiver after the given
 * timeout. The receiver posts the notification, and tapping it reopens the app with a push_code
 * extra. onNewIntent turns that extra into a JS click event and clears it. askPermissions replays
 * the activity's current intent after answering, so a tap that launched the app is reported once
 * the page asks. cancel and getPendingIntent build intents the same way, so a scheduled alarm is
 * found again by its id alone.
 */
package com.telsaro.base.localpushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.BaseApplication;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;
import com.telsaro.base.plugins.JsCallContext;

import java.util.Calendar;

import org.json.JSONObject;

public class LocalPushesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = "LocalPushesPlugin";

    public LocalPushesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    public void askPermissions(JsCallContext callContext) {
        Log.d(TAG, "askPermissions");

        boolean permitted = true;
        // areNotificationsEnabled exists only from API 24; on older devices permitted stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                permitted = ((NotificationManager) BaseApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();

            } catch (Throwable e) {
                // A failure is recorded and logged, but permitted keeps its default of true, so
                // the callback still reports success.
                activity.recordException(e);
                Log.e(TAG, "Error areNotificationsEnabled", e);
            }
        }

        callJSCallback(callContext, CODE_SUCCEED, Utils.jsonOf("permitted", permitted));
        // The activity's intent may still carry the push_code of the notification that started the
        // app; onNewIntent removes it, so a second askPermissions does not repeat the event.
        onNewIntent(activity.getIntent());
    }

    /**
     * All five fields are required; a missing one makes getString or getInt throw, which the catch
     * reports to the page as a native exception.
     */
    public void sendPush(JsCallContext callContext, JSONObject jsonPush) {
        try {
            String title = jsonPush.getString("title");
            String message = jsonPush.getString("message");
            String code = jsonPush.getString("code");
            int timeout = jsonPush.getInt("timeout");
            int id = jsonPush.getInt("id");

            // Clears any alarm already scheduled under the same id, so sending a push again with
            // that id replaces it instead of adding a second one.
            cancel(id, code);
            AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            Log.d(TAG, "scheduleNotification " + id + " " + code + " timeout " + timeout + " title " + title + " message " + message);
            PendingIntent pendingIntent = getPendingIntent(title, message, id, code);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Same as now plus timeout milliseconds; for example, a timeout of 60000 fires about
            // one minute later.
            calendar.add(Calendar.MILLISECOND, timeout);

            // AlarmManager.set is inexact on API 19 and later, so delivery may come somewhat after
            // the requested time.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error schedule notification", e);
            onNativeException("Error schedule notification " + e.getMessage());
        }
    }

    public void cancelPush(JsCallContext callContext, JSONObject jsonPush) {
        try {
            String code = jsonPush.getString("code");
            int id = jsonPush.getInt("id");

            Log.d(TAG, "cancelNotification " + id + " " + code);

            cancel(id, code);

        } catch (Throwable e) {
            activity.recordException(e);
            Log.e(TAG, "Error cancel notification", e);
            onNativeException("Error cancel notification " + e.getMessage());
        }
    }

    public void onNewIntent(Intent intent) {
        String code = intent.getStringExtra("push_code");
        Log.d(TAG, "onNewIntent - " + code);

        // A missing or empty code, as on a normal launch, sends no event.
        if (!TextUtils.isEmpty(code)) {
            onNativeEvent("LocalPushedPlugin.clickEvent", Utils.jsonOf("code", code));

            // Removing the extra from this same Intent object stops a later replay of the
            // activity's intent from firing the click again.
            intent.removeExtra("push_code");
        }
    }

    /**
     * PendingIntent matching ignores extras, so the null title and message here still match the
     * intent scheduled by sendPush with the same id and target class.
     */
    private void cancel(int id, String code) {
        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(null, null, id, code);

        // Both the PendingIntent token and its alarm are cancelled; if nothing was scheduled, the
        // freshly created token is just discarded.
        pendingIntent.cancel();
        alarmMgr.cancel(pendingIntent);
    }

    private PendingIntent getPendingIntent(String title, String message, int id, String code) {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, LocalPushesReceiver.class);
        intent.putExtra("notification_id", id);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("push_code", code);

        // The push id is the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing one, and FLAG_IMMUTABLE is
        // required on API 31 and later.
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


}
