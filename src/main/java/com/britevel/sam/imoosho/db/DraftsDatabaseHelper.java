/*
 * Stores drafts in a single "drafts" table in drafts.db, with an autoincrement integer id and
 * non-null text. initialize creates one shared instance and getInstance returns it; getInstance
 * throws until initialize has run. The constructor opens the writable database once, and every
 * method uses that handle. insertDraft skips any content already stored. queryDrafts turns each
 * row into a Draft whose id is the row's integer as a string.
 */
package com.britevel.sam.imoosho.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DraftsDatabaseHelper extends SQLiteOpenHelper {


    /**
     * Set by the first initialize call. Later calls, even with another Context, keep the existing
     * instance.
     */
    static DraftsDatabaseHelper instance;
    private SQLiteDatabase database;

    private DraftsDatabaseHelper(Context context) {
        super(context, "drafts.db", null, 1);
        database = this.getWritableDatabase();
    }


    public static void initialize(Context context) {
        if (instance == null) {
            instance = new DraftsDatabaseHelper(context);
        }
    }

    public static DraftsDatabaseHelper getInstance() {
        if (instance == null) {
            throw new NullPointerException("sDatabaseHelper is null,please call init method first.");
        }
        return instance;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String SQL = "CREATE TABLE drafts (drafts_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL)";
        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A schema version change drops the table and recreates it, so stored drafts are lost.
        String SQL = "DROP TABLE drafts";
        db.execSQL(SQL);
        onCreate(db);
    }

    public void insertDraft(Draft bean) {
        // IS matches equal text exactly, so inserting "hi" twice leaves one row. When no match
        // exists, CONFLICT_REPLACE overwrites any row that already has the same drafts_id.
        List<Draft> temp = queryDrafts(null, "content is ?", new String[]{bean.getContent()});
        if (temp.size() == 0) {
            database.insertWithOnConflict("drafts", null, toContentValues(bean), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    protected ContentValues toContentValues(Draft bean) {
        ContentValues values = new ContentValues();
        // A null draftId puts NULL into the INTEGER PRIMARY KEY, and SQLite then assigns the next
        // id. A numeric string such as "5" is stored as the integer 5.
        values.put("drafts_id", bean.getDraftId());
        values.put("content", bean.getContent());
        return values;

    }

    public void deleteAll() {
        database.delete("drafts", null, null);
    }

    public void insertDrafts(List<Draft> beanList) {
        for (Draft draftsBean : beanList) {
            insertDraft(draftsBean);
        }
    }

    /**
     * Every row reads drafts_id and content, so any columns array passed in must include both. No
     * ordering is requested, so rows come back in SQLite's own order.
     */
    public List<Draft> queryDrafts(String[] columns, String selection, String[] selectionArgs) {
        Cursor cursor = database.query("drafts", columns, selection, selectionArgs, null, null, null);
        List<Draft> draftsBeanList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                String draftId = String.valueOf(cursor.getInt(cursor.getColumnIndex("drafts_id")));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                draftsBeanList.add(new Draft( draftId, content));
            } while (cursor.moveToNext());
        }
        // The cursor is closed even when no row matches, in which case the list comes back empty.
        cursor.close();
        return draftsBeanList;
    }


}
