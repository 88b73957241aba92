/*
 * Stores a browser-style app's home-screen sites, favorites, VIP results, web suggestions, blocked
 * URLs and visit statistics in one SQLite file through Android's SQLiteOpenHelper. onCreate builds
 * eight tables in one transaction. onUpgrade renames favorites, SITE and vip to temporary tables,
 * drops the rest and calls onCreate, which copies the three temporary tables back while the
 * migrating flag is set. Most public methods open the database, run one query or write, and close
 * it again in a finally block. They turn a SQLiteException into 0, -1, null or an empty or partial
 * list instead of throwing.
 */
package com.cyvolio.share.provider.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvolio.share.model.BlockRule;
import com.cyvolio.share.model.SiteNavigation;
import com.cyvolio.share.model.WebSuggest;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "xllixian.db";
    /**
     * Raising this number makes Android call onUpgrade on the next open, which keeps only
     * favorites, SITE and vip rows.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * Used only as the initial size of the favorites lists built below, so it caps nothing.
     */
    public final int capacity = 500;
    /**
     * Set by onUpgrade so that the onCreate call it makes also copies the renamed tables back. It
     * is not reset in this class.
     */
    private boolean migrating = false;

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // All eight CREATE statements share one transaction, so if one fails none is kept and
            // the error is only printed.
            db.beginTransaction();
            db.execSQL("CREATE TABLE SITE (_id INTEGER PRIMARY KEY,p_index INTEGER,type INTEGER,name TEXT,local_icon TEXT,web_icon TEXT,url TEXT,isweb INTEGER,isdel INTEGER);");
            db.execSQL("CREATE TABLE STATISTICS (_id INTEGER PRIMARY KEY,url TEXT);");
            db.execSQL("CREATE TABLE task (_ID INTEGER PRIMARY KEY,mTaskId INTEGER,mLxTaskId TEXT,mTaskState INTEGER,mFileName TEXT,downloadedSize TEXT,fileSize TEXT,mUrl TEXT,cid TEXT,gcid TEXT,progress INTEGER,cookie TEXT,file_type INTEGER,sub_file_num INTEGER);");
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY,name TEXT,url TEXT);");
            db.execSQL("CREATE TABLE searchengine (_ID INTEGER PRIMARY KEY,title TEXT,url TEXT,web_path TEXT,local_path TEXT,encode TEXT,isdefault INTEGER);");
            db.execSQL("CREATE TABLE web_suggest (_id INTEGER PRIMARY KEY,name TEXT,url TEXT,classfication TEXT,small_icon TEXT,big_icon TEXT,has_add INTEGER);");
            db.execSQL("CREATE TABLE forbidden_url (_id INTEGER PRIMARY KEY,url TEXT,has_add INTEGER);");
            db.execSQL("CREATE TABLE vip (_id INTEGER PRIMARY KEY,userid TEXT,result INTEGER);");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        try {
            // On a fresh install this is false, so no copy runs and endTransaction is skipped,
            // because no transaction was begun.
            if (migrating) {
                db.beginTransaction();
                // Each INSERT ... SELECT lists the columns in the same order as the new CREATE
                // statement, because the insert maps them by position, not by name.
                db.execSQL("INSERT INTO favorites SELECT _id,name,url FROM _temp_favorites");
                db.execSQL("DROP TABLE  _temp_favorites");
                db.execSQL("INSERT INTO SITE SELECT _id,p_index,type,name,local_icon,web_icon,url,isweb,isdel FROM _temp_SITE");
                db.execSQL("DROP TABLE  _temp_SITE");
                db.execSQL("INSERT INTO vip SELECT _id,userid,result FROM _temp_vip");
                db.execSQL("DROP TABLE  _temp_vip");

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (migrating)
                db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //版本在原来版本基础上递增时的升级，升级数据库时，直接数据迁移
        migrating = true;
        Log.e("onUpgrade","onUpgrade1");

        try {
            db.beginTransaction();

            // STATISTICS and task are dropped outright. Their rows are lost, and onCreate
            // recreates them empty.
            db.execSQL(" DROP TABLE IF EXISTS STATISTICS");
            db.execSQL(" DROP TABLE IF EXISTS task");

            // A rename fails if the old database lacks that table. The exception then jumps to the
            // empty catch, the transaction ends unmarked, and every step here rolls back.
            db.execSQL("ALTER TABLE favorites RENAME TO  _temp_favorites");
            db.execSQL("ALTER TABLE SITE RENAME TO  _temp_SITE");
            db.execSQL("ALTER TABLE vip RENAME TO  _temp_vip");

            // These three drops find nothing once the renames above have run. searchengine,
            // web_suggest and forbidden_url lose their rows.
            db.execSQL(" DROP TABLE IF EXISTS SITE");
            db.execSQL(" DROP TABLE IF EXISTS favorites");
            db.execSQL(" DROP TABLE IF EXISTS searchengine");
            db.execSQL(" DROP TABLE IF EXISTS web_suggest");
            db.execSQL(" DROP TABLE IF EXISTS forbidden_url");
            db.execSQL(" DROP TABLE IF EXISTS vip");

            // onCreate's own begin/end pair nests inside this transaction. With Android's nested
            // transactions, an inner part that ends without success makes the whole upgrade roll
            // back.
            onCreate(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

    public int deleteFavoritesByName(String name) {
        //成功删除数据时，返回删除的行数
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            // The name goes in as a bound argument, so quotes in it need no escaping. The result
            // is the number of rows deleted, or 0 on error.
            ret = db.delete("favorites", "name=?", new String[]{name});
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public int deleteFavoritesByNameOrAll(String name) {
        //成功删除数据时，返回删除的行数
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            // Despite the parameter, only "-1" is used as a value. Passing "-1" deletes the rows
            // named "-1". Any other name deletes every row whose name is not "-1", such as all
            // ordinary favorites. A null name throws NullPointerException, which the
            // SQLiteException catch does not stop.
            if (name.equals("-1")) {
                ret = db.delete("favorites", "name=?", new String[]{name});
            } else {
                // Rows with a NULL name make name<>? evaluate to NULL in SQL, so they are also
                // kept.
                ret = db.delete("favorites", "name<>?", new String[]{"-1"});
            }
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }


    public int deleteFavoritesByUrl(String url) {
        //成功删除数据时，返回删除的行数
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            ret = db.delete("favorites", "url=?", new String[]{url});
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public long addFavorite(ContentValues values){
        //添加成功返回ID
        return insertRow(values,"favorites");
    }

    public ArrayList<SiteNavigation> getSites() {
        SiteNavigation entry = null;
        ArrayList<SiteNavigation> entries = new ArrayList<SiteNavigation>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            // Rows come newest first by _id. On a SQLiteException the list stops where the error
            // hit, so it may be empty or partial.
            cursor = db.query("SITE", null, null, null, null, null, "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                int cId = cursor.getColumnIndex("_id");
                int cp_index = cursor.getColumnIndex("p_index");
                int cType = cursor.getColumnIndex("type");
                int cName = cursor.getColumnIndex("name");
                int cLocal_icon = cursor.getColumnIndex("local_icon");
                int cWeb_icon = cursor.getColumnIndex("web_icon");
                int cUrl = cursor.getColumnIndex("url");
                int cIsWeb = cursor.getColumnIndex("isweb");
                int cIsdel = cursor.getColumnIndex("isdel");
                do {
                    // The web_icon value is passed to the constructor before the local_icon value.
                    entry = new SiteNavigation(cursor.getInt(cId), cursor.getInt(cp_index), cursor.getInt(cType), cursor.getString(cName), cursor.getString(cWeb_icon), cursor.getString(cLocal_icon), cursor.getString(cUrl),cursor.getInt(cIsWeb),cursor.getInt(cIsdel));
                    entries.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {} finally {
            release(db, cursor);
        }
        return entries;
    }

    public ArrayList<SiteNavigation> getVisibleSites() {
        ArrayList<SiteNavigation> entries = new ArrayList<SiteNavigation>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.query("SITE", null, null, null, null, null, "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The
                // catch of Exception below turns that into an empty list.
                int cId = cursor.getColumnIndexOrThrow("_id");
                int cp_index = cursor.getColumnIndexOrThrow("p_index");
                int cType = cursor.getColumnIndexOrThrow("type");
                int cName = cursor.getColumnIndexOrThrow("name");
                int cLocal_icon = cursor.getColumnIndexOrThrow("local_icon");
                int cWeb_icon = cursor.getColumnIndexOrThrow("web_icon");
                int cUrl = cursor.getColumnIndexOrThrow("url");
                int cIsWeb = cursor.getColumnIndexOrThrow("isweb");
                int cIsdel = cursor.getColumnIndexOrThrow("isdel");
                do {
                    SiteNavigation entry = new SiteNavigation(cursor.getInt(cId), cursor.getInt(cp_index), cursor.getInt(cType), cursor.getString(cName), cursor.getString(cWeb_icon), cursor.getString(cLocal_icon), cursor.getString(cUrl),cursor.getInt(cIsWeb),cursor.getInt(cIsdel));
                    // A row is dropped only when isweb is 0 and isdel is 1. For example,
                    // isweb=0,isdel=1 is hidden, isweb=1,isdel=1 is kept, and isweb=0,isdel=0 is
                    // kept.
                    if (entry.getIsWeb() != 0 || entry.getIsDel() != 1) {
                        entries.add(entry);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            release(db, cursor);
        }
        return entries;
    }

    public int getVipResult(long userid) {
        //返回数据库中存储的结果，无数据或失败返回-1
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int result = -1;
        try {
            db = getReadableDatabase();
            // saveVip stores userid as its decimal text, such as 42 as "42", so the query builds
            // the same string to match it.
            cursor = db.query("vip", null, "userid=?", new String[]{""+userid}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int result_index = cursor.getColumnIndex("result");
                // If several rows share the userid, the result comes from whichever row the query
                // returns first, since no order is given.
                result = cursor.getInt(result_index);
            }
        } catch (SQLiteException e) {
            result = -1;
        } finally {
            release(db, cursor);
        }
        return result;
    }

    /**
     * Holds the userid and result that saveVip writes into the vip table.
     */
    public static class VipEntry{
        public String userId;
        public int result;

        public VipEntry(){
        }

        public VipEntry(String userId, int result) {
            this.userId = userId;
            this.result = result;
        }

        /**
         * _id is left out, so SQLite assigns the INTEGER PRIMARY KEY on insert.
         */
        public ContentValues toContentValues(){
            ContentValues cv=new ContentValues();
            cv.put("userid",userId);
            cv.put("result",result);
            return cv;
        }
    }

    public static class FavoriteEntry {
        public int id;
        public String name;
        public String url;

        /**
         * id is not written, so an insert made from these values lets SQLite pick a new _id.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("url", url);
            return cv;
        }
    }

    public ArrayList<FavoriteEntry> getFavorites() {
        ArrayList<FavoriteEntry> entries = new ArrayList<FavoriteEntry>(capacity);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            // No ORDER BY is given, so the list is built from whatever order SQLite returns the
            // rows in.
            cursor = db.query("favorites", null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int titleIndex = cursor.getColumnIndex("name");
                int urlIndex = cursor.getColumnIndex("url");
                do {
                    FavoriteEntry entry = new FavoriteEntry();
                    entry.id = cursor.getInt(idIndex);
                    entry.name = cursor.getString(titleIndex);
                    entry.url = cursor.getString(urlIndex);
                    // Rows named "-1" are skipped. A NULL name throws NullPointerException here,
                    // which is not caught, though the finally still releases the cursor and
                    // database.
                    if (!entry.name.equals("-1")) {
                        // Each row is put at the front, and the last element is dropped once the
                        // list passes 50. For example, with rows 1 to 60 in cursor order, the list
                        // ends up as 60 down to 11.
                        entries.add(0, entry);
                        if (entries.size() > 50) {
                            entries.remove(entries.size() - 1);
                        }
                    }
                } while (cursor.moveToNext());
            }
            return entries;
        } catch (SQLiteException e) {} finally {
            release(db, cursor);
        }
        return entries;
    }

    public ArrayList<FavoriteEntry> getFavoritesByName(String name) {
        ArrayList<FavoriteEntry> entries = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        // A null or empty name returns null, not an empty list, so callers must check for null.
        if (name == null || name.equals("")) {
            return entries;
        }
        entries = new ArrayList<FavoriteEntry>(capacity);
        try {
            db = getReadableDatabase();
            // Matches are ordered newest first by _id and kept without the cap or "-1" filter that
            // getFavorites applies.
            cursor = db.query("favorites", null, "name=?", new String[]{name}, null, null, "_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int titleIndex = cursor.getColumnIndex("name");
                int urlIndex = cursor.getColumnIndex("url");
                do {
                    FavoriteEntry entry = new FavoriteEntry();
                    entry.id = cursor.getInt(idIndex);
                    entry.name = cursor.getString(titleIndex);
                    entry.url = cursor.getString(urlIndex);
                    entries.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {} finally {
            release(db, cursor);
        }
        return entries;
    }

    public long saveVip(long userid, int result) {
        //添加成功返回ID
        VipEntry vipEntry = new VipEntry(""+userid, result);
        return insertRow(vipEntry.toContentValues(),"vip");
    }

    public long insertRow(ContentValues values,String TableName) {
        SQLiteDatabase db = null;
        long ret = -1;
        try {
            db = getWritableDatabase();
            // SQLiteDatabase.insert already returns -1 when the insert fails. The catch covers
            // failures such as opening the database.
            ret = db.insert(TableName, null, values);
        } catch (SQLiteException e) {
            ret = -1;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    /**
     * Inserts a row holding only url into tableName (forbidden_url); returns the row id or -1.
     */
    public long insert(String url, String tableName) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        return insertRow(values, tableName);
    }

    /**
     * Does the same as insertRow(values, "SITE").
     */
    public long addSite(ContentValues values){
        //添加成功返回ID
        SQLiteDatabase db = null;
        long ret = -1;
        try {
            db = getWritableDatabase();
            ret = db.insert("SITE", null, values);
        } catch (SQLiteException e) {
            ret = -1;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public int deleteAllSites() {
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            // The "1" clause matches every row, so delete removes all of them and returns how many
            // were removed.
            ret = db.delete("SITE", "1", null);
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public int deleteAllWebSuggests() {
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            ret = db.delete("web_suggest", "1", null);
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public int deleteAllForbiddenUrls() {
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            ret = db.delete("forbidden_url", "1", null);
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public ArrayList<WebSuggest> getWebSuggests() {
        WebSuggest entry = null;
        ArrayList<WebSuggest> entries = new ArrayList<WebSuggest>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.query("web_suggest", null, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int cId = cursor.getColumnIndex("_id");
                int cbigIcon = cursor.getColumnIndex("big_icon");
                int cclassfication = cursor.getColumnIndex("classfication");
                int cHasAdd = cursor.getColumnIndex("has_add");
                int cName = cursor.getColumnIndex("name");
                int csmallIcon = cursor.getColumnIndex("small_icon");
                int cUrl = cursor.getColumnIndex("url");
                do {
                    // classfication is a TEXT column but is read with getInt, so SQLite converts
                    // the stored text to an integer.
                    entry = new WebSuggest(cursor.getInt(cId), cursor.getString(cName), cursor.getString(cUrl), cursor.getInt(cclassfication), cursor.getString(csmallIcon), cursor.getString(cbigIcon), cursor.getInt(cHasAdd));
                    entries.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {} finally {
            release(db, cursor);
        }
        return entries;
    }

    public ArrayList<BlockRule> getForbiddenUrls() {
        ArrayList<BlockRule> entries = new ArrayList<BlockRule>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            // Reads every blocked-URL row in query order, and each row becomes a BlockRule with
            // its id, url and has_add flag.
            cursor = db.query("forbidden_url", null, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int cId = cursor.getColumnIndex("_id");
                int cHasAdd = cursor.getColumnIndex("has_add");
                int cUrl = cursor.getColumnIndex("url");
                do {
                    entries.add(new BlockRule(cursor.getInt(cId), cursor.getString(cUrl), cursor.getInt(cHasAdd)));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {} finally {
            release(db, cursor);
        }
        return entries;
    }

    public int deleteSite(int rowId) {
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            // SQLite column names ignore case, so _ID matches the _id column. The result is the
            // number of rows deleted, or 0.
            ret = db.delete("SITE", "_ID=?", new String[]{rowId+""});
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    public int updateSite(int rowId, ContentValues values) {
        SQLiteDatabase db = null;
        int ret = 0;
        try {
            db = getWritableDatabase();
            // Returns the number of rows changed: 0 if no row has that id or if the update fails.
            ret = db.update("SITE", values, "_ID=?", new String[]{rowId+""});
        } catch (SQLiteException e) {
            ret = 0;
        } finally {
            closeDatabase(db);
        }
        return ret;
    }

    /**
     * One STATISTICS row, holding its _id and url.
     */
    public static class StatisticEntry {
        public int id;
        public String url;
    }

    public ArrayList<StatisticEntry> getStatistics(int limit) {
        ArrayList<StatisticEntry> entries = new ArrayList<StatisticEntry>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The limit string "0,N" means offset 0 and at most N rows, taken in ascending _id
            // order. For example, limit 3 gives the three lowest ids, and 0 gives none. Only the
            // cursor is closed in the finally block.
            cursor = db.query("STATISTICS", null, null,
                    null, null, null, "_id ASC ",
                    "0," + String.valueOf(limit));
            if (cursor != null && cursor.moveToFirst()) {
                int ID_INDEX = cursor.getColumnIndex("_id");
                int URL_INDEX = cursor.getColumnIndex("url");
                do {
                    StatisticEntry entry = new StatisticEntry();
                    entry.id = cursor.getInt(ID_INDEX);
                    entry.url = cursor.getString(URL_INDEX);
                    entries.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    public int deleteStatistic(int rowId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // rowId is an int, so joining it into the where clause gives a plain number, such as
            // "_id=7". The result is the rows deleted, or 0 on a SQLiteException.
            result = db.delete("STATISTICS", "_id=" + rowId, null);
        } catch (SQLiteException e) {}
        return result;
    }

    /**
     * The database is closed before the cursor. A failure closing the cursor is printed and not
     * rethrown.
     */
    public void release(SQLiteDatabase db, Cursor cursor) {
        //关闭数据库和游标
        closeDatabase(db);
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null db is ignored, so callers can pass the variable even when opening it failed.
     */
    public void closeDatabase(SQLiteDatabase db) {
        try {
            if (db != null) {
                db.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }
}
