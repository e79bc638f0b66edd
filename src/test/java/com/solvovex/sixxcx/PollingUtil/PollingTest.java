/*
 * Follows a message from the Backend rule's server to the screen. MainActivity's start arms the
 * PollingService alarm, and a login saved through the bridge gives the sfzhm that each poll sends.
 * A poll that finds a waiting message posts a notification whose intent opens InfoActivity with
 * that text. The test also checks that an empty poll posts nothing and that a boot-completed
 * broadcast re-arms a canceled alarm.
 */
package com.solvovex.sixxcx.PollingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvovex.rsmc_rg.InfoActivity;
import com.solvovex.rsmc_rg.JsObject;
import com.solvovex.rsmc_rg.MainActivity;
import com.solvovex.rsmc_rg.R;
import com.solvovex.sixxcx.Util.PubInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.Backend;

/** The polling alarm, the message poll, its notification and InfoActivity. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {

	@Rule
	public final Backend backend = new Backend();

	@Test
	public void messageBecomesANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
		// The alarm's own intent starts the service, so each poll carries the action the alarm
		// would send.
		Intent poll = shadowOf(alarm).getSavedIntent();
		assertEquals(PollingService.ACTION, poll.getAction());
		JsObject bridge = (JsObject) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("androidInt");
		bridge.updateLog("320601", "pw", "1", "1");
		backend.addMessage("320601", "您的申请已办结");

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		runPoll(poll);
		// Notification id 0 is the one a poll is expected to post under.
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("新消息", notification.tickerText.toString());
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("您的申请已办结", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
		assertEquals("您的申请已办结", ((TextView) info.findViewById(R.id.info)).getText().toString());
		// The server's record of the first poll shows the saved login's id and the installation
		// uuid that getUuid returns.
		assertEquals("320601", backend.polls.get(0).get("sfzhm"));
		assertEquals(bridge.getUuid(), backend.polls.get(0).get("uuid"));

		// nothing waiting: no notification
		notifications.cancelAll();
		runPoll(poll);
		// The second poll still reached the server; the first had already emptied the queue.
		assertEquals(2, backend.polls.size());
		assertNull(shadowOf(notifications).getNotification(0));

		// boot completed arms the alarm again
		alarmManager.cancel(alarm);
		assertNull(alarms.peekNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PubInfo.POLLINGTIME * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	/** Starts PollingService as the alarm does and waits for its poll to end. */
	private static void runPoll(Intent intent) throws InterruptedException {
		Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
		// Each live PollingThread is joined, so its request and notification are done before
		// runPoll returns.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PollingService.PollingThread) {
				thread.join();
			}
		}
	}
}
