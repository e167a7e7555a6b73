/*
 * Periodic step logger built on AlermServiceBase. Each start of the service runs onStartCommand:
 * setUp picks the count source and registers a step-counter listener once per instance, then the
 * base calls execTask, which saves a count delta and schedules the next start getIntervalMS later.
 * onSensorChanged keeps the latest cumulative total in a static field. saveCountData compares it
 * with the previous total, kept encrypted in mPrevCountString, inserts the difference as an
 * encrypted, timestamped row and purges rows older than maxCacheDays. activeService exposes the
 * last created instance to the static stop and scheduling calls.
 */
package com.elnelio.androidstep;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CountService extends AlermServiceBase
        implements SensorEventListener {

    // AlermServiceBase is Service class

    private static int mCurrentCount;
    private static String mPrevCountString = null;
    public static boolean isFujitsu;
    private boolean sensorHasMoved;
    private SensorManager mSensorManager;

    ContentValues values;
    DateFormat dateFormat;
    Encryptor enc;
    public static AlermServiceBase activeService;

    @Override
    protected long getIntervalMS() {
        int intervalSecond = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("intervalSeconds", 1);
        // intervalSeconds 60 gives 60000 ms; with nothing stored, the service reruns every 1000
        // ms.
        return (intervalSecond * 1000);
    }

    // サービスのスタートの再予約（時間の間隔を指定可能）
    @Override
    public void makeNextPlan() {
        scheduleNextTime();
    }

    // 処理（カウントデータの取得とDBへの反映）
    @Override
    protected void execTask() {
        // カウントデータの取得、保存
        saveCountData();
        // 次回のサービスの開始を予約
        makeNextPlan();
    }

    // サービスの停止
    public static void stopResidentIfActive(Context context) {

        if (activeService != null) {

            activeService.stopResident(context);
        }
        // Clearing the previous total makes the first run after a restart take a fresh baseline,
        // so steps taken while stopped are not logged.
        mPrevCountString = null;
    }

    // サービスの開始
    @Override
    public AlermServiceBase startResident(Context context) {

        return super.startResident(context);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so AndroidStep.addSchedule and stopResidentIfActive can reach this instance,
        // and so the fallbacks below can use it when UnityPlayer.currentActivity is null.
        activeService = this;

        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context;
        if(activity != null){
            context = activity.getApplicationContext();
        }else {
            context = activeService.getApplicationContext();
        }

        // Must run before setUp, because isFujitsu() reports true only once initFujitsu has
        // created the pedometer instance.
        FujitsuStepManager.initFujitsu(context);

        // On the sensor path nothing is logged until the first sensor event arrives, since
        // saveCountData checks this flag.
        sensorHasMoved = false;
    }

    public void setUp() {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        // setUp sets isFujitsu, which CurrentCount and saveCountData read; mSensorManager stays
        // non-null after the first registration, so later starts of the same instance do not
        // register again.
        isFujitsu = FujitsuStepManager.isFujitsu();
        // The listener is registered once per service instance and unregistered in onDestroy.
        if (!isFujitsu && mSensorManager == null) {
            if(activity != null){
                mSensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
            }else {
                mSensorManager = (SensorManager) activeService.getSystemService(Context.SENSOR_SERVICE);
            }
            Sensor mStepConterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // The listener only updates mCurrentCount; saveCountData samples that value when the
            // alarm-driven run comes.
            mSensorManager.registerListener(this, mStepConterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // setUp must run before super.onStartCommand, because the base calls execTask there and
        // saveCountData depends on the isFujitsu value set here.
        setUp();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means bind requests get no binder, so the base's binder field is not
        // handed out by this service.
        return null;
    }

    // 真偽値を返す。trueの場合、再接続できる
    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

        if (mSensorManager != null) {
            // Unregisters every sensor this instance listens to, matching the single registration
            // in setUp.
            mSensorManager.unregisterListener(this);
        }
        super.onDestroy();

    }


    /* ************************************************************
       以下センサー関連メソッド
       ************************************************************ */

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        sensorHasMoved = true;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // A step counter reports the total since the device last rebooted, so this value is
            // cumulative, not per run.
            mCurrentCount = (int) sensorEvent.values[0];
        }

    }


    // 歩数を取得
    public static int CurrentCount() {
        int returnValue;
        // Uses the source fixed by the last setUp; on the pedometer path the total is read fresh
        // on each call.
        if (isFujitsu) {
            // 富士通端末
            returnValue = FujitsuStepManager.getFujitsuStep();
        } else {
            // 富士通以外の端末
            returnValue = mCurrentCount;
        }
        return returnValue;
    }

    // カウントデータの取得と保存
    public void saveCountData() {
        // The pedometer path is read on every run; the sensor path waits for at least one event,
        // so the initial 0 is never taken as a reading.
        if (isFujitsu || sensorHasMoved) {


            // 歩数を取得
            int currentCount = CurrentCount();

            // 1歩以上あるなら
            if (currentCount > 0) {

                // 暗号化クラスをインスタンス化
                enc = new Encryptor(this);

                // 前回値が存在しない（初回）
                if (mPrevCountString == null) {

                    // The first positive reading only becomes the baseline and no row is written,
                    // so steps before it are not logged.
                    mPrevCountString = enc.encrypt(currentCount);
                }

                // 前回値が存在する
                else {

                    // Normal case: prev 1200 and current 1250 log 50. After a counter restart,
                    // prev 1250 and current 30 give -1220, so 30 is logged as the steps since the
                    // restart.
                    int prevCount = enc.decrypt(mPrevCountString);
                    // 今回値-前回値
                    int logCount = currentCount - prevCount;

                    // 異常値
                    if (logCount < 0) {
                        // 今回値をそのまま入れる
                        logCount = currentCount;
                    }

                    // An unchanged total writes no row and skips the purge, so idle periods add
                    // nothing to the table.
                    if (logCount != 0) {
                        // 前回値を更新
                        mPrevCountString = enc.encrypt(currentCount);

                        // 実行日時を取得
                        Calendar nowDateCalendar = Calendar.getInstance();
                        Date nowDate = nowDateCalendar.getTime();
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String nowDateString = dateFormat.format(nowDate);

                        // DBに保存
                        values = new ContentValues();
                        enc = new Encryptor(this);

                        // 暗号化
                        values.put("current_count", enc.encrypt(logCount));
                        // Same pattern and time zone as CountManager's range queries, so the text
                        // compares correctly there.
                        values.put("saved_date_time", nowDateString);
                        // DBに登録
                        getContentResolver().insert(CountDataProvider.Table.contentUri,values);

                        // 以下DBクリア処理
                        // 現在の設定日数を取得
                        int maxCacheDays = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getInt("maxCacheDays", 1);
                        // 現在の実行時刻から設定日数以前のデータを削除
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(nowDate);
                        // maxCacheDays 7 removes rows stamped more than seven days before this
                        // save.
                        cal.add(Calendar.DAY_OF_MONTH, -(maxCacheDays));
                        Date limitDate = cal.getTime();
                        // ローカルDBのデータ削除
                        CountManager.clearLocalData(limitDate);
                    }
                }
            }
        }
    }
}
