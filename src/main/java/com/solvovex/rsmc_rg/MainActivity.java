/*
 * Hosts the app's web front end. On start it opens the local SQLite store and picks a reachable
 * server URL, then either loads that page in a JavaScript-enabled WebView or shows an error screen
 * whose button closes the activity. The page calls back into the login methods here through
 * JsObject; they keep saved credentials in the userinfo table and mirror the chosen one in the
 * username, password and zddlbz fields, which initLogHandler passes to the page's doLogon. The
 * Back and Menu keys go either to the page's goBack() or to a two-press exit, and QR scan results
 * return to the page through returnQRCode.
 */
package com.solvovex.rsmc_rg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solvovex.sixxcx.PollingUtil.Installation;
import com.solvovex.sixxcx.PollingUtil.PollingService;
import com.solvovex.sixxcx.PollingUtil.PollingUtils;
import com.solvovex.sixxcx.Util.DataObject;
import com.solvovex.sixxcx.Util.DataStore;
import com.solvovex.sixxcx.Util.LesbUtil;
import com.solvovex.sixxcx.Util.PubInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	private WebView webView = null;
	private ProgressDialog dialog;
	private Window window;
	public String pathLength = "";
	/**
	 * Replaced in checkURL by the stored or service-supplied URL before anything is loaded.
	 */
	private String url = PubInfo.URL + "/mhso/welcome.jsp";
	private String errorMsg = "网络连接失败，请检查！";
	public Handler handler = new Handler();
	/**
	 * Filled by queryLogin or queryUser and read by initLogHandler; zddlbz becomes "1" only when
	 * an auto-login row was found.
	 */
	String username = "";
	String password = "";
	String zddlbz = "";
	long waitTime = 2000;
	MyDatabaseHelper dbHelper;
	boolean isExit;
	/**
	 * what 1 loads a bundled local page; any other what clears isExit, which exit() schedules with
	 * what 0 after waitTime.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 1){
				webView.loadUrl("file:///android_asset/dwWelcome.html");
			}else{
				super.handleMessage(msg);
				isExit = false;
			}
		};
	};

	UpdateManager mUpdateManager;
	Handler initLogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// zddlbz is not escaped because queryLogin only ever sets it to "0" or "1".
			webView.loadUrl("javascript:doLogon('" + jsEscape(username) + "','" + jsEscape(password) + "','" + zddlbz + "')");
		}
	};

	/** Escapes a value for use inside a single-quoted JavaScript string literal. */
	private static String jsEscape(String value) {
		if (value == null) {
			// A null is concatenated into the script as the word null.
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example it'x becomes it\'x.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHelper = new MyDatabaseHelper(this, "sixxcx.db3", 1);
		// Opening the database once makes the helper create the tables and the seed URL row before
		// checkURL queries urlinfo.
		dbHelper.getReadableDatabase();
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		    // Allows the blocking HTTP checks in checkURL to run on the main thread, which the
		    // default policy rejects on newer platforms.
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		if(checkURL()){
			Installation.id(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			setContentView(R.layout.activity_main);
			
			PollingUtils.startPollingService(this, PubInfo.POLLINGTIME, PollingService.class, PollingService.ACTION);
			
			webView = findViewById(R.id.webView);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.setBackgroundResource(R.drawable.bg);  
			mUpdateManager = new UpdateManager(this, webView);
			mUpdateManager.checkUpdateInfo(MainActivity.this);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient(){
				public void onPageFinished(WebView view, String url) {
					// Dismisses the progress dialog that is shown below, before the first load
					// starts.
					dialog.dismiss();
				};
			});
			
			webView.getSettings().setJavaScriptEnabled(true); 
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			
			webView.addJavascriptInterface(new JsObject(MainActivity.this, handler), "androidInt");
			dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
			window = dialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 1.0f;
			// A zero dim amount keeps the page behind the loading dialog at full brightness.
			lp.dimAmount = 0.0f;
			window.setAttributes(lp);
			
			loadURL(url);
		}else{
			// Error path: errorMsg holds whichever message isConnByHttp or checkURL set last.
			setContentView(R.layout.activity_error);
			
			TextView info = findViewById(R.id.error);
			info.setText(errorMsg);
			
			View.OnClickListener okListener = new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			};
			Button btnOk = findViewById(R.id.ok);
			btnOk.setOnClickListener(okListener);
		}
	}

	/**
	 * Fills the shared fields first, then posts to initLogHandler so doLogon is injected on the
	 * main thread, where that handler was created, even when called from the JavaScript thread.
	 */
	public void queryAndSetLogon() {
		queryLogin(dbHelper.getReadableDatabase());
		initLogHandler.sendEmptyMessageDelayed(0, 0);
	}
	
	/**
	 * Prefers the first row flagged zddlbz '1'; otherwise it sets zddlbz to "0" and falls back to
	 * queryUser, which takes the most recent login or blanks. For example, a saved but unflagged
	 * user u with password p yields "u-;-p" with zddlbz "0".
	 */
	public String queryLogin(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from userinfo where zddlbz = '1' ", new String[] {});
		if (c.moveToFirst()) {
			int usernameCol = c.getColumnIndex("username");
			int passwordCol = c.getColumnIndex("password");
			username = c.getString(usernameCol);
			password = c.getString(passwordCol);
			zddlbz = "1";
		}else{
			zddlbz = "0";
			queryUser(db);
		}
		c.close();
		return username+"-;-"+password;
	}
	
	public void logout(SQLiteDatabase db){
		// Clears the auto-login flag on every row but keeps the rows, so queryUser can still
		// prefill the last username.
		db.execSQL("update userinfo set zddlbz = '0' ", new String[] {});
	}
	
	public String queryUser(SQLiteDatabase db) {
		Cursor c = db.rawQuery("select * from userinfo order by logontime desc ", new String[] {});
		if (c.moveToFirst()) {
			int usernameCol = c.getColumnIndex("username");
			int passwordCol = c.getColumnIndex("password");
			username = c.getString(usernameCol);
			password = c.getString(passwordCol);
		} else {
			username = "";
			password = "";
		}
		c.close();
		return username+"-;-"+password;
	}

	/**
	 * Deleting first keeps one row per username. zddl "1" wins over save and stores the password;
	 * save "1" alone stores the password without the flag; otherwise only the username is kept,
	 * with an empty password.
	 */
	public void updateLogin(SQLiteDatabase db, String username, String password, String save, String zddl) {
		// This zero-padded format sorts correctly as text, which queryUser's order by logontime
		// desc relies on.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		db.execSQL("delete from userinfo where username = ?", new String[] { username });
		if ("1".equals(zddl)) {
			db.execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)",	new String[] { username, password, "1", date });
		}else if("1".equals(save)){
			db.execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)",	new String[] { username, password, "0", date });
		}else{
			db.execSQL("insert into userinfo(username,password,zddlbz,logontime) values(?,?,?,?)",	new String[] { username, "", "0", date });
		}
	}

	private void loadURL(String url){
		if(webView!=null){
			webView.loadUrl(url);
		}
	}

	/**
	 * True only for an HTTP 200 response; both timeouts are PubInfo.connectTime seconds. Any
	 * exception leaves the result false and sets errorMsg from the exception text.
	 */
	public boolean isConnByHttp(String url) {          
	    boolean isConn = false;                   

	    try{         
	    	HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
	    	conn.setConnectTimeout(PubInfo.connectTime * 1000);                            
	    	conn.setReadTimeout(PubInfo.connectTime * 1000);                            
	    	if(conn.getResponseCode()==200){                                
	    		isConn = true;                          
			}      
	    	conn.disconnect();
	    }catch(Exception e){  
	    	if(e.getMessage().contains("ECONNREFUSED")){
	    		errorMsg = "网络连接失败，请检查网络状态。";
	    	}else{
				errorMsg = "网络连接失败，请检查！";
	    	}
	    }
	    return isConn;                          
	}

	/**
	 * Tries the URL stored in urlinfo, or the default when no row exists. If that URL does not
	 * answer, it asks the remote CmsService for this dbid's service address and keeps that address
	 * only if it answers. A successful fallback is saved, and the page suffix is then appended to
	 * the in-memory url.
	 */
	public boolean checkURL() {
		boolean isConn = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from urlinfo where dbid = '"+PubInfo.DBID+"'", new String[] {});
		if (c.moveToFirst()) {
			int urlCol = c.getColumnIndex("url");
			url = c.getString(urlCol);
		}
		c.close();
		if(!isConnByHttp(url)){
			try {
				DataObject pdo = new DataObject();
				pdo.put("dsbh", PubInfo.DBID);
				DataObject rdo = LesbUtil.invokeService(pdo, "CmsService","getCityServiceUrl");
				DataStore vds = rdo.getDataStore("fwdzds");
				// With no rows returned, url stays at the address that already failed, so the
				// check below fails too.
				if(vds.rowCount()>0){
					url = vds.getString(0, "fwdz");
				}
				if(isConnByHttp(url)){
					isConn = true;
					updateUrl(db, url);
					url = url + "/mhso/welcome.jsp";
				}
			} catch (Exception e) {
				errorMsg = "网络连接失败，请检查网络状态。";
			}
		}else{
			isConn = true;
		}
		return isConn;
	}
	
	public void updateUrl(SQLiteDatabase db, String url){
		db.execSQL("delete from urlinfo where dbid = ?", new String[] { PubInfo.DBID });
		// Stores the full page URL, matching the seed row, so the next checkURL can load the
		// stored value as it is.
		db.execSQL("insert into urlinfo(dbid,url) values(?,?)",	new String[] { PubInfo.DBID, url+"/mhso/welcome.jsp" });
	}
	
	 /** 请求扫描二维码 */
    public void QRCode() {
    	Intent intent = new Intent();
    	intent.setClass(this, CaptureActivity.class);
    	// The result is matched only on its result code in onActivityResult; the request code 0 is
    	// not checked.
    	startActivityForResult(intent, 0);
    }
    
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) && webView != null) {
			webView.loadUrl("javascript:setButtonToMiddle()");
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A Menu press starts the two-press exit; a Back press exits at the page's top level and
		// otherwise asks the page to go back.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_MENU == keyCode) {
			exit();
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			if("0".equals(pathLength) || "".equals(pathLength)){
				exit();
			}else{
				if(webView!=null){
					webView.loadUrl("javascript:goBack()");
				}
			}
		}
		// Returning true for Menu and Back stops the default Back handling from finishing the
		// activity.
		return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The first call shows a toast and sets isExit, and mHandler clears it after waitTime; a
	 * second call within those 2000 ms ends the process.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, waitTime);
		} else {
			System.exit(0);
		}
	}
	
	@SuppressLint("HandlerLeak")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				// Reads the scanned text from the result extras under the key qrcode and escapes
				// it before injecting it into returnQRCode.
				String qrcode = data.getExtras().getString("qrcode");
				if(webView!=null){
					webView.loadUrl("javascript:returnQRCode('"+jsEscape(qrcode)+"')");
				}
				break;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(dbHelper!=null){
			dbHelper.close();
		}
	}
}
