/*
 * Exposes methods to page JavaScript, which MainActivity registers under the name androidInt, and
 * forwards nearly all of them to the owning activity. The calls cover toasts, storing and clearing
 * saved logins, reading the saved login, starting the delayed auto-logon, QR scanning and
 * reporting the page's navigation depth. The login calls share the activity's username, password
 * and zddlbz fields and its SQLite helper.
 */
package com.solvovex.rsmc_rg;

import android.os.Handler;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.solvovex.sixxcx.PollingUtil.Installation;

/**
 * Bridge exposed to the page's JavaScript.
 */
public class JsObject {
	private Handler handler = null;
	private WebView webView = null;
	private MainActivity mainActivity;

	public JsObject(MainActivity mainActivity, Handler handler) {
		this.mainActivity = mainActivity;
		webView = mainActivity.findViewById(R.id.webView);
		this.handler = handler;
	}
	@JavascriptInterface
	public void showToast(String toast){
		// Blank lines pad the message above and below, and the toast is pinned near the top of the
		// screen, 200 pixels down.
		Toast t = Toast.makeText(mainActivity.getApplicationContext(), "\n\n"+toast+"\n\n", Toast.LENGTH_SHORT);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
		t.show();
	}
	
	@JavascriptInterface
	public void updateLog(String username, String password, String save, String zddl){
		mainActivity.updateLogin(mainActivity.dbHelper.getReadableDatabase(), username, password, save, zddl);
	}
	
	@JavascriptInterface
	public void cancle(){
		mainActivity.logout(mainActivity.dbHelper.getReadableDatabase());
	}
	
	@JavascriptInterface
	public void closeCache(){
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	/**
	 * MainActivity.onKeyDown reads this value: "0" or empty makes Back start the two-press exit,
	 * and any other value calls the page's goBack().
	 */
	@JavascriptInterface
	public void setPathLength(String pathLength){
		mainActivity.pathLength = pathLength;
	}
	
	@JavascriptInterface
	public String queryLogonInfo() {
		// Returns "username-;-password", or "-;-" when no user row exists.
		return mainActivity.queryLogin(mainActivity.dbHelper.getReadableDatabase());
	}
	
	@JavascriptInterface
	public void initLogon() {
		mainActivity.queryAndSetLogon();
	}
	
	@JavascriptInterface
	public String getUuid() {
		return Installation.id(mainActivity.getApplicationContext());
	}
	
	@JavascriptInterface
	public void QRCode() {
		mainActivity.QRCode();
	}
}
