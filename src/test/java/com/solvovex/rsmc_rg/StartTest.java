/*
 * Checks MainActivity's start against the Backend rule's server in three cases. In the first,
 * PubInfo.URL answers. In the second, the stored welcome URL and default host are down but the ESB
 * knows the city. In the third, nothing answers, or the ESB knows no address. deadAddress supplies
 * unreachable addresses, and the stored URL is edited in the app's database before launch.
 */
package com.solvovex.rsmc_rg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvovex.sixxcx.Util.PubInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.Backend;

/** The start against a server that answers, a stored one that is down, and none. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public final Backend backend = new Backend();

	@Test
	public void serverAnswersShowsTheMainScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		ShadowWebView web = shadowOf(webView);
		assertEquals(backend.url + "/mhso/welcome.jsp", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("androidInt") instanceof JsObject);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
		assertEquals("页面加载中，请稍后..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		AlarmManager alarms = activity.getSystemService(AlarmManager.class);
		// Startup is also expected to arm the polling alarm with an interval of
		// PubInfo.POLLINGTIME seconds.
		assertEquals(PubInfo.POLLINGTIME * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void storedServerDownAsksTheEsb() throws Exception {
		SQLiteDatabase db = new MyDatabaseHelper(RuntimeEnvironment.getApplication(), "sixxcx.db3", 1).getWritableDatabase();
		PubInfo.URL = deadAddress(); // the default host is down too
		// Every urlinfo row is pointed at a closed port before launch, so the stored address fails
		// first.
		db.execSQL("update urlinfo set url = ?", new String[] { PubInfo.URL + "/mhso/welcome.jsp" });
		// cityUrls is keyed by dsbh; mapping PubInfo.DBID to the live server lets the ESB fallback
		// succeed.
		backend.cityUrls.put(PubInfo.DBID, backend.url);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(backend.url + "/mhso/welcome.jsp", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
		// The ESB's address is expected to replace the stored one, leaving exactly one row for
		// this dbid.
		Cursor c = db.rawQuery("select url from urlinfo where dbid = ?", new String[] { PubInfo.DBID });
		assertTrue(c.moveToFirst());
		assertEquals(backend.url + "/mhso/welcome.jsp", c.getString(0));
		assertEquals(1, c.getCount());
	}

	@Test
	public void nothingAnswersShowsTheErrorScreen() throws Exception {
		PubInfo.URL = deadAddress();
		PubInfo.ESB_ADDRESS = deadAddress();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With nothing reachable, the error layout is expected instead of the WebView.
		assertNull(activity.findViewById(R.id.webView));
		assertEquals("网络连接失败，请检查网络状态。", ((TextView) activity.findViewById(R.id.error)).getText().toString());
		activity.findViewById(R.id.ok).performClick();
		assertTrue(activity.isFinishing());

		// the ESB answers but holds no address for this city
		PubInfo.ESB_ADDRESS = backend.esbAddress;
		// PubInfo.URL still points at the closed port, so only the ESB route could succeed, and
		// with its empty reply it must not.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(activity.findViewById(R.id.webView));
		assertTrue(activity.findViewById(R.id.error).isShown());
	}

	/**
	 * Port 0 takes a free port from the system; closing the socket at once leaves an address that
	 * normally refuses connections, so requests fail fast rather than time out.
	 */
	private static String deadAddress() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}
}
