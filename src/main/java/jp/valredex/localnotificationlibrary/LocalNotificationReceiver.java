/*
 * Turns an alarm broadcast into a status-bar notification. It reads title, message and key from
 * the extras, uses the app's own icon as both small and large icon, and builds a content intent
 * that opens the app's launch activity. The key serves as both the PendingIntent request code and
 * the notification id, so a later alarm with the same key replaces the shown notification instead
 * of adding another.
 */
package jp.valredex.localnotificationlibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive( Context context, Intent intent ) {
		String title = intent.getStringExtra("TITLE");
		String message = intent.getStringExtra("MESSAGE");
		// A broadcast without PRIMARY_KEY falls back to 0, so all such broadcasts share id 0.
		Integer id = intent.getIntExtra("PRIMARY_KEY", 0);
		
		PackageManager pm = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, nothing is posted.
			return;
		}
		
		// The manifest icon resource id is reused for the small icon and, decoded below, the large
		// icon.
		int appIconResId = applicationInfo.icon;
		
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appIconResId);
		
		Intent newIntent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
		// Logs the launch intent under tag "Unity", with flags printed in hex.
		Log.i("Unity", String.format("[Android] newIntent(action=%s, categories=%s, flags=%s, component=%s)", newIntent.getAction(), newIntent.getCategories(), String.format("0x%x", newIntent.getFlags()), newIntent.getComponent()));
		ComponentName cn = newIntent.getComponent();
		// Redirect the proxy launcher activity to the native activity
		if (cn.getClassName().contains("UnityPlayerProxyActivity")) {
			// Keeps the package and swaps only the class-name substring, so a class ending in
			// UnityPlayerProxyActivity becomes one ending in UnityPlayerNativeActivity.
			ComponentName newCn = new ComponentName(
				cn.getPackageName(),
				cn.getClassName().replace("UnityPlayerProxyActivity", "UnityPlayerNativeActivity")
			);
			newIntent.setComponent(newCn);
		}
		
		// The key is the request code, so FLAG_CANCEL_CURRENT replaces only the content intent of
		// the notification that this one replaces.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setTicker(message);
		builder.setSmallIcon(appIconResId);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		// DEFAULT_ALL applies the system default sound, vibration and lights.
		builder.setDefaults(Notification.DEFAULT_ALL);
		// Tapping the notification dismisses it.
		builder.setAutoCancel(true);
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already shown replaces that notification.
		manager.notify(id, builder.build());	
	}
}
