/*
 * Wraps the vendor Pedometer API behind static calls. initFujitsu tries to create the shared
 * Pedometer instance, except on two listed device codes. The other methods treat a missing
 * instance as unsupported, so isFujitsu, isEnableFujitsu and getFujitsuStep answer false, false
 * and 0 until initFujitsu has succeeded.
 */
package com.elnelio.androidstep;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fujitsu.mobilephone.fpedometer.Pedometer;

public class FujitsuStepManager {

    private static Pedometer mPedometer;

    public static void initFujitsu(Context context) {
        // 一部の富士通端末のみ歩数計が使える
        // F-01F、F-02Gはデバイス名で判別して除外する
        if (!Build.DEVICE.equals("F01F") && !Build.DEVICE.equals("F02G")) {

            try {
                // 歩数計API使用
                mPedometer = Pedometer.createInstance(context);

            } catch (Exception e) {
                // On failure mPedometer stays null, which sends CountService to the sensor path.
                Log.d("AndroidStepManager","Fujitsu createInstanse:Error=" + e.getLocalizedMessage());
            }
        }
    }

    // 富士通端末か判定
    public static boolean isFujitsu() {
        boolean returnValue = false;
        try {
            // 一部の富士通端末のみ歩数計が使えるのでサポートされているか判定
            if (mPedometer != null && mPedometer.isSupportedPedometer()) {
                // サポート端末
                returnValue = true;
            }
        } catch (Exception e) {
            // Any exception from the support check counts as unsupported.
            Log.d("AndroidStepManager","Fujitsu isSupportedPedometer:Error=" + e.getLocalizedMessage());
        }
        return returnValue;
    }

    public static boolean isEnableFujitsu() {
        // PedometerState.PEDOMETER_ON の場合のみ富士通の計測が有効に
        return (mPedometer != null && mPedometer.getPedometerState() == Pedometer.PedometerState.PEDOMETER_ON);
    }

    // 富士通端末の歩数を取得
    public static int getFujitsuStep() {
        // The library's step total is cast to int.
        return mPedometer != null ? (int) mPedometer.getStep() : 0;
    }
}
