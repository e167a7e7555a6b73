/*
 * Robolectric tests drive the step-count plug-in through AndroidStep's static calls, as the game
 * would, while the helpers do the system's part. startRequestedService creates CountService from
 * the intent the plug-in started, walk sends a step counter reading to the registered listeners,
 * and fireAlarm fires the pending alarm and hands its start intent back to the same service.
 * Results are read two ways: as raw rows of CountDataProvider's table, and as the JSON that
 * getStepDataAsync passes to UnitySendMessage, taken from the "Unity" log tag. fireAlarm needs the
 * service that startRequestedService sets, and startCountingFrom runs the usual order.
 */
package com.elnelio.androidstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.fujitsu.mobilephone.fpedometer.Pedometer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AndroidStepTest {

    /**
     * Milliseconds in a day, 86,400,000; the L suffix makes this, and every product built from it,
     * long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private Activity activity;
    private SensorManager sensorManager;
    private Sensor stepCounter;
    private AlarmManager alarmManager;
    private ServiceController<CountService> service;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs onCreate, and the activity stub sets itself as UnityPlayer.currentActivity
        // there.
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Robolectric's SensorManager starts with no sensors, so a step counter is added here;
        // walk() sends its readings through this same Sensor object.
        shadowOf(sensorManager).addSensor(stepCounter);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The baseline, the running service and the pedometer are static and outlive a test.
        AndroidStep.stopStepCount();
        Pedometer.state = Pedometer.PedometerState.PEDOMETER_OFF;
        Pedometer.step = 0;
    }

    /** The system's part: starts CountService from the intent the plug-in handed it. */
    private void startRequestedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the intent from the shadow's queue, so each started intent
        // can be taken only once.
        assertEquals(new ComponentName(app, CountService.class), intent.getComponent());
        // create() then startCommand(flags 0, startId 1) runs onCreate and onStartCommand in the
        // order the system would use.
        service = Robolectric.buildService(CountService.class, intent).create().startCommand(0, 1);
    }

    private void walk(int stepsSinceBoot) {
        // The value is a running total since boot, as TYPE_STEP_COUNTER reports it, so tests pass
        // totals such as 1000 then 1030, not deltas.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[] {stepsSinceBoot})
                .setTimestamp(System.nanoTime()).build());
    }

    /** The system's part: fires the service's pending alarm and runs the start it asks for. */
    private void fireAlarm() {
        // Firing sends the alarm's PendingIntent.
        // startListensToTheSensorAndSetsTheNextRunAfterTheInterval shows that it targets
        // CountService, so it shows up as another started service, and the next line collects it.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        // The intent goes to the existing service instance rather than a new one, so state kept
        // from earlier runs, such as the last reading, carries over.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private void startCountingFrom(int stepsSinceBoot) {
        // Asks for 60 seconds between runs and 3 days of kept rows, the two meanings that the
        // alarm test and the purge test check.
        AndroidStep.startStepCount(60, 3);
        startRequestedService();
        walk(stepsSinceBoot);
        // This first run only records the baseline, so the stored step counts begin at the next
        // fireAlarm.
        fireAlarm();
    }

    private List<String> storedCounts() {
        // Sorting by _id returns rows in the order they were inserted, which lets counts.get(0) be
        // the first save.
        try (Cursor cursor = app.getContentResolver().query(CountDataProvider.Table.contentUri,
                null, null, null, "_id")) {
            List<String> counts = new ArrayList<>();
            while (cursor.moveToNext()) {
                counts.add(cursor.getString(cursor.getColumnIndex("current_count")));
            }
            return counts;
        }
    }

    private void insertRow(Date savedAt, int steps) {
        ContentValues values = new ContentValues();
        // The format matches the saved_date_time strings used in CountDataProviderTest, and it is
        // applied in the JVM's default time zone.
        values.put("saved_date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(savedAt));
        // Rows are written straight to the provider so that they can carry past timestamps,
        // encrypted the same way the service stores them.
        values.put("current_count", new Encryptor(app).encrypt(steps));
        app.getContentResolver().insert(CountDataProvider.Table.contentUri, values);
    }

    /** What UnitySendMessage last sent to the game, checked to go to the given object and method. */
    private static JSONObject sentTo(String gameObject, String method) throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Only the most recent message is checked, so each test reads it right after the call that
        // should have produced it.
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("UnitySendMessage(" + gameObject + ", " + method + ", {"));
        // The JSON is cut from the first '{' to the last '}', both included. For example,
        // "UnitySendMessage(Steps, OnSteps, {"step":42})" yields {"step":42}.
        return new JSONObject(msg.substring(msg.indexOf('{'), msg.lastIndexOf('}') + 1));
    }

    private static int stepsBetween(long startSeconds, long endSeconds) throws Exception {
        // Start and end are seconds since the epoch, and "t" is only the task id echoed back.
        AndroidStep.getStepDataAsync("Steps", "OnSteps", "t", startSeconds, endSeconds);
        return sentTo("Steps", "OnSteps").getInt("step");
    }

    private static int stepsToday() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A window of one hour on each side of now covers every row a test saves while it runs.
        return stepsBetween(now - 3600, now + 3600);
    }

    @Test
    public void isRunningFollowsStartAndStop() {
        assertFalse(AndroidStep.IsRunning());
        // IsRunning turns true on the call itself, before any service has been created.
        AndroidStep.startStepCount(60, 3);
        assertTrue(AndroidStep.IsRunning());
        AndroidStep.stopStepCount();
        assertFalse(AndroidStep.IsRunning());
    }

    @Test
    public void startListensToTheSensorAndSetsTheNextRunAfterTheInterval() {
        AndroidStep.startStepCount(90, 5);
        long before = System.currentTimeMillis();
        startRequestedService();

        assertTrue(shadowOf(sensorManager).hasListener(service.get(), stepCounter));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(new ComponentName(app, CountService.class),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
        // 90 seconds gives 90,000 ms. The bounds accept any trigger time set between the start
        // call and this check.
        assertTrue(alarm.triggerAtTime >= before + 90_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90_000);
    }

    @Test
    public void eachRunStoresTheEncryptedStepsSinceTheLastRun() throws Exception {
        startCountingFrom(1000);
        assertEquals("the first reading is only a baseline", 0, storedCounts().size());

        walk(1030);
        // Trace: baseline 1000, then 1030 stores 30, a second 1030 adds 0 and stores no row, and
        // 1042 stores 12. That leaves 2 rows with a total of 42.
        fireAlarm();
        walk(1030);
        fireAlarm();
        walk(1042);
        fireAlarm();

        List<String> counts = storedCounts();
        assertEquals("a run without new steps stores nothing", 2, counts.size());
        // A value other than "30" shows that the stored count is encrypted, and the next line
        // decrypts it back to 30.
        assertNotEquals("30", counts.get(0));
        assertEquals(30, new Encryptor(app).decrypt(counts.get(0)));
        assertEquals(42, stepsToday());
    }

    @Test
    public void aLowerCountAfterARebootIsStoredAsItIs() throws Exception {
        startCountingFrom(5000);
        // A reading below the baseline (25 after 5000) is what a reboot leaves, and it counts as
        // 25 new steps rather than -4975.
        walk(25);
        fireAlarm();
        assertEquals(25, stepsToday());
    }

    @Test
    public void rowsOlderThanMaxCacheDaysArePurgedOnTheNextSave() throws Exception {
        long now = System.currentTimeMillis();
        insertRow(new Date(now - 4 * DAY), 7);
        insertRow(new Date(now - 2 * DAY), 9);
        // The baseline run saves nothing, so the purge happens on the save of 110 - 100 = 10.
        startCountingFrom(100);
        walk(110);
        fireAlarm();

        assertEquals(2, storedCounts().size());
        // With a limit of 3 days, the 4-day-old row (7) is dropped, leaving 9 + 10 = 19 in a
        // window reaching 5 days back. Without the purge the total would be 26 from 3 rows.
        assertEquals(19, stepsBetween(now / 1000 - 5 * DAY / 1000, now / 1000 + 3600));
    }

    @Test
    public void stopCancelsTheAlarmStopsTheServiceAndTheNextStartTakesANewBaseline() throws Exception {
        startCountingFrom(100);
        AndroidStep.stopStepCount();
        // isStoppedBySelf means the service called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        walk(150);
        // Builds a fresh service and takes 180 as the new baseline. The expected 20 (200 - 180)
        // shows that neither the old baseline of 100 nor the reading of 150 taken while stopped is
        // used.
        startCountingFrom(180);
        walk(200);
        fireAlarm();
        assertEquals(20, stepsToday());
    }

    @Test
    public void addScheduleMovesTheNextRunToTheGivenTime() {
        startCountingFrom(100);
        long target = System.currentTimeMillis() + 5 * 60_000;
        AndroidStep.addSchedule(target);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        // Only one alarm remains, so the new time replaces the interval alarm instead of adding a
        // second one.
        assertEquals(1, alarms.size());
        assertEquals(target, alarms.get(0).triggerAtTime);
    }

    @Test
    public void stepDataCountsRowsWithinTheRangeBothEndsIncluded() throws Exception {
        long start = System.currentTimeMillis() / 1000 - 7200;
        long end = start + 3600;
        insertRow(new Date((start - 1) * 1000), 1);
        insertRow(new Date(start * 1000), 10);
        insertRow(new Date(end * 1000), 20);
        // Rows at start-1, start, end and end+1 seconds test both edges: only 10 + 20 = 30 fall
        // inside, and 1 and 300 fall outside.
        insertRow(new Date((end + 1) * 1000), 300);

        AndroidStep.getStepDataAsync("Steps", "OnSteps", "task-1", start, end);

        JSONObject sent = sentTo("Steps", "OnSteps");
        assertEquals("task-1", sent.getString("taskId"));
        assertEquals(30, sent.getInt("step"));
        assertEquals(start, sent.getLong("start"));
        assertEquals(end, sent.getLong("end"));
        // A successful query reports an empty errorMessage rather than leaving the key out.
        assertEquals("", sent.getString("errorMessage"));
    }

    @Test
    public void clearCacheDeletesEveryRow() throws Exception {
        insertRow(new Date(), 12);
        AndroidStep.clearCache();
        assertEquals(0, storedCounts().size());
        // An empty table reports 0 steps, not an error.
        assertEquals(0, stepsToday());
    }

    @Test
    public void onlyBootCompletedStartsTheService() {
        // This broadcast names OnBootReceiver directly, so it reaches that receiver despite its
        // action, and no service must start.
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED).setClass(app, OnBootReceiver.class));
        // Broadcasts are delivered on the main looper, so onReceive runs only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // This one has no class, so it reaches receivers through their intent filters.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, CountService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void aFujitsuPedometerGivesTheCountAndAnswersMinusOneWhenOff() throws Exception {
        // The Pedometer stub reports support only for this manufacturer, which puts the service on
        // the pedometer instead of the sensor.
        ShadowBuild.setManufacturer("FUJITSU");
        Pedometer.state = Pedometer.PedometerState.PEDOMETER_ON;
        Pedometer.step = 200;
        AndroidStep.startStepCount(60, 3);
        startRequestedService();
        Pedometer.step = 230;
        // No walk() happens here, yet 230 - 200 = 30 is stored, so on this path the baseline of
        // 200 is read when the service starts.
        fireAlarm();
        assertEquals(30, stepsToday());

        Pedometer.state = Pedometer.PedometerState.PEDOMETER_OFF;
        // With the pedometer off, the reply is -1 whatever the range is, so 0 to 1 is arbitrary.
        AndroidStep.getStepDataAsync("Pedo", "OnPedo", "task-2", 0, 1);
        JSONObject sent = sentTo("Pedo", "OnPedo");
        assertEquals(-1, sent.getInt("step"));
        assertEquals("task-2", sent.getString("taskId"));
    }

    @Test
    public void anotherEncryptorOfTheAppDecryptsAndNullReadsAsZero() {
        String encrypted = new Encryptor(app).encrypt(1234);
        // Encrypting with the application and decrypting with the activity shows that every
        // Context of the app works with the same key.
        assertEquals(1234, new Encryptor(activity).decrypt(encrypted));
        assertEquals(0, new Encryptor(app).decrypt(null));
    }
}
