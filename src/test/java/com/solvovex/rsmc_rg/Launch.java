package com.solvovex.rsmc_rg;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.solvovex.sixxcx.Util.PubInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Backend;

/**
 * The app's start (not one of the tests): starts the backend stand-in, points PubInfo at it,
 * launches MainActivity as Android does and prints what the screen shows.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Rule
	public final Backend backend = new Backend();

	@Test
	public void launch() throws Exception {
		// The ESB also gets an answer for this city, so an address lookup leads back to the same
		// server.
		backend.cityUrls.put(PubInfo.DBID, backend.url);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		// A missing webView means MainActivity showed its error layout instead.
		if (webView != null) {
			System.out.println("main screen: WebView loads " + shadowOf(webView).getLastLoadedUrl()
					+ ", bridge " + shadowOf(webView).getJavascriptInterface("androidInt").getClass().getSimpleName()
					+ " as androidInt");
		} else {
			System.out.println("error screen: " + ((TextView) activity.findViewById(R.id.error)).getText());
		}
	}
}
