/*
 * Opens the app database "norvevia.db" at schema version 1 and creates the task table when the
 * database file is first made. Its empty `onUpgrade` leaves the schema unchanged.
 */
package com.norvevia.zdzf.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TaskSQLiteOpenHelper extends SQLiteOpenHelper {

	public TaskSQLiteOpenHelper(Context context) {
		super(context, "norvevia.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here must match the indices read in `TaskDao.getTask`.
		String sql = "create table task(id integer primary key, tid integer, uid integer, title varchar(128)," +
				" status integer, result varchar(128), date varchar(32), desc varchar(128), require varchar(128)," +
				" end_time varchar(32));";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
	}
}
