/*
 * Checks the update check that MainActivity's start runs, against the Backend rule's version and
 * APK endpoints. A release above the installed versionCode must show its notice, download the
 * exact bytes and open the installer. A release with version 1 must leave only the page-loading
 * ProgressDialog shown.
 */
package com.solvovex.rsmc_rg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Backend;

/** The update check at the start, the notice, the download and the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	@Rule
	public final Backend backend = new Backend();
	private final byte[] apk = new byte[50000];

	@Test
	public void newerReleaseIsDownloadedAndInstalled() throws Exception {
		// A fixed seed gives the same 50,000 bytes on each run for the byte-by-byte check.
		new Random(7).nextBytes(apk);
		backend.release(2, "新增扫码办事", apk);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog notice = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("新增扫码办事", shadowOf(notice).getMessage().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog download = ShadowDialog.getLatestDialog();

		// The download runs on its own thread, so this polls up to 100 times, 50 ms apart, idling
		// the main looper so mHandler's messages run, until the installer is started.
		Intent install = null;
		for (int i = 0; i < 100 && install == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(false, download.isShowing());
		// The bar ends at 100 after the last chunk.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
	}

	@Test
	public void installedReleaseShowsNothing() {
		backend.release(1, "无更新", apk);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(ProgressDialog.class, ShadowDialog.getShownDialogs().get(0).getClass());
	}
}
