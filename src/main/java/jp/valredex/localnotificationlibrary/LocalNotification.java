/*
 * Schedules local notifications through AlarmManager. Each scheduling call packs title, message
 * and key into an Intent aimed at LocalNotificationReceiver, wraps it in a broadcast PendingIntent
 * whose request code is the key, and sets a wall-clock wakeup alarm that many seconds ahead. The
 * key ties the three methods together: scheduling again with the same key overwrites the pending
 * extras and replaces the alarm, and cancelLocalNotification finds the alarm by that key alone.
 */
package jp.valredex.localnotificationlibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class LocalNotification {
	public static void setLocalNotification(		// ローカルプッシュ通知を設定する関数
		Activity activity,			// 実行しているActivity
		int primaryKey,				// プッシュ通知のプライマリKEY
		String title,				// プッシュ通知のタイトル
		String message,				// プッシュ通知のメッセージ
		int delayTime				// タイマーの時間
	) {
		Context context = activity.getApplicationContext();
		
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// The extra names TITLE, MESSAGE and PRIMARY_KEY must match the ones
		// LocalNotificationReceiver reads.
		intent.putExtra("TITLE", title);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("PRIMARY_KEY", primaryKey);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// delayTime is in seconds from now, so delayTime 60 fires about one minute after this
		// call.
		calendar.add(Calendar.SECOND, delayTime);
		
		// Intent equality ignores extras, so a second call with the same key reuses this
		// PendingIntent and FLAG_UPDATE_CURRENT overwrites its title and message.
		PendingIntent sender = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	public static void setRepeatingLocalNotification(		// ローカルプッシュ通知を設定する関数
		Activity activity,			// 実行しているActivity
		int primaryKey,				// プッシュ通知のプライマリKEY
		String title,				// プッシュ通知のタイトル
		String message,				// プッシュ通知のメッセージ
		int delayTime,				// タイマーの時間
		int interval				// ループのインターバル（秒）
	) {
		Context context = activity.getApplicationContext();
		
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra("TITLE", title);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("PRIMARY_KEY", primaryKey);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, delayTime);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		// interval is in seconds; multiplying by 1000L keeps the product a long, so interval 86400
		// gives 86,400,000 ms (one day) without int overflow.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval * 1000L, sender);
	}
	
	public static void cancelLocalNotification(		// ローカルプッシュ通知をキャンセルする関数
		Activity activity,			// 実行しているActivity
		int primaryKey				// プッシュ通知のプライマリKEY
	) {
		Context context = activity.getApplicationContext();
		
		// No extras are needed here because PendingIntent matching ignores extras; the same
		// receiver class plus request code primaryKey identifies the scheduled alarm.
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		
		PendingIntent sender = PendingIntent.getBroadcast(context, primaryKey, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Removes every alarm whose PendingIntent matches, including repeating ones set with the
		// same key.
		am.cancel(sender);
	}
}
