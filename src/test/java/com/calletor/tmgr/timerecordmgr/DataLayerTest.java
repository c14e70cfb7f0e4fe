/*
 * Exercises the storage and formatting layer on the application context under Robolectric. It
 * covers the timer table, the per-timer history tables, the favourite tag groups, seeding, zip
 * export and import, the backup group, and TimeFormatter. Each test opens its own helpers and
 * checks what reads back after inserts, partial updates, deletes, upgrades and file round trips.
 * The static factories timer and entry build minimal rows, and DbCsvOutputActivityTest and
 * DriveBackupTest reuse them.
 */
package com.calletor.tmgr.timerecordmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Minimal Timer row, reused by the other test classes; listPos is what the "listPos ASC"
     * ordering sorts on.
     */
    static Timer timer(String name, int listPos) {
        Timer r = new Timer();
        r.setName(name);
        r.setListPos(listPos);
        r.setGapHours(1);
        return r;
    }

    /**
     * Minimal history row; tables named "tr_tbl_" plus a timer id store these, ordered by sTime.
     */
    static TimeRecord entry(long start, long duration, String note) {
        TimeRecord e = new TimeRecord();
        e.setStartTime(start);
        e.setDuration(duration);
        e.setNote(note);
        return e;
    }

    @Test
    public void appStartCreatesNotificationChannels() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The application object is MyApplication, so its start-up code has run before the
        // channels are looked up.
        assertTrue(context instanceof MyApplication);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("channel1").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("channel2").getImportance());
    }

    @Test
    public void timerRecordsAreKept() {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer a = timer("A", 1);
        PartialAlarmSettings pa = new PartialAlarmSettings();
        pa.setVibratorEnabled(true);
        pa.setVibratorStrength(40);
        a.setPartialAlarm(pa);
        // A is inserted before B, so B gets the larger id; queryRecord(null) then returns B, and
        // B's id minus one reaches A because the ids here are consecutive.
        db.insertRecord(a);
        db.insertRecord(timer("B", 0));

        Timer newest = db.queryRecord(null);
        assertEquals("B", newest.getName());
        Timer first = db.queryRecord(String.valueOf(newest.getId() - 1));
        assertEquals("A", first.getName());
        // The partial-alarm settings are stored with the timer and come back with both fields
        // intact.
        assertTrue(first.getPartialAlarm().getVibratorEnabled());
        assertEquals(40, first.getPartialAlarm().getVibratorStrength());

        // B has listPos 0 and A has 1, so B comes first even though it was inserted later.
        ArrayList<Timer> list = db.listRecords("listPos ASC");
        assertEquals("B", list.get(0).getName());
        assertEquals("A", list.get(1).getName());

        first.setName("renamed");
        first.setTotCounts(7);
        // Only the listed column is written: totCounts becomes 7, while the rename stays in memory
        // and the reread still says "A". The return value is the number of rows changed.
        assertEquals(1, db.updateRecord(new String[] { "totCounts" }, first));
        Timer back = db.queryRecord(String.valueOf(first.getId()));
        assertEquals(7, back.getTotCounts());
        assertEquals("A", back.getName());

        assertEquals(1, db.deleteRecord(String.valueOf(first.getId())));
        // Reading an id that no longer exists gives null, not an empty Timer.
        assertNull(db.queryRecord(String.valueOf(first.getId())));
    }

    @Test
    public void unparsableAlarmSettingsGiveDefaults() {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        db.insertRecord(timer("A", 0));
        ContentValues cv = new ContentValues();
        // Overwrites the stored alarm-settings text in every row of tr_clv0 with text that fails
        // to parse.
        cv.put("extra0s", "{not json");
        db.getWritableDatabase().update("tr_clv0", cv, null, null);
        Timer r = db.queryRecord(null);
        // When the settings fail to parse, the read falls back to defaults: vibrator off, strength
        // 100.
        assertFalse(r.getPartialAlarm().getVibratorEnabled());
        assertEquals(100, r.getPartialAlarm().getVibratorStrength());
    }

    @Test
    public void historyTablePerTimer() {
        // Each timer has its own history table, and createTable must run before any insert.
        RecordDbHelper h = new RecordDbHelper(context, "tr_tbl_5");
        h.createTable();
        h.insertRecord(entry(1000, 50, "first"));
        h.insertRecord(entry(3000, 70, null));
        // findRecord(null) gives the newest row, here the 3000 entry inserted last.
        TimeRecord newest = h.findRecord(null);
        assertEquals(3000, newest.getStartTime());
        assertEquals(2, h.listRecords("sTime DESC").size());

        newest.setNote("late");
        newest.setDuration(99);
        // Only the note column is written, so the duration of 99 is not stored and the reread
        // gives 70.
        h.updateRecord(new String[] { "note" }, newest);
        TimeRecord back = h.findRecord(String.valueOf(newest.getId()));
        assertEquals("late", back.getNote());
        assertEquals(70, back.getDuration());

        assertEquals(1, h.deleteRecord(String.valueOf(newest.getId())));
        assertEquals(1, h.listRecords(null).size());
        // clearRecords empties the rows but keeps the table, so listRecords still works and
        // returns zero.
        h.clearRecords();
        assertEquals(0, h.listRecords(null).size());
    }

    @Test
    public void favouriteGroups() {
        TagDbHelper db = new TagDbHelper(context);
        // Groups are inserted in favIndex order 3, 2, 1, so the query result shows sorting by
        // favIndex and not by insertion.
        for (int i = 3; i >= 1; i--) {
            TagGroup g = new TagGroup();
            g.setFavIndex(i);
            g.setAliasName("G" + i);
            // The empty piece in "4,,7" is dropped, which leaves two tags: 4 and 7.
            g.setTagIds(i == 2 ? "4,,7" : "");
            db.insertTagGroup(g);
        }
        ArrayList<TagGroup> groups = db.queryTagGroups("favIndex ASC");
        assertEquals("G1", groups.get(0).getAliasName());
        TagGroup g2 = groups.get(1);
        assertEquals(2, g2.getTags().size());
        assertEquals("7", g2.getTags().get(1).tagId);

        // refreshTagIds rebuilds the id string from the selected tags only, so deselecting 4
        // leaves "7".
        g2.getTags().get(0).selected = false;
        g2.refreshTagIds(g2.getTags());
        assertEquals("7", g2.getTagIds());
        g2.setAliasName("ignored");
        // Only clv0IdTags is written; the alias "ignored" stays in memory and the stored alias
        // stays "G2".
        db.updateTagGroup(new String[] { "clv0IdTags" }, g2);
        TagGroup back = db.queryTagGroups("favIndex ASC").get(1);
        assertEquals("7", back.getTagIds());
        assertEquals("G2", back.getAliasName());
    }

    @Test
    public void refreshTagIdsJoinsWithCommas() {
        TagGroup g = new TagGroup();
        // Parsing "1,2,3" and rejoining it with every tag still selected gives the same string
        // back.
        g.setTagsFromString("1,2,3");
        g.refreshTagIds(g.getTags());
        assertEquals("1,2,3", g.getTagIds());
    }

    @Test
    public void seedingHappensOnce() {
        // The second call adds nothing; seeding yields exactly nine groups, aliased with the
        // prefix plus 1 to 9.
        DbSyncManager.seedRecords(context, "Tag");
        DbSyncManager.seedRecords(context, "Tag");
        ArrayList<TagGroup> groups = new TagDbHelper(context).queryTagGroups("favIndex ASC");
        assertEquals(9, groups.size());
        assertEquals("Tag9", groups.get(8).getAliasName());
    }

    @Test
    public void zipExportThenImportRestoresDatabases() {
        DbSyncManager.seedRecords(context, "Tag");
        TimeRecordDbHelper trDb = new TimeRecordDbHelper(context);
        trDb.insertRecord(timer("kept", 0));
        new RecordDbHelper(context, "tr_tbl_1").createTable();
        // The snapshot holds the timer table with "kept", the seeded tags and the history table
        // tr_tbl_1.
        assertTrue(DbSyncManager.exportToZip(context, "x.dbs.zip"));

        trDb.insertRecord(timer("added later", 1));
        // The newest id minus one is "kept", so after this the live table holds only "added
        // later".
        trDb.deleteRecord(String.valueOf(trDb.queryRecord(null).getId() - 1));
        // The helper is closed before import replaces the database files underneath it.
        trDb.close();

        // Import brings back the snapshot state: one timer, "kept", and the nine tag groups.
        assertTrue(DbSyncManager.importFromZip(context, "x.dbs.zip"));
        ArrayList<Timer> rows = new TimeRecordDbHelper(context).listRecords(null);
        assertEquals(1, rows.size());
        assertEquals("kept", rows.get(0).getName());
        assertEquals(9, new TagDbHelper(context).queryTagGroups(null).size());
    }

    @Test
    public void importOfMissingOrBrokenZipKeepsDatabases() throws Exception {
        TimeRecordDbHelper trDb = new TimeRecordDbHelper(context);
        trDb.insertRecord(timer("kept", 0));
        trDb.close();
        assertFalse(DbSyncManager.importFromZip(context, "missing.dbs.zip"));
        // syncFile gives the path importFromZip reads; writing plain text there produces a file
        // that is not a zip.
        java.nio.file.Files.write(DbSyncManager.syncFile(context, "bad.dbs.zip").toPath(), "not a zip".getBytes());
        assertFalse(DbSyncManager.importFromZip(context, "bad.dbs.zip"));
        // Both failed imports returned false and left the current database untouched.
        assertEquals("kept", new TimeRecordDbHelper(context).queryRecord(null).getName());
    }

    @Test
    public void upgradeRecreatesTables() {
        TimeRecordDbHelper trDb = new TimeRecordDbHelper(context);
        trDb.insertRecord(timer("old", 0));
        // Calling onUpgrade directly recreates the tables, so the rows inserted before it are
        // gone.
        trDb.onUpgrade(trDb.getWritableDatabase(), 1, 2);
        assertEquals(0, trDb.listRecords(null).size());
        TagDbHelper tags = new TagDbHelper(context);
        tags.insertTagGroup(new TagGroup());
        tags.onUpgrade(tags.getWritableDatabase(), 1, 2);
        assertEquals(0, tags.queryTagGroups(null).size());
    }

    @Test
    public void backupRestoreDeleteGroup() {
        TimeRecordDbHelper trDb = new TimeRecordDbHelper(context);
        trDb.insertRecord(timer("before", 0));
        // backupGroup copies the one-row state to the BACKUP target; the insert after it is not
        // part of that copy.
        assertTrue(DbSyncManager.backupGroup(context, DbFileStore.StorageTarget.BACKUP));
        trDb.insertRecord(timer("after", 1));
        trDb.close();

        // The restore brings back only "before", and deleteGroup then removes the copy so
        // existsTrDbAt reports false.
        assertTrue(DbSyncManager.restoreGroup(context, DbFileStore.StorageTarget.BACKUP));
        assertEquals(1, new TimeRecordDbHelper(context).listRecords(null).size());
        assertTrue(DbSyncManager.deleteGroup(context, DbFileStore.StorageTarget.BACKUP));
        assertFalse(DbSyncManager.existsTrDbAt(context, DbFileStore.StorageTarget.BACKUP));
    }

    @Test
    public void timeFormatting() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, so only the fields set next count;
        // the default time zone is used both ways.
        c.clear();
        c.set(2024, Calendar.MARCH, 5, 15, 7, 9);
        long t = c.getTimeInMillis();
        // Style 0 is month/day/year and style 1 is day/month/year, while styles 2 and 7 are
        // year/month/day. The third flag adds the weekday, false in the fourth gives 12-hour time
        // with "(PM)", and the fifth adds seconds.
        assertEquals("03/05/2024 15:07", TimeFormatter.formatDateTime(t, 0, false, true, false));
        assertEquals("05/03/2024 15:07:09", TimeFormatter.formatDateTime(t, 1, false, true, true));
        assertEquals("2024/03/05(Tue) 03:07(PM)", TimeFormatter.formatDateTime(t, 2, true, false, false));
        assertEquals("2024/03/05 03:07:09(PM)", TimeFormatter.formatDateTime(t, 7, false, false, true));

        // d is 100 h 2 min 3.999 s: the milliseconds are dropped rather than rounded, giving "03",
        // and the hours are not wrapped at 24.
        long d = 100 * 3600000L + 2 * 60000 + 3999;
        assertEquals("100:02:03", TimeFormatter.formatDuration(d, true));
        // 3723000 ms is 1 h 2 min 3 s; without seconds this prints as "01:02".
        assertEquals("01:02", TimeFormatter.formatDuration(3723000, false));
        assertArrayEquals(new String[] { "100", "02", "03" }, TimeFormatter.toHourMinSecParts(d, true));
        // With seconds off, the seconds slot of the parts array is left null.
        assertNull(TimeFormatter.toHourMinSecParts(d, false)[2]);
    }
}
