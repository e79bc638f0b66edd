package com.solvovex.rsmc_rg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvovex.sixxcx.Util.PubInfo;

public class MyDatabaseHelper extends SQLiteOpenHelper {
	 
	final String CREATE_TABLE_SQL1 = "create table userinfo(username,password,zddlbz,logontime)";
	final String CREATE_TABLE_SQL2 = "create table urlinfo(dbid,url)";

	public MyDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL1);
		db.execSQL(CREATE_TABLE_SQL2);
		db.execSQL("insert into urlinfo(dbid,url) values(?,?)",	new String[] { PubInfo.DBID, PubInfo.URL+"/mhso/welcome.jsp" });
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
