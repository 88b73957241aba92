/*
 * Exposes a SQLite database to other components through a ContentProvider. Three content paths map
 * to the tables setting_property, play_record and local_play_record. Query, insert, update and
 * delete each resolve the table from the URI, run the operation on the writable database, and
 * notify observers of that URI when rows change. The nested helper creates the two play-record
 * tables on a fresh install. On an upgrade it drops and recreates them, then moves the old
 * setting_property rows into preferences and drops that table.
 */
package com.cyvolio.share.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.PrefsHelper;

public class XLShareProvider extends ContentProvider {
    Logger logger = new Logger(XLShareProvider.class);

    /**
     * Codes 104, 810 and 812 are the only recognised paths. Any other URI yields NO_MATCH (-1),
     * and query, insert, delete and update each throw IllegalArgumentException for it.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("com.cyvolio.share.provider", "normal_setting_property", 104);
        uriMatcher.addURI("com.cyvolio.share.provider", "normal_local_play_record", 812);
        uriMatcher.addURI("com.cyvolio.share.provider", "normal_play_record", 810);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The helper only keeps the context here; SQLiteOpenHelper opens or creates the database
        // file on the first getWritableDatabase call made by an operation.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        SQLiteDatabase db = null;

        try {
            // If the database cannot be opened, the exception is swallowed and null is returned
            // instead of a cursor, so callers must check for null.
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return c;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 104: // settings
                qb.setTables("setting_property");
                break;
            case 810: // play_record
                qb.setTables("play_record");
                break;
            case 812: // local_play_record
                qb.setTables("local_play_record");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Projection, selection, arguments and sort order pass straight through with no grouping
        // or having clause, and the cursor is returned open for the caller to close.
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return null;
        }

        long rowId = 0;
        String table = null;
        switch (uriMatcher.match(uri)) {
            case 104:
                table = "setting_property";
                break;
            case 810:
                table = "play_record";
                break;
            case 812:
                table = "local_play_record";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues rowValues;
        if (values != null) {
            // The caller's values are copied before the insert, and a null argument becomes an
            // empty set of values.
            rowValues = new ContentValues(values);
        } else {
            rowValues = new ContentValues();
        }
        // SQLiteDatabase.insert returns -1 on failure, and only a positive row id counts as
        // success. On success, observers are notified and the same URI passed in is returned, not
        // one naming the new row; otherwise an SQLException is thrown.
        rowId = db.insert(table, null, rowValues);
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return count;
        }

        String table = null;
        switch (uriMatcher.match(uri)) {
            case 104:
                table = "setting_property";
                break;
            case 810:
                table = "play_record";
                break;
            case 812:
                table = "local_play_record";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified only when at least one row was removed. A failed open returns 0,
        // the same result as a delete that matched nothing.
        count = db.delete(table, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return count;
        }
        String table = null;
        switch (uriMatcher.match(uri)) {
            case 104:
                table = "setting_property";
                break;
            case 810:
                table = "play_record";
                break;
            case 812:
                table = "local_play_record";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The values go to SQLite unchanged. As with delete, 0 means either a failed open or no
        // matching row, and only a non-zero count triggers notifyChange.
        count = db.update(table, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Opens xlshare.db at schema version 6. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower than 6, running each inside a transaction.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        Logger logger = new Logger(XLShareProvider.class);
        private Context context;

        private DatabaseHelper(Context context) {
            super(context, "xlshare.db", null, 6);
            this.context = context;
            logger.log("DataBase Version:6");
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            logger.log("[DatabaseHelper] onCreate");
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            // A fresh install gets only the two play-record tables; setting_property is not
            // created here.
            db.execSQL("CREATE TABLE local_play_record (_id INTEGER PRIMARY KEY, vedio_name TEXT NOT NULL, play_time INTEGER, length INTEGER);");
            db.execSQL("CREATE TABLE play_record (_id TEXT PRIMARY KEY, vedio_name TEXT NOT NULL, vedio_length INTEGER, play_time INTEGER, vedio_lxid INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Whatever oldVersion is, every upgrade discards all existing play records and
            // recreates both tables with the same schema as createTables. setting_property is left
            // in place so migrateSettings can still read it.
            db.execSQL("DROP TABLE IF EXISTS local_play_record");
            db.execSQL("DROP TABLE IF EXISTS play_record");
            db.execSQL("CREATE TABLE local_play_record (_id INTEGER PRIMARY KEY, vedio_name TEXT NOT NULL, play_time INTEGER, length INTEGER);");
            db.execSQL("CREATE TABLE play_record (_id TEXT PRIMARY KEY, vedio_name TEXT NOT NULL, vedio_length INTEGER, play_time INTEGER, vedio_lxid INTEGER );");

            // 迁移设置
            migrateSettings(db);
        }

        /**
         * 迁移设置
         * 
         * @param db
         */
        private void migrateSettings(SQLiteDatabase db) {
            PrefsHelper prefsHelper = PrefsHelper.create(context);
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("setting_property");
            Cursor cursor = null;
            try {
                cursor = qb.query(db, null, null, null, null, null, null);
            } catch (SQLException e) {
                // No setting_property table, so there is nothing to copy.
                return;
            }
            // An empty or missing table skips both the loop and the drop. setting_property is
            // dropped only after at least one row has been read.
            if (null != cursor && cursor.moveToFirst()) {
                int typeIndex = cursor.getColumnIndex("type");
                int valueIndex = cursor.getColumnIndex("value");
                do {
                    String typeStr = cursor.getString(typeIndex);
                    String valueStr = cursor.getString(valueIndex);

                    try {
                        int type = Integer.parseInt(typeStr);
                        int value = Integer.parseInt(valueStr);
                        // The stored number is inverted into a flag: 0 gives true, and any other
                        // number, for example 1, gives false.
                        boolean isFlag = (value == 0) ? true : false;
                        // Only types 0, 2 and 4 map to preference keys; rows of any other type are
                        // read and ignored.
                        switch (type) {
                            case 0:
                                prefsHelper.putBoolean("download_sound", isFlag);
                                break;
                            case 2:
                                prefsHelper.putBoolean("only_wifi_down", isFlag);
                                break;
                            case 4:
                                prefsHelper.putBoolean("get_site_suggestion", isFlag);
                                break;
                            default:
                                break;
                        }
                    } catch (NumberFormatException e) {
                        // A row whose type or value is not an integer is skipped, and the loop
                        // goes on to the next row.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                // The drop runs inside the upgrade transaction, so it is undone if the upgrade
                // fails afterwards.
                db.execSQL("DROP TABLE IF EXISTS setting_property");
            }
            if (null != cursor) {
                cursor.close();
            }
        }

    }
}
