/*
 * Robolectric tests of local pushes: the permission answers, one inexact alarm per push id, the
 * receiver turning an alarm into a notification, and a tap on it reaching the page as a click
 * event only once. Cancelling, a missing message, disabled notifications and a receiver intent
 * without extras are checked too.
 */
package com.telsaro.tripeaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telsaro.base.localpushes.LocalPushesReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalPushesTest {

    /**
     * Title and message fill the notification, code comes back in the click event, id names the
     * notification and the alarm, and timeout is in milliseconds, one hour here.
     */
    private static final String PUSH = "{\"title\":\"TriPeaks\",\"message\":\"Come back\",\"code\":\"daily\",\"id\":7,\"timeout\":3600000}";

    private final Page page = new Page();
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started page and
     * managers.
     */
    private final AlarmManager alarms = (AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    @Test
    public void pushIsScheduledFiredAndTappedBackIntoThePage() throws Exception {
        // The push is an inexact alarm: it needs no exact-alarm permission, which is not granted.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("telsaro.platform.callCallback(\"LocalPushesPlugin.askPermissions\", 0,\"{\"permitted\":true}\")",
                Page.decoded(page.call("LocalPushesPlugin.askPermissions", null)));

        // The trigger time is compared with the clock read before sending, within one second of
        // now plus 3600000 ms.
        long now = System.currentTimeMillis();
        page.call("LocalPushesPlugin.sendPush", PUSH);
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(1, scheduled().size());
        assertEquals(now + 3600000, alarm.getTriggerAtMs(), 1000);
        // The alarm's PendingIntent targets LocalPushesReceiver, and the package manager finds
        // exactly one receiver for it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalPushesReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(1, page.activity.getPackageManager().queryBroadcastReceivers(fired, 0).size());

        // Robolectric hands broadcasts to registered receivers only: the alarm is delivered as the
        // system would deliver it to the receiver that the manifest declares.
        new LocalPushesReceiver().onReceive(page.activity.getApplicationContext(), fired);
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("TriPeaks", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon and the accent color come from the app's push_icon and push_color
        // resources.
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertEquals(page.activity.getColor(R.color.push_color), notification.color);
        // A second delivery with another id and code comes before the first notification's tap is
        // checked; that tap still carries the code daily.
        new LocalPushesReceiver().onReceive(page.activity.getApplicationContext(), new Intent(fired).putExtra("notification_id", 8).putExtra("push_code", "weekly"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("telsaro://tripeaks", tap.getDataString());
        assertEquals(page.activity.getComponentName(), tap.resolveActivity(page.activity.getPackageManager()));
        // A tap delivered as a new intent becomes one click event with the push code; the same
        // intent again evaluates nothing, so the code is consumed once.
        page.controller.newIntent(tap);
        assertEquals("telsaro.platform.nativeEvent(\"LocalPushedPlugin.clickEvent\", \"{\"code\":\"daily\"}\")", Page.decoded(page.scripts()));
        page.controller.newIntent(tap);
        assertEquals("", Page.decoded(page.scripts()));
    }

    @Test
    public void pushesAreReplacedByIdAndCancelled() throws Exception {
        // Sending id 7 again with a shorter timeout replaces its alarm, while id 8 adds a second
        // one.
        page.call("LocalPushesPlugin.sendPush", PUSH);
        page.call("LocalPushesPlugin.sendPush", PUSH.replace("3600000", "60000"));
        assertEquals(1, scheduled().size());
        page.call("LocalPushesPlugin.sendPush", PUSH.replace("\"id\":7", "\"id\":8"));
        assertEquals(2, scheduled().size());

        // Cancelling by code and id removes one alarm, and a push without a message is refused
        // through an async exception.
        page.call("LocalPushesPlugin.cancelPush", "{\"code\":\"daily\",\"id\":7}");
        assertEquals(1, scheduled().size());
        assertTrue(Page.decoded(page.call("LocalPushesPlugin.sendPush", "{\"title\":\"TriPeaks\"}"))
                .contains("telsaro.throwAsync(\"onNativeException: Error schedule notification No value for message"));

        shadowOf(notifications).setNotificationsEnabled(false);
        assertTrue(Page.decoded(page.call("LocalPushesPlugin.askPermissions", null)).contains("{\"permitted\":false}"));
    }

    @Test
    public void receiverWithoutExtrasStillNotifies() {
        // An intent with no extras still posts notification 0, and its tap intent carries the push
        // code unknown.
        new LocalPushesReceiver().onReceive(page.activity, new Intent());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("unknown", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("push_code"));
    }
}
