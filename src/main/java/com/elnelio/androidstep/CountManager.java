/*
 * Reads and maintains the stored step log and reports results back to Unity. getSpecificStepCount
 * turns a range in epoch seconds into the same "yyyy-MM-dd HH:mm:ss" local-time text that
 * CountService writes. It selects the rows between those bounds through CountDataProvider,
 * decrypts each current_count with Encryptor and sums them. sendStepDataToUnity wraps a count and
 * the request details saved by AndroidStep.getStepDataAsync into JSON and sends it to the named
 * GameObject. clearLocalData and clearAllLocalData delete by time cut-off or entirely, and do
 * nothing when no Unity activity is current.
 */
package com.elnelio.androidstep;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountManager {

    static Encryptor enc;
    static DateFormat dateFormat;
    static String[] selectionArgs;
    static JSONObject obj;
    static JSONArray jsonArray;

    // 保存済みのリクエスト情報とステップ数をjson形式でUnity側にセンド。
    public static void sendStepDataToUnity(int count)
    {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The fields come from the last getStepDataAsync call, so overlapping requests share one
        // stored set; defaults apply when nothing was stored.
        String gameObjectName = pref.getString("gameObjectName", "");
        String callbackMethodName = pref.getString("callbackMethodName", "");
        String taskId = pref.getString("taskId", "");
        double startTimeUTC = pref.getLong("startTimeUTC", 0);
        double endTimeUTC = pref.getLong("endTimeUTC", 0);

        jsonArray = new JSONArray();
        obj = new JSONObject();
        try
        {
            obj.put("taskId", taskId);
            obj.put("step", count);
            obj.put("start", startTimeUTC);
            obj.put("end", endTimeUTC);
            obj.put("errorMessage", "");
        } catch (JSONException e)
        {
            // A JSONException is only printed; the message is still sent with whatever fields were
            // put before the failure.
            e.printStackTrace();
        }
        jsonArray.put(obj);

        // UnitySendMessage takes one string argument, so the object travels as its JSON text.
        UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, obj.toString());
    }

    /**
     * 指定範囲内のステップ数の取得.<br/>
     * start_dateとend_date（秒）で指定された範囲内のステップ数を計算して返します。<br/>
     */
    public static int getSpecificStepCount(double start_date, double end_date)
    {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        int SUM_StepCount = 0;
        Calendar start_datetime;
        Calendar end_datetime;
        // 開始日時
        start_datetime = Calendar.getInstance();
        // The cast binds to start_date before the multiply, so fractional seconds are dropped:
        // 3600.9 becomes 3600, then 3600000 ms.
        start_datetime.setTimeInMillis((long) start_date * 1000);
        Date _start_date = start_datetime.getTime();
        // 終了日時
        end_datetime = Calendar.getInstance();
        end_datetime.setTimeInMillis((long) end_date * 1000);
        Date _end_date = end_datetime.getTime();

        // The bounds and the stored column share this fixed-width, largest-unit-first pattern in
        // the default time zone, so the text comparison in BETWEEN orders them like times; BETWEEN
        // includes both ends, for example 12:00:00 and 12:59:59.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String _start_datetime = dateFormat.format(_start_date);
        String _end_datetime = dateFormat.format(_end_date);

        String[] selectionArgs =
                {_start_datetime, _end_datetime};
        String selectClms = "saved_date_time BETWEEN ? AND ?";
        Cursor cursor = activity.getContentResolver().query(
                CountDataProvider.Table.contentUri
                , null
                , selectClms
                , selectionArgs
                , null
        );
        cursor.moveToFirst();
        // An empty result, or a table without current_count, leaves the sum at 0.
        int cursor_count = cursor.getCount();
        // 該当カラムのインデックス取得
        int crt_cnt_clmn_index = cursor.getColumnIndex("current_count");
        // データが存在する場合のみ処理を実行
        if (cursor_count != 0 && crt_cnt_clmn_index != -1 && cursor.moveToFirst())
        {
            do
            {
                // 暗号化クラスをインスタンス化
                enc = new Encryptor(activity.getApplicationContext());
                // 暗号化されたデータを取得
                String encryptedTxt = cursor.getString(crt_cnt_clmn_index);
                // データを復号化
                int ct = enc.decrypt(encryptedTxt);
                // Each row holds one delta written by CountService, so summing the rows gives the
                // steps in the range; rows of 50, 30 and 20 give 100.
                SUM_StepCount += ct;
            }

            while (cursor.moveToNext());
        }
        cursor.close();
        // 合計を返す
        return SUM_StepCount;
    }

    /**
     * ローカルDBのデータの削除.<br/>
     * 引数limitTimeよりも過去のデータを削除する。<br/>
     *
     * @param limitTime
     */
    public static void clearLocalData(Date limitTime)
    {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formatedLimitDate = dateFormat.format(limitTime);
        // Rows strictly older than limitTime are removed; a row stamped exactly at limitTime
        // stays.
        selectionArgs = new String[]{formatedLimitDate};

        // limitTimeより前のデータを削除
        String deleteClms = "saved_date_time < ?";
        if (activity != null)
        {
            activity.getContentResolver().delete(CountDataProvider.Table.contentUri, deleteClms, selectionArgs);
        }
    }

    // DBクリア
    public static void clearAllLocalData()
    {
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        // 全データを削除
        if (activity != null)
        {
            activity.getContentResolver().delete(CountDataProvider.Table.contentUri, null, null);
        }
    }

}
