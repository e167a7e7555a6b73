/*
 * Static entry points called from Unity through UnityPlayer.currentActivity. startStepCount and
 * stopStepCount store the interval, cache length and isRunning flag in default SharedPreferences,
 * then start or stop CountService, which reads those settings on each run. getStepDataAsync stores
 * the caller's callback target and time range in the same preferences, computes the step total and
 * hands it to CountManager.sendStepDataToUnity. That method reads the stored request back to build
 * its reply, so the preference writes must come before the send.
 */
package com.elnelio.androidstep;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

public class AndroidStep {

    private static SensorManager mSensorManager;
    private static Sensor mStepConterSensor;
    private static Sensor mStepDetectorSensor;

    public static String mGameObjectName;
    public static String mReceivedMethodName;
    public static boolean isFujitsu = false;
    public static int mCurrentCount = 0;
    public static double mStartTime = 0;
    public static double mEndTime = 0;

    /**
     * Reports only the stored flag, not whether a CountService instance is actually alive.
     */
    public static boolean IsRunning() {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("isRunning", false);
    }


    /**
     *  ・初期化
     *  ・フラグを保存
     *  ・サービスを起動
     * */
    public static void startStepCount(int intervalSeconds, int maxCacheDays) {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // フラグの保存
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // CountService reads intervalSeconds on every rescheduling and maxCacheDays on every save,
        // so new values take effect on the next run without a restart.
        editor.putInt("intervalSeconds", intervalSeconds);
        editor.putInt("maxCacheDays", maxCacheDays);
        editor.putBoolean("isRunning", true);
        editor.apply();

        // サービス起動
        new CountService().startResident(context);
    }

    /**
     *  ・フラグをfalseに変更
     *  ・サービスを停止
     * */
    public static void stopStepCount() {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // フラグの保存
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isRunning", false);
        editor.apply();

        // サービスを停止
        CountService.stopResidentIfActive(context);
    }

    public static void addSchedule(double timeUTC) {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        // activeService is set in CountService.onCreate, so a service must have been created in
        // this process before this call; the value reaches AlarmManager as epoch milliseconds.
        CountService.activeService.scheduleTargetTime((long)timeUTC);
    }

    public static void clearCache() {
        CountManager.clearAllLocalData();
    }


    /**
     * startTimeUTC and endTimeUTC are epoch seconds: they are stored truncated to whole seconds
     * for the reply, and getSpecificStepCount converts them to milliseconds.
     */
    public static void getStepDataAsync(String gameObjectName, String callbackMethodName, String taskId, double startTimeUTC, double endTimeUTC){

        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // sharedPrefにデリゲートをセットして、ユニティからリクエストを受けたことを記録
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("gameObjectName", gameObjectName);
        editor.putString("callbackMethodName", callbackMethodName);
        editor.putString("taskId", taskId);
        editor.putLong("startTimeUTC", (long)startTimeUTC);
        editor.putLong("endTimeUTC", (long)endTimeUTC);
        editor.apply();

        // A Fujitsu device with its pedometer switched off answers -1 at once and skips the
        // database.
        if(FujitsuStepManager.isFujitsu() && !FujitsuStepManager.isEnableFujitsu()){
            //富士通端末で、歩数計がＯＮになっていない場合は-1を返す。
            CountManager.sendStepDataToUnity(-1);
        }else {
            // 指定範囲内のステップ数のみをDBから取得、ユニティへ送信
            int stepcount_by_range = CountManager.getSpecificStepCount(startTimeUTC, endTimeUTC);
            // Both the database query and UnitySendMessage run on the calling thread before this
            // method returns.
            CountManager.sendStepDataToUnity(stepcount_by_range);
        }
    }
}
