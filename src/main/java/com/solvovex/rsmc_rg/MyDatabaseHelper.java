/*
 * Creates and opens the app's SQLite file with two untyped tables: userinfo for saved logins and
 * their zddlbz flag, and urlinfo for the page URL of each dbid. On first creation urlinfo is
 * seeded with PubInfo.DBID and the default page URL, so MainActivity.checkURL finds a row from the
 * start.
 */
package com.solvovex.rsmc_rg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvovex.sixxcx.Util.PubInfo;

public class MyDatabaseHelper extends SQLiteOpenHelper {
	 
	final String CREATE_USERINFO_SQL = "create table userinfo(username,password,zddlbz,logontime)";
	final String CREATE_URLINFO_SQL = "create table urlinfo(dbid,url)";

	public MyDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_USERINFO_SQL);
		db.execSQL(CREATE_URLINFO_SQL);
		db.execSQL("insert into urlinfo(dbid,url) values(?,?)",	new String[] { PubInfo.DBID, PubInfo.URL+"/mhso/welcome.jsp" });
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
