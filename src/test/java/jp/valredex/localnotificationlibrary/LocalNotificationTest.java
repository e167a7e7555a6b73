/*
 * Checks local notifications from the alarm to the posted notification. Each one is a single
 * RTC_WAKEUP alarm, with its delay in seconds turned into milliseconds, whose PendingIntent
 * broadcasts to LocalNotificationReceiver with TITLE, MESSAGE and PRIMARY_KEY extras; a key names
 * one alarm, so setting it again replaces that alarm and cancelling it removes only that one.
 * Firing the alarm and idling the main looper makes the receiver post a notification whose id is
 * the key and whose tap opens UnityPlayerNativeActivity. Each test builds a fresh activity in
 * startGame, which also becomes the current Unity activity.
 */
package jp.valredex.localnotificationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Activity activity;
    private AlarmManager alarmManager;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static Intent broadcastOf(ScheduledAlarm alarm) {
        // The saved intent is the broadcast the alarm will send, so its component and extras can
        // be checked without firing it.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void aNotificationIsOneWakeUpAlarmAndTheSameKeyReplacesIt() {
        long before = System.currentTimeMillis();
        LocalNotification.setLocalNotification(activity, 7, "Old", "old message", 60);
        // The same key 7 a second time leaves one alarm, holding the later title, message and
        // 120-second delay.
        LocalNotification.setLocalNotification(activity, 7, "Lunch", "Time to eat", 120);

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 120 seconds gives 120,000 ms; the bounds allow for time passing between the call and the
        // check.
        assertTrue(alarm.triggerAtTime >= before + 120_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 120_000);
        Intent broadcast = broadcastOf(alarm);
        assertEquals(new ComponentName(activity, LocalNotificationReceiver.class), broadcast.getComponent());
        assertEquals("Lunch", broadcast.getStringExtra("TITLE"));
        assertEquals("Time to eat", broadcast.getStringExtra("MESSAGE"));
        assertEquals(7, broadcast.getIntExtra("PRIMARY_KEY", 0));
    }

    @Test
    public void aRepeatingNotificationRepeatsEveryInterval() {
        long before = System.currentTimeMillis();
        // The first alarm is 30 seconds out and the repeat is 86400 seconds, checked as 86,400,000
        // ms.
        LocalNotification.setRepeatingLocalNotification(activity, 3, "Daily", "Walk", 30, 86400);

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(86_400_000L, alarm.interval);
        assertTrue(alarm.triggerAtTime >= before + 30_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30_000);
        assertEquals("Daily", broadcastOf(alarm).getStringExtra("TITLE"));
    }

    @Test
    public void cancelRemovesOnlyTheAlarmUnderThatKey() {
        LocalNotification.setLocalNotification(activity, 1, "One", "first", 60);
        LocalNotification.setLocalNotification(activity, 2, "Two", "second", 60);
        // Cancelling key 1 must leave key 2's alarm in place.
        LocalNotification.cancelLocalNotification(activity, 1);

        assertEquals(1, alarms().size());
        assertEquals(2, broadcastOf(alarms().get(0)).getIntExtra("PRIMARY_KEY", 0));
    }

    @Test
    public void theAlarmsBroadcastPostsTheNotificationThatOpensTheGame() {
        // A delay of 0 puts the trigger time at now.
        LocalNotification.setLocalNotification(activity, 42, "Steps", "You walked today", 0);
        shadowOf(alarmManager).fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Steps", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You walked today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is the app_icon drawable from the generated R class.
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL means a tap dismisses the notification.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(new ComponentName(activity, UnityPlayerNativeActivity.class), tap.getComponent());
    }

    @Test
    public void aNotificationUnderAnotherKeyLeavesTheEarlierTapIntentValid() {
        LocalNotification.setLocalNotification(activity, 1, "One", "first", 0);
        LocalNotification.setLocalNotification(activity, 2, "Two", "second", 0);
        shadowOf(alarmManager).fireAlarm(alarms().get(0));
        // get(0) is called twice, which needs a fired one-shot alarm to leave the list, so the
        // second call fires key 2's alarm.
        shadowOf(alarmManager).fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager manager = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Both tap intents stay uncancelled, so posting key 2 does not spoil key 1's
        // PendingIntent.
        assertFalse(shadowOf(manager.getNotification(1).contentIntent).isCanceled());
        assertFalse(shadowOf(manager.getNotification(2).contentIntent).isCanceled());
    }
}
