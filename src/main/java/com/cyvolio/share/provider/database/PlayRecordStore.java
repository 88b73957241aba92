/*
 * Wraps play-record database access behind calls that return simple results. Each method builds a
 * fresh DatabaseHelper from the stored context and delegates one operation to it. The write
 * methods report only whether any row was affected.
 */
package com.cyvolio.share.provider.database;

import android.content.ContentValues;
import android.content.Context;

import com.cyvolio.share.model.SiteNavigation;

import java.util.List;

public class PlayRecordStore {

    private Context context;

    public List<SiteNavigation> getPlayRecords() {
        DatabaseHelper helper = new DatabaseHelper(context);
        return helper.getSites();
    }

    public List<SiteNavigation> getLocalPlayRecords() {
        DatabaseHelper helper = new DatabaseHelper(context);
        return helper.getVisibleSites();
    }

    public boolean insertRecord(ContentValues values) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // A positive row id counts as success; zero or a negative result reads as failure.
        long insertRows = helper.addSite(values);
        return insertRows > 0;
    }

    public boolean deleteRecord(int id) {
        DatabaseHelper helper = new DatabaseHelper(context);
        int deleteRows = helper.deleteSite(id);
        return deleteRows > 0;
    }

    public boolean clearRecords() {
        DatabaseHelper helper = new DatabaseHelper(context);
        // Returns false when nothing was there to delete, the same result as a failed delete.
        int deleteRows = helper.deleteAllSites();
        return deleteRows > 0;
    }
    
    public boolean updateRecord(SiteNavigation site) {
        DatabaseHelper helper = new DatabaseHelper(context);
        // The record's own id selects the row, and its toContentValues supplies the new column
        // values.
        int updateRows = helper.updateSite(site.getId(), site.toContentValues());
        return updateRows > 0;
    }

    /**
     * Nothing is cached: each call constructs a new store holding the given context.
     */
    public static synchronized PlayRecordStore getInstance(Context context) {
        return new PlayRecordStore(context);
    }

    private PlayRecordStore(Context context) {
        this.context = context;
    }
}
