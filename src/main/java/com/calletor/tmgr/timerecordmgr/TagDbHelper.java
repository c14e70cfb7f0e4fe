/*
 * Stores tag groups as rows of one SQLite table in the database db_g_tag. Each row holds a
 * favorite index, an alias name and a comma-separated string of tag IDs. Insert, query and update
 * each open the database, do one operation and close it again. Queried rows become TagGroup
 * objects whose tag list is rebuilt from the stored ID string.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TagDbHelper extends SQLiteOpenHelper {

    public TagDbHelper(Context context) {
        super(context, "db_g_tag", null, DATABASE_VERSION);
    }

    /**
     * Raising this version triggers onUpgrade, which discards every stored group.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String tableName = "tc_clv2";

    public void insertTagGroup(TagGroup tagGroup) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("favIndex", tagGroup.getFavIndex());
        values.put("aliasName", tagGroup.getAliasName());

        // Stores the group's already joined ID string. The tags list is not read here, so tagIds
        // must be brought up to date first, for example with refreshTagIds, for edits to be saved.
        values.put("clv0IdTags", tagGroup.getTagIds());

        // The new row ID is not written back to tagGroup. Its rowId gets filled only when groups
        // are read back through queryTagGroups.
        db.insert(tableName, null, values);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // This class reads and writes only _id, favIndex, aliasName and clv0IdTags. The extra
        // columns keep their defaults of 0 or null.
        db.execSQL("create table " + tableName + " ( "
                + "_id integer primary key autoincrement, "
                + " favIndex integer, "
                + " aliasName text, "
                + " clv0IdTags text, "
                + " extra0i integer default 0, "
                + " extra1i integer default 0, "
                + " extra0s text default null, "
                + " extra1s text default null, "
                + " extra0b blob default null, "
                + " extra1b blob default null); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and creates it again, so an upgrade loses every saved group.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * sortOrder is passed through as the ORDER BY clause, and null leaves the order to SQLite.
     * Cursor indexes 0 to 3 follow the order of the columns array.
     */
    public ArrayList<TagGroup> queryTagGroups(String sortOrder) {

        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {"_id", "favIndex", "aliasName", "clv0IdTags"};

        Cursor cursor = db.query(tableName, columns, null, null, null, null, sortOrder);

        ArrayList<TagGroup> ary = new ArrayList<TagGroup>();

        while(cursor.moveToNext()) {

            long rowId = cursor.getLong(0);
            int favIndex = cursor.getInt(1);
            String aliasName = cursor.getString(2);
            String tagIds = cursor.getString(3);

            TagGroup tc = new TagGroup();
            tc.setRowId(rowId);
            tc.setFavIndex(favIndex);
            tc.setAliasName(aliasName);
            tc.setTagIds(tagIds);
            // Each row's tag list is rebuilt from the stored string with every tag marked
            // selected. A null string leaves the list empty.
            tc.setTagsFromString(tagIds);

            ary.add(tc);
        }

        cursor.close();
        db.close();

        return ary;
    }

    /**
     * Copies only the names in updateFields that are favIndex, aliasName or clv0IdTags, and
     * ignores any other name. For example, {"aliasName"} updates just the alias. Returns the
     * number of rows changed, which is 0 when no row has that _id. If no name matches, values
     * stays empty, and SQLiteDatabase.update rejects empty values.
     */
    public int updateTagGroup(String[] updateFields, TagGroup tagGroup) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        for(int i = 0; i < updateFields.length; i++) {

            if (updateFields[i].equals("favIndex")) {
                values.put("favIndex", tagGroup.getFavIndex());
            } else if (updateFields[i].equals("aliasName")){
                values.put("aliasName", tagGroup.getAliasName());
            } else if (updateFields[i].equals("clv0IdTags")){
                values.put("clv0IdTags", tagGroup.getTagIds());
            }
        }
        // The row is matched by _id, using the TagGroup's rowId as filled in by queryTagGroups.
        int result = db.update(tableName, values, "_id='" + tagGroup.getRowId() + "'", null);

        db.close();

        return result;
    }
}
