/*
 * Stores `Task` objects in the local SQLite "task" table that `TaskSQLiteOpenHelper` creates.
 * `insert` writes only the fields that are set. Every read turns a cursor row into a `Task`
 * through `getTask`, which reads columns by position. The query methods return null, not an empty
 * list, when nothing matches, and they also return null if the database is not open.
 */
package com.norvevia.zdzf.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norvevia.zdzf.db.TaskSQLiteOpenHelper;
import com.norvevia.zdzf.entity.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Local cache of tasks in the "task" table. Each method gets a database from the helper and closes
 * it, and any cursor it opened, before returning.
 */
public class TaskDao {

	/**
	 * Made once per DAO. The helper creates the table the first time the database is opened.
	 */
	private TaskSQLiteOpenHelper mOpenHelper;
	
	public TaskDao(Context context) {
		mOpenHelper = new TaskSQLiteOpenHelper(context);
	}
	
	/**
	 * Returns the same object it was given. The object's id is set to the new row id, which is -1
	 * if SQLite rejects the row, and it is left unchanged if the database is not open.
	 */
	public Task insert(Task task) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			// Null numbers and empty or null strings (checked with `TextUtils.isEmpty`) are left
			// out, so those columns stay NULL. For example, a title of "" is stored as NULL.
			if (null != task.getTid()) {
				values.put("tid", task.getTid());
			}
			if (null != task.getUid()) {
				values.put("uid", task.getUid());
			}
			if (!TextUtils.isEmpty(task.getTitle())) {
				values.put("title", task.getTitle());
			}
			if (null != task.getStatus()) {
				values.put("status", task.getStatus());
			}
			if (!TextUtils.isEmpty(task.getResult())) {
				values.put("result", task.getResult());
			}
			if (!TextUtils.isEmpty(task.getDate())) {
				values.put("date", task.getDate());
			}
			if(!TextUtils.isEmpty(task.getDesc())){
				values.put("desc", task.getDesc());
			}
			if(!TextUtils.isEmpty(task.getRequire())){
				values.put("require", task.getRequire());
			}
			if(!TextUtils.isEmpty(task.getEndTime())){
				values.put("end_time", task.getEndTime());
			}
			long id = db.insert("task", null, values);
			task.setId(id);
			db.close();
		}
		return task;
	}
	
	public void delete(Long id) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from task where id = ?;", new Long[] { id });
			db.close();
		}
	}
	
	public void deleteByUid(Long uid) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from task where uid = ?;", new Long[] { uid });
			db.close();
		}
	}
	
	public void update(Task task) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			// Writes only six columns. The desc, require and end_time columns keep their stored
			// values. Unlike `insert`, a null field here overwrites its column with NULL.
			db.execSQL("update task set tid = ?, uid = ?, title = ?, status = ?, result = ?, date = ? where id = ?;", new Object[] { task.getTid(),
					task.getUid(), task.getTitle(), task.getStatus(), task.getResult(), task.getDate(), task.getId() });
			db.close();
		}
	}
	
	public List<Task> queryAll() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from task;", null);
			List<Task> taskList = null;
			// When there are zero rows the list is never created and the method falls through to
			// return null, so callers must check for null.
			if (null != cursor && cursor.getCount() > 0) {
				taskList = new ArrayList<Task>();
				while (cursor.moveToNext()) {
					Task task = getTask(cursor);
					taskList.add(task);
				}
				cursor.close();
				db.close();
				return taskList;
			}
			if (null != cursor) {
				cursor.close();
			}
			db.close();
		}
		return null;
	}

	/**
	 * 按用户查询自己的任务
	 * @param uid
	 * @return
	 */
	public List<Task> queryByUidDate(Long uid) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			// The uid is bound as text, so a null uid becomes "null" and matches no row.
			Cursor cursor = db.rawQuery("select * from task where uid = ?;", new String[] { uid + "" });
			if (null != cursor && cursor.getCount() > 0) {
				List<Task> taskList = new ArrayList<Task>();
				while (cursor.moveToNext()) {
					Task task = getTask(cursor);
					taskList.add(task);
				}
				cursor.close();
				db.close();
				return taskList;
			}
			if (null != cursor) {
				cursor.close();
			}
			db.close();
		}
		return null;
	}

	/**
	 * 	查询 指定标识符的任务
	 * @param tid	标识符
	 * @return
	 */
	public Task queryItem(int tid) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from task where tid = ?;", new String[] { tid+""} );
			// If several rows share this tid, only the row the cursor yields first is returned.
			if (null != cursor && cursor.moveToFirst()) {
				Task task = getTask(cursor);
				cursor.close();
				db.close();
				return task;
			}
			if (null != cursor) {
				cursor.close();
			}
			db.close();
		}
		return null;
	}
	
	public Task get(Long id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from task where id = ?;", new String[] { "" + id });
			if (null != cursor && cursor.moveToFirst()) {
				Task task = getTask(cursor);
				cursor.close();
				db.close();
				return task;
			}
			if (null != cursor) {
				cursor.close();
			}
			db.close();
		}
		return null;
	}
	
	/**
	 * Reads columns by index, so it depends on "select *" returning them in the order the table
	 * was created: id, tid, uid, title, status, result, date, desc, require, end_time. Reordering
	 * or inserting columns in `onCreate` breaks this mapping. The last two constructor arguments
	 * are always null.
	 */
	private Task getTask(Cursor cursor) {
		int index = 0;
		Long id = cursor.getLong(index++);
		Long tid = cursor.getLong(index++);
		Long uid = cursor.getLong(index++);
		String title = cursor.getString(index++);
		Integer status = cursor.getInt(index++);
		String result = cursor.getString(index++);
		String date = cursor.getString(index++);
		String desc = cursor.getString(index++);
		String require = cursor.getString(index++);
		String end_time = cursor.getString(index++);
		return new Task(id, tid, uid, title, status, result, date, desc, require, end_time, null, null);
	}
}
