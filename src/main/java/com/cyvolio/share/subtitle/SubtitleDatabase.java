package com.cyvolio.share.subtitle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The caption table of one subtitle file, kept in its own database file. The import status (2
 * once every caption is stored) is kept as the database version.
 */
public class SubtitleDatabase {
	private String path;
	private SQLiteDatabase database;

	private SubtitleDatabase(String path) {
		this.path = path;
	}

	public static SubtitleDatabase open(Context c, String path) {
		SubtitleDatabase db = new SubtitleDatabase(path);
		db.getDatabase();
		return db;
	}

	/**
	 * Reopens the file if an importer closed it.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS caption (start INTEGER, end INTEGER, content TEXT)");
		}
		return database;
	}

	public long insertCaption(ContentValues values) {
		return getDatabase().insert("caption", null, values);
	}

	public void setStatus(int status) {
		getDatabase().setVersion(status);
	}

	/**
	 * Up to limit captions, in time order, that have not ended before the given second.
	 */
	public ArrayList<Caption> queryCaptions(int fromSecond, int limit) {
		ArrayList<Caption> list = new ArrayList<Caption>();
		Cursor cursor = getDatabase().query("caption", new String[] { "start", "end", "content" }, "end >= ?",
				new String[] { String.valueOf(fromSecond * 1000L) }, null, null, "start", String.valueOf(limit));
		while (cursor.moveToNext()) {
			Caption caption = new Caption();
			caption.start = new SubtitleTime(cursor.getInt(0));
			caption.end = new SubtitleTime(cursor.getInt(1));
			caption.content = cursor.getString(2);
			list.add(caption);
		}
		cursor.close();
		return list;
	}

	public String getDatabaseInfo() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM caption", null);
		int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return "path=" + path + ", status=" + db.getVersion() + ", captions=" + count;
	}
}
