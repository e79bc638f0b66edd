/*
 * Arms a repeating alarm that starts the service cls with the given action every seconds seconds
 * on the elapsed-realtime clock, the first time at once; this alarm type does not wake a sleeping
 * device.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 轮询工具：用闹钟每隔 seconds 秒以 action 启动一次服务。
 */
public class PollingUtils {

	public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		//同一个 PendingIntent 的闹钟会被替换
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), seconds * 1000L, pendingIntent);
	}
}
