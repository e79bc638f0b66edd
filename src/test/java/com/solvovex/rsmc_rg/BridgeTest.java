/*
 * Drives MainActivity's JsObject, registered on the WebView as androidInt, along with Back-key and
 * rotation handling, under Robolectric with the Backend rule's server. launch gives each test a
 * fresh activity and takes the bridge from the shadow WebView; results are read from the last
 * loaded URL, the latest toast, isExit and CaptureActivity's result.
 */
package com.solvovex.rsmc_rg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

/** What the page asks of the bridge androidInt, the keys and turning. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	@Rule
	public final Backend backend = new Backend();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private JsObject bridge;

	@Before
	public void launch() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		bridge = (JsObject) shadowOf(webView).getJavascriptInterface("androidInt");
	}

	@Test
	public void savedLogin() throws Exception {
		bridge.updateLog("320601", "pa'ss", "1", "1");
		Thread.sleep(1100); // logontime counts in seconds
		// Saved after the pause, this newer login with both flags 0 is expected not to replace the
		// remembered one, so queryLogonInfo still returns 320601 with its password.
		bridge.updateLog("320602", "secret", "0", "0");
		assertEquals("320601-;-pa'ss", bridge.queryLogonInfo());
		bridge.initLogon();
		// idle runs what initLogon posted to the main looper before the last loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The password's single quote is escaped with a backslash inside the JavaScript string.
		assertEquals("javascript:doLogon('320601','pa\\'ss','1')", shadowOf(webView).getLastLoadedUrl());
		bridge.cancle();
		assertEquals("320602-;-", bridge.queryLogonInfo());
	}

	@Test
	public void pageHelpers() {
		bridge.showToast("已保存");
		assertEquals("\n\n已保存\n\n", ShadowToast.getTextOfLatestToast());
		String uuid = bridge.getUuid();
		assertTrue(uuid.length() > 0);
		assertEquals(uuid, bridge.getUuid());
		// MainActivity already sets LOAD_NO_CACHE at start, so the mode is reset first; otherwise
		// the check would pass even if closeCache did nothing.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		bridge.closeCache();
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
	}

	@Test
	public void keysAndTurning() {
		// Before the page reports a path length, Back is expected to toast the exit prompt and set
		// isExit, which two seconds of looper time clear.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isExit);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(activity.isExit);

		bridge.setPathLength("2");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:goBack()", shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isExit);

		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertEquals("javascript:setButtonToMiddle()", shadowOf(webView).getLastLoadedUrl());

		// other keys, such as volume, are left to the system
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void qrCodeScan() throws Exception {
		bridge.QRCode();
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		SurfaceView preview = capture.findViewById(R.id.preview_view);
		// Calling every registered surface callback reports the surface as created, which opens
		// the camera and starts the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		Camera camera = capture.camera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame holds width*height luminance bytes plus half as many chroma bytes; all
		// 0xFF gives a blank white picture, so no code is found and the scan goes on.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		assertTrue(shadowOf(camera).isPreviewing());

		// The code, height/2 pixels square, is drawn into the top-left of the luminance plane,
		// black as 0, with the rest left white.
		BitMatrix code = new QRCodeWriter().encode("It's 320688", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 0xFF;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Feeding the scan's result to MainActivity is expected to call returnQRCode with the
		// text, its quote escaped.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("javascript:returnQRCode('It\\'s 320688')", shadowOf(webView).getLastLoadedUrl());
	}
}
