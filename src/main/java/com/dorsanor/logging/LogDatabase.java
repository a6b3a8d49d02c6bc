/*
 * Stores log messages with their millisecond timestamps in one SQLite table and reads them back
 * newest first. LogOpenHelper creates the table the first time the database is opened. Writable
 * and readable handles are opened on first use and cached in fields, and close() releases them
 * through the helper. ViewLogActivity creates one instance for each load or clear and closes it in
 * a finally block.
 */
package com.dorsanor.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LogDatabase 
{
	class LogOpenHelper extends SQLiteOpenHelper 
	{
	    public LogOpenHelper(Context context)
	    {
	        super(context, LOG_DB_NAME, null, VERSION);
	    }		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// The table has no key, so duplicate times and messages are stored as separate rows.
			db.execSQL("CREATE TABLE Log (" +
						"time INTEGER, " +
					    "message TEXT" +
					    ");");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Only one schema version exists.
		}
	}

	private Context context = null;
	private LogOpenHelper helper = null;
	private SQLiteDatabase writableDb = null;
	private SQLiteDatabase readableDb = null;

	final static String LOG_DB_NAME = "dorsanor_bt_explorer";
	final static String LOG_TABLE = "Log";
	private final static int VERSION = 1;

	public LogDatabase(Context context)
	{
		this.context = context;
		this.helper = new LogOpenHelper(this.context);
	}

	public void close()
	{
		if (helper != null)
		{
			helper.close();
		}
	}

	/**
	 * Turns a string resource id into its text and logs that text.
	 */
	public void logResource(int resId)
	{
		String msg = context.getResources().getString(resId);
		log(msg);
	}

	public void log(String msg)
	{
		insertLog(msg);
	}

	void clearLogs()
	{		
		if (writableDb == null)
		{
			writableDb = helper.getWritableDatabase();
		}
		// A null where clause deletes every row.
		writableDb.delete(LOG_TABLE, null, null);
	}

	Cursor queryLogs()
	{
		if (readableDb == null)
		{
			readableDb = helper.getReadableDatabase();
		}
		// Columns come back as time then message, and ViewLogActivity reads them by index 0 and 1,
		// so this order must stay. The sort puts the newest entry first.
		return(readableDb.query(LOG_TABLE,
				new String[] {"time","message"},
				null, null, null, null, 
				"time DESC"));
	}

	private long insertLog(String msg)
	{
		if (writableDb == null)
		{
			writableDb = helper.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put("time", System.currentTimeMillis());
		values.put("message", msg);
		// Returns the new row id, or -1 if the insert fails; log discards this value.
		return writableDb.insert(LOG_TABLE, null, values);
	}
}
