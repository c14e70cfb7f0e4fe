/*
 * Stores time records in one SQLite table, named by the caller, inside a shared database file at
 * version 1, so several helpers can each own a table in that file. Each public method opens the
 * database, runs one statement and closes it again, returning TimeRecord objects or row counts.
 * Only the _id, sTime, dTime, note and color columns are read or written; the extra columns keep
 * their defaults.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class RecordDbHelper extends SQLiteOpenHelper {

    String tableName = null;
    String createSql = null;

    /**
     * The table name is concatenated into the SQL unquoted, so it must be a valid SQLite
     * identifier.
     */
    public RecordDbHelper(Context context, String tabName){
        super(context, "db-g-a", null, 1);
        tableName = tabName;
        createSql = "create table " + tableName +
                " ( " +
                "_id integer primary key autoincrement, " +
                " sTime integer, " +
                " dTime integer, " +

                " note text default null, " +
                " color integer default 0, " +

                " extra0i integer default 0, " +
                " extra1i integer default 0, " +
                " extra0s text default null, " +
                " extra1s text default null, " +
                " extra0b blob default null, " +
                " extra1b blob default null); ";
    }

    /**
     * The record's id is not written, because SQLite assigns _id itself; note may be null.
     */
    public void insertRecord(TimeRecord rec) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues val = new ContentValues();
        val.put("sTime", rec.getStartTime());
        val.put("dTime", rec.getDuration());
        val.put("note", rec.getNote());
        val.put("color", rec.getColor());

        db.insert(tableName, null, val);
        db.close();
    }

    /**
     * With a null recId, rows are ordered by _id descending and the loop keeps the first one,
     * which is the most recently inserted record. With an id, it returns that row. Either way the
     * result is null when nothing matches.
     */
    public TimeRecord findRecord(String recId){
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {"_id", "sTime", "dTime", "note", "color"};

        Cursor cur = null;
        if(recId==null)
        {
            cur = db.query(tableName, columns, null, null, null, null, "_id DESC");
        }
        else{
            String where = "_id=?";
            cur = db.query(tableName,columns,where,new String[]{recId},null,null,null);
        }
        TimeRecord record = null;
        while (cur.moveToNext()) {
            TimeRecord rsd_t = new TimeRecord();

            long id = cur.getLong(0);
            long sTime = cur.getLong(1);
            long dTime = cur.getLong(2);
            String note = cur.getString(3);
            int color = cur.getInt(4);

            record = new TimeRecord();
            record.setId(id);
            record.setStartTime(sTime);
            record.setDuration(dTime);

            record.setNote(note);
            record.setColor(color);

            break;
        }
        cur.close();
        db.close();

        return record;
    }


    /**
     * sortedBy becomes the ORDER BY clause, such as "sTime DESC"; null leaves the order to SQLite.
     * An empty table gives an empty list.
     */
    public ArrayList<TimeRecord> listRecords(String sortedBy) {
        SQLiteDatabase db = getReadableDatabase();

        String[] columns = {"_id", "sTime", "dTime", "note", "color"};

        Cursor cur = db.query(tableName, columns, null, null, null, null, sortedBy);

        ArrayList<TimeRecord> al = new ArrayList<>();
        while (cur.moveToNext()) {
            long id = cur.getLong(0);
            long sTime = cur.getLong(1);
            long dTime = cur.getLong(2);
            String note = cur.getString(3);
            int color = cur.getInt(4);

            TimeRecord rsd_t = new TimeRecord();
            rsd_t.setId(id);
            rsd_t.setStartTime(sTime);
            rsd_t.setDuration(dTime);

            rsd_t.setNote(note);
            rsd_t.setColor(color);

            al.add(rsd_t);
        }
        cur.close();
        db.close();

        return al;
    }


    /**
     * onCreate runs only when the database file is first created, so a helper for another table in
     * the same file depends on this call. The SQLException raised when the table already exists is
     * swallowed, so repeated calls have no effect.
     */
    public void createTable() {

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL(createSql);
        } catch (SQLException se){

        }
        db.close();
    }

    public void clearRecords() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops only this helper's table; other tables in the file stay as they are.
        db.execSQL("DROP TABLE IF EXISTS "+tableName);
        onCreate(db);
    }

    /**
     * Only the names sTime, dTime, note and color are copied and others are ignored, so
     * {"note","extra0s"} updates just note. The record's id selects the row, and the method
     * returns how many rows changed, 0 if none matched.
     */
    public int updateRecord(String[] columns, TimeRecord rsd) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        for(int i=0; i<columns.length; i++){
            if(columns[i].equals("sTime"))
                cv.put("sTime", rsd.getStartTime());
            if(columns[i].equals("dTime"))
                cv.put("dTime", rsd.getDuration());
            if(columns[i].equals("note"))
                cv.put("note", rsd.getNote());
            if(columns[i].equals("color"))
                cv.put("color", rsd.getColor());
        }

        String where = "_id='"+ rsd.getId()+"'";
        int count = db.update(tableName,cv,where,null);
        db.close();
        return count;
    }

    /**
     * Returns the number of deleted rows, 0 when no _id equals recId.
     */
    public int deleteRecord(String recId) {
        SQLiteDatabase db = getWritableDatabase();
        String where = "_id=?";
        int count = db.delete(tableName,where,new String[]{recId});
        db.close();
        return count;
    }

}
