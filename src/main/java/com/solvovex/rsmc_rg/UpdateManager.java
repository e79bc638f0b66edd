/*
 * Offers and installs a newer build of the app. checkUpdateInfo makes a blocking request on the
 * calling thread and compares the reply's version with the installed versionCode; only when the
 * reply's version is higher does it keep the reply's url and show the notice. Accepting opens a
 * progress dialog and a worker thread that copies the APK to update.apk in the app's external
 * files folder. The thread reports through mHandler, which moves the bar and, after an uncanceled
 * download, closes the dialog and opens the installer. The Cancel button sets interceptFlag, which
 * the copy loop checks before each read.
 */
package com.solvovex.rsmc_rg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.solvovex.sixxcx.Util.DataObject;
import com.solvovex.sixxcx.Util.PubInfo;
import com.solvovex.sixxcx.Util.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 版本更新：向服务器查询最新版本，比当前版本新时提示，确认后下载安装包并打开安装程序。
 */
public class UpdateManager {

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;

	private Context mContext;
	private String apkUrl;
	private File apkFile;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private int progress;
	private boolean interceptFlag;

	/**
	 * Built with no looper argument, the handler uses the looper of the thread that creates this
	 * object, so the download thread's messages run there, where the dialog can be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == DOWN_UPDATE) {
				mProgress.setProgress(progress);
			} else if (msg.what == DOWN_OVER) {
				downloadDialog.dismiss();
				installApk();
			}
		}
	};

	public UpdateManager(Context context, WebView webView) {
		mContext = context;
	}

	public void checkUpdateInfo(Context context) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(PubInfo.URL + "/mhso/version.m?method=queryVersion").openConnection();
			conn.setConnectTimeout(PubInfo.connectTime * 1000);
			conn.setReadTimeout(PubInfo.connectTime * 1000);
			// The \A delimiter matches only at the input's start, so next() returns the whole GBK
			// body as one string.
			DataObject vdo = XMLUtil.xmlStringToDataObject(new Scanner(conn.getInputStream(), "GBK").useDelimiter("\\A").next());
			conn.disconnect();
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// A missing or non-numeric version makes parseInt throw, which ends the check
			// silently, as a network error does.
			if (Integer.parseInt(vdo.getString("version")) > versionCode) {
				apkUrl = vdo.getString("url");
				showNoticeDialog(context, vdo.getString("msg"));
			}
		} catch (Exception e) {
			//取不到版本信息时不提示
		}
	}

	private void showNoticeDialog(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle("软件版本更新").setMessage(msg)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = v.findViewById(R.id.progress);
		downloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载").setView(v)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						interceptFlag = true;
					}
				}).show();
		apkFile = new File(mContext.getExternalFilesDir(null), "update.apk");
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(apkFile);
					byte[] buf = new byte[1024];
					int count = 0;
					int numread;
					while (!interceptFlag && (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						// Counted in long so count * 100 can't overflow; for example, 25,000 of
						// 50,000 bytes gives 50.
						progress = (int) (count * 100L / length);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
					fos.close();
					is.close();
					// A canceled copy keeps the partial file and never opens the installer.
					if (!interceptFlag) {
						mHandler.sendEmptyMessage(DOWN_OVER);
					}
				} catch (Exception e) {
					//下载失败时留在下载对话框，由用户取消
				}
			}
		}).start();
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
