/*
 * Turns a fired alarm broadcast into a visible notification. onReceive wraps the work so any
 * exception is only logged and never escapes the receiver. The work first ensures the channel
 * exists, then reads the extras written by LocalPushesPlugin. It posts a notification under the
 * same id, and tapping it opens the app's deep link with push_code attached. The icons and the
 * color are looked up by resource name in the app's own package at run time.
 */
package com.telsaro.base.localpushes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telsaro.base.Utils;

public class LocalPushesReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalPushesReceiver";

    private int getResourceId(Context context, String resourceName) {
        // getIdentifier returns 0 when no drawable with this name exists in the package.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    private int getColorId(Context context, String resourceName) {
        return context.getResources().getIdentifier(resourceName, "color", context.getPackageName());
    }

    /**
     * Channels exist only from API 26. Creating one whose id already exists does not create a
     * duplicate, so calling this on every broadcast is harmless.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(getChannelId(), "telsaro", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        try {
            onReceiveInt(context, receivedIntent);
        } catch (Exception e) {
            Log.e(TAG, "onReceive error", e);
        }
    }

    private void onReceiveInt(Context context, Intent receivedIntent) {
        Log.d(TAG, "onReceive");

        createNotificationChannel(context);

        // Falls back to 0 when the extra is missing, so such notifications share id 0.
        int notificationId = receivedIntent.getIntExtra("notification_id", 0);
        String title = receivedIntent.getStringExtra("title");
        String message = receivedIntent.getStringExtra("message");
        // The fallback "unknown" means a tap always delivers a non-empty push_code, so onNewIntent
        // always reports it.
        String code = receivedIntent.hasExtra("push_code") ? receivedIntent.getStringExtra("push_code") : "unknown";
        Log.d(TAG, "onReceive " + title + " - " + message + " - " + code);

        Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getDeepLink(context)));
        // REORDER_TO_FRONT brings an already running instance of the target activity to the front
        // instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("push_code", code);

        // The notification id is the request code, so each notification keeps its own push_code;
        // FLAG_UPDATE_CURRENT rewrites the extras only for the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), getResourceId(context, "push_large_icon"));
        // DEFAULT_ALL asks for default sound, vibration and lights; on API 26 and later the
        // channel's settings govern these instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId())
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(getResourceId(context, "push_icon"))
                .setColor(context.getResources().getColor(getColorId(context, "push_color")))
                .setLargeIcon(largeIcon)
                .setTicker(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }

    /**
     * Both the channel creation and the builder use this id, so notifications always land in the
     * channel created above.
     */
    private String getChannelId() {
        return "telsaro_channel";
    }
}
