/*
 * Runs both plug-ins end to end and prints each step. The step counter is started with a 60-second
 * interval and 7 days of storage, its service is created from the intent it asked for, four sensor
 * totals are each followed by a fired alarm, and the result is fetched through getStepDataAsync
 * and read from the "Unity" log. Counting is then stopped, a notification under key 5 is scheduled
 * for 10 seconds later, its alarm is fired, and the looper is idled so that the posted
 * notification can be read back by that key.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.elnelio.androidstep.AndroidStep;
import com.elnelio.androidstep.CountService;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;

import jp.valredex.localnotificationlibrary.LocalNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The example: does the game's part through the plug-ins' statics, and the system's part that
 * Robolectric leaves to its caller (starting the service, sensor events, alarms, broadcasts).
 * Run it with: mvn -B test -Dtest=PluginsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginsExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() makes this activity UnityPlayer.currentActivity through the stub's onCreate.
        Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // A step counter has to be added to the SensorManager for the service's readings to exist
        // at all.
        shadowOf(sensorManager).addSensor(stepCounter);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        System.out.println("== step counter ==");
        AndroidStep.startStepCount(60, 7);
        System.out.println("startStepCount(60, 7); IsRunning() = " + AndroidStep.IsRunning());
        ServiceController<CountService> service = Robolectric.buildService(CountService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // startId 1 went to the first start, so each redelivered alarm intent gets the next id: 2,
        // 3, 4, 5.
        int startId = 1;
        // 1000 is only the baseline, then 12, 28 and 60 are stored, so the message printed below
        // should report 100 steps.
        for (int stepsSinceBoot : new int[] {1000, 1012, 1040, 1100}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[] {stepsSinceBoot})
                    .setTimestamp(System.nanoTime()).build());
            shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
            System.out.println("sensor reads " + stepsSinceBoot + "; the alarm runs CountService");
        }
        long now = System.currentTimeMillis() / 1000;
        // The one-hour window on each side of now covers the rows just saved.
        AndroidStep.getStepDataAsync("StepCounter", "OnStepData", "task-1", now - 3600, now + 3600);
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        System.out.println("the game was sent: " + sent.get(sent.size() - 1).msg);
        // AndroidStepTest expects stop to cancel the service's alarm, which leaves the
        // notification's alarm as the next one to fire below.
        AndroidStep.stopStepCount();
        System.out.println("stopStepCount(); IsRunning() = " + AndroidStep.IsRunning());

        System.out.println("== local notification ==");
        // Arguments are key 5, title, text and a delay of 10 seconds; the key later serves as the
        // notification id.
        LocalNotification.setLocalNotification(activity, 5, "Chocotto", "Time for a walk", 10);
        System.out.println("setLocalNotification(key 5, in 10 s); the alarm's broadcast is delivered");
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        // Firing only sends the broadcast, and idling the main looper lets the receiver post the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under 5, the key given when it was scheduled.
        Notification notification = shadowOf(notificationManager).getNotification(5);
        System.out.println("posted notification: id 5, title \""
                + notification.extras.getString(Notification.EXTRA_TITLE) + "\", text \""
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
    }
}
