/*
 * Runs a Service subclass as a self-rescheduling periodic job. Each start of the service reaches
 * onStartCommand, which calls the subclass's execTask. The subclass can then call scheduleNextTime
 * or scheduleTargetTime, which sets an AlarmManager alarm whose PendingIntent starts this same
 * service class again, closing the loop. alarmSender keeps the latest PendingIntent, so
 * stopResident can cancel the pending alarm before stopping the service.
 */
package com.elnelio.androidstep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ステップ数を継続計測するサービスの定期処理を管理するためのクラス<br/>
 *  このクラスを継承することで、定期処理を簡単に実装することができます。<br/>
 * 名称に、（Ex.CheckScheduleService）などの適切なサービス名を定義することをお勧めします。<br/>
 * 常駐サービスを使用する場合は、「startResident」メソッドでタスクを開始し、「stopResident」
 * メソッドで終了してください。
 * 本クラスはサービスをオーバーライドした抽象クラスであるため、AndroidManifestへ、サービスの
 * 定義を行ってください。
 * <p/>
 * <manifest>
 * <application>
 *    : 略
 *     <service android:name="net.health.service.CheckScheduleService" android:enabled="true" android:exported="false"
 *     android:process=":serv" />
 *
 *    : 略
 * </application>
 * </manifest>
 */
public abstract class AlermServiceBase extends Service {
    Intent intent;
    /**
     * 定期的な処理実行を行うインターバル時間
     * @return long - 定期的な処理実行を行うインターバル時間
     */
    protected abstract long getIntervalMS();

    /**
     * intervalMSで指定されたタイミングで実行される処理
     */
    protected abstract void execTask();

    /**
     * 　次の実行タイミングをスケジューリングする
     */
    protected abstract void makeNextPlan();

    AlarmManager am;
    PendingIntent alarmSender = null;

    /**
     * onTransact only forwards to Binder, so bound clients get a plain Binder with no custom
     * calls; a subclass may override onBind to return something else.
     */
    protected final IBinder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * バインドされて利用するタイプの場合は必要ないです。
     * サービスを開始するメソッド
     */
    public AlermServiceBase startResident(Context context) {

        // Only getClass() of this instance is used, so calling this on an instance made with new
        // still starts the service class through the system, which creates its own instance.
        intent = new Intent(context, getClass());
        intent.putExtra("type", "start");
        context.startService(intent);

        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        execTask();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 次回のサービス開始を予約する。
     */
    public void scheduleNextTime() {
        long now = System.currentTimeMillis();
        // Every call builds an equal PendingIntent (request code 0, same target class), so setting
        // it again replaces any alarm already pending for it instead of adding a second one.
        this.alarmSender = PendingIntent.getService(this, 0, new Intent(this, this.getClass()), 0);
        // RTC takes wall-clock epoch milliseconds and does not wake a sleeping device; for
        // example, an interval of 60000 set now fires about one minute later.
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // アラームを設定
        am.set(AlarmManager.RTC, getIntervalMS() + now, alarmSender);
    }

    /**
     * 指定時間にサービス開始を予約する。
     */
    public void scheduleTargetTime(long targetTimeUtc) {
        this.alarmSender = PendingIntent.getService(this, 0, new Intent(this, this.getClass()), 0);
        // targetTimeUtc goes to AlarmManager unchanged, so it must be epoch milliseconds; it
        // replaces any alarm set by scheduleNextTime, since the PendingIntent is equal.
        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // アラームを設定
        am.set(AlarmManager.RTC, targetTimeUtc, alarmSender);
    }

    /**
     * サービスを停止します。
     */
    public void stopResident(Context context) {

        // alarmSender is null until this instance has scheduled something; in that case only
        // stopSelf runs.
        if (this.alarmSender != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmSender);
            this.alarmSender.cancel();
            this.alarmSender = null;
        }
        stopSelf();
    }
}
