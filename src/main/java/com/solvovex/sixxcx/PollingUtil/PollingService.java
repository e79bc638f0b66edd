/*
 * Each start of the service runs one poll. A background thread reads the stored ID number of the
 * auto-login user from the local SQLite database. It posts that number and the device's install ID
 * to the server's message query. If the reply body is not empty, it shows the reply as a
 * status-bar notification that opens InfoActivity. onCreate builds the shared Notification once,
 * each onStart spawns a new PollingThread, and onDestroy closes the dbHelper field that those
 * threads assign.
 */
package com.solvovex.sixxcx.PollingUtil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import com.solvovex.rsmc_rg.InfoActivity;
import com.solvovex.rsmc_rg.MyDatabaseHelper;
import com.solvovex.rsmc_rg.R;
import com.solvovex.sixxcx.Util.PubInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 轮询服务。通过 new PollingThread().start()来启动轮询服务。在里面实现轮询后要进行的操作。
 *
 */
public class PollingService extends Service{

	//动作名字
	public static final String ACTION = "com.solvovex.sixxcx.PollingUtil.PollingService";

	//通知消息显示
	private NotificationManager mManager;
	/**
	 * Built once in onCreate and changed by each showNotification call, so every poll reuses the
	 * same icon, ticker, sound and auto-cancel settings.
	 */
	private Notification mNotification;

	//数据库
	MyDatabaseHelper dbHelper;

    /**
     * Captured when the service is constructed so the inner thread can pass the service as a
     * Context.
     */
    private Context context = this;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}

    @Override
    public void onCreate() {
        //初始化通知状态管理对象
        initNotifiManager();
    }

	/**
	 * Every start request launches a separate thread, so repeated starts can run polls that
	 * overlap.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		//创建服务后首先要做的事情,启动轮询线程
		new PollingThread().start();
	}

	/**
	 * 通知管理
	 */
	private void initNotifiManager() {

		mManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotification = new Notification();
		mNotification.icon = R.drawable.ic_launcher;
		mNotification.tickerText = "新消息";
		mNotification.defaults |= Notification.DEFAULT_SOUND;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

	}

	/**
	 * 显示通知
	 *
	 * @param message
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(String message) {
		// The time is refreshed for each message so the notification shows when this poll's reply
		// arrived.
		mNotification.when = System.currentTimeMillis();
		// 设置显示的点击之后的Activity
		Intent i = new Intent(this, InfoActivity.class);
		// The text travels as the "message" extra so the InfoActivity opened by a tap receives it.
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		i.putExtras(bundle);
		// FLAG_CANCEL_CURRENT：取消已存在的同一 PendingIntent 后重新创建，使新消息内容生效
		PendingIntent intent = PendingIntent.getActivity(this,  0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		// 如果没有给Notification设置显示内容和点击后的Activity就会抛异常
		mNotification.setLatestEventInfo(this, this.getResources().getString(R.string.app_name), message, intent);
		// 发出消息
		mManager.notify(0, mNotification);
	}

	@Override
	public void onDestroy() {
		// dbHelper is only assigned inside the polling thread, so it stays null if no poll has
		// started.
		if(dbHelper!=null){
			dbHelper.close();
		}
		super.onDestroy();
	}

	/**
	 * 轮询服务
	 *
	 */
	class PollingThread extends Thread{
		@Override
		public void run() {
			//服务器返回的消息
			String message = "";
			//用户身份证号码
			String sfzhm = "";
			//URL
			String httpUrl = PubInfo.URL+"/mhso/msg.m?method=queryMsg";
			try {

                // If reading the install ID throws, the catch below skips the whole poll and no
                // notification appears.
                String uuid = Installation.id(context);
				//操作数据库
				dbHelper = new MyDatabaseHelper(context, "sixxcx.db3", 1);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				//选择自动登录的记录
				Cursor c = db.rawQuery("select * from userinfo where zddlbz = '1' ",new String[]{});
				//如果找到，就取该用户的身份证号码
				if(c.moveToFirst()){
					//找到
					//获取身份证号码
					final int usernameCol = c.getColumnIndex("username");
					// Only the first matching row is read; with no auto-login row sfzhm stays
					// empty and is still sent.
					sfzhm = c.getString(usernameCol);
				}
				c.close();
				// The database is closed before the network call so it is not held open during the
				// request.
				dbHelper.close();

				 HttpPost httpRequest = new HttpPost(httpUrl);
				 List<NameValuePair> params = new ArrayList<NameValuePair>();
				 params.add(new BasicNameValuePair("par", "HttpClient_android_Post"));
				 params.add(new BasicNameValuePair("sfzhm", sfzhm));
				 params.add(new BasicNameValuePair("uuid", uuid));

				 // The form parameters are encoded as UTF-8 so that non-ASCII values reach the
				 // server intact.
				 HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
				 httpRequest.setEntity(httpentity);
				 HttpClient httpclient = new DefaultHttpClient();

				// connectTime is multiplied by 1000 for the millisecond timeouts; for example, a
				// value of 10 gives 10000 ms for both the connect and the read timeouts.
				httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, PubInfo.connectTime*1000);
				httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, PubInfo.connectTime*1000);

				HttpResponse httpResponse = httpclient.execute(httpRequest);
				 //取得返回的字符串
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					// Only a 200 reply sets message; any other status leaves it empty, so no
					// notification follows.
					message = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
				}
				httpclient.getConnectionManager().shutdown();

			 } catch (Exception e) {
				 // 轮询失败时忽略，本次不显示通知
			 }

			//判断获取通知信息
			if(message != null && !"".equals(message)){
				//显示通知
				showNotification(message);
			}

		}
	}
}
