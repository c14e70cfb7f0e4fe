/*
 * Drives DbCsvOutputActivity under Robolectric: it creates timers that each have one history row,
 * clicks export, and unpacks the zip the activity shares to check every CSV file. setUp clears
 * FileProvider's static cache and makes AsyncTask work run inline, so idle() is enough to finish
 * an export. It also seeds the nine tag groups and registers a package that answers ACTION_SEND
 * for zips. The tests cover export of all timers, export of one favourite group, the empty case,
 * and file-name deduplication.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.MIN;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.at;
import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DbCsvOutputActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DbCsvOutputActivity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically, and each test has its own files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection has to open it before the map can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Background tasks run on the calling thread, so their results are in place once the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The seeded groups are what the favourite spinner lists.
        DbSyncManager.seedRecords(context, "Tag");
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/zip");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.mail";
        info.activityInfo.name = "org.example.mail.Compose";
        // The package manager then resolves a zip share intent, so the activity has a receiver to
        // start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(share, info);
    }

    @After
    public void tearDown() {
        // Undoes the inline executor so it does not carry over into other tests.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Inserts a timer, then creates its table "tr_tbl_<id>" with one 90-minute entry starting at
     * start. It returns the id as text so tests can place it in a tag group, and relies on
     * queryRecord(null) returning the row just inserted.
     */
    static String timer(Context context, String name, long start, String note) {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        db.insertRecord(DataLayerTest.timer(name, 0));
        String id = String.valueOf(db.queryRecord(null).getId());
        RecordDbHelper h = new RecordDbHelper(context, "tr_tbl_" + id);
        h.createTable();
        h.insertRecord(DataLayerTest.entry(start, 90 * MIN, note));
        return id;
    }

    private void open() {
        // setup() runs the create, start and resume steps, and idle() lets the screen's loading
        // finish.
        activity = Robolectric.buildActivity(DbCsvOutputActivity.class).setup().get();
        idle();
    }

    /** Exports, and returns the shared zip's entries by name. */
    private TreeMap<String, String> export() throws IOException {
        activity.findViewById(R.id.btn_export_file).performClick();
        idle();
        // The share intent carries a content URI under the myfileprovider authority that points at
        // files/shared/export_csv_files.zip. The test reads that file directly rather than through
        // the URI.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/zip", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.calletor.tmgr.timerecordmgr.myfileprovider/shared/export_csv_files.zip", uri.toString());
        TreeMap<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(activity.getFilesDir(), "shared/export_csv_files.zip")))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Each entry is decoded as UTF-8 and keyed by name; the TreeMap sorts the names,
                // so the printed key set is stable.
                files.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return files;
    }

    @Test
    public void exportsAllTimers() throws IOException {
        // Walk starts at 23:00, so its 90 minutes end on the next date at 00:30. Read's null note
        // becomes an empty last field.
        timer(context, "Walk", at(2024, Calendar.MARCH, 13, 23, 0), "park");
        timer(context, "Read", at(2024, Calendar.MARCH, 14, 8, 0), null);
        // Run's note contains a comma, quotes and a newline: the field is quoted, the inner quotes
        // are doubled and the newline is kept inside the quotes.
        timer(context, "Run", at(2024, Calendar.MARCH, 14, 8, 0), "hill, \"steep\"\nwet");
        open();
        TreeMap<String, String> files = export();
        assertEquals("[Read.csv, Run.csv, Walk.csv]", files.keySet().toString());
        assertEquals("2024/03/14(Thu),08:00:00,2024/03/14(Thu),09:30:00,01:30:00,\"hill, \"\"steep\"\"\nwet\"\r\n",
                files.get("Run.csv").split("\r\n", 2)[1]);
        assertEquals("StartDate,StartTime,EndDate,EndTime,Duration,Note\r\n"
                + "2024/03/13(Wed),23:00:00,2024/03/14(Thu),00:30:00,01:30:00,park\r\n", files.get("Walk.csv"));
        assertEquals("StartDate,StartTime,EndDate,EndTime,Duration,Note\r\n"
                + "2024/03/14(Thu),08:00:00,2024/03/14(Thu),09:30:00,01:30:00,\r\n", files.get("Read.csv"));
    }

    @Test
    public void exportsOneFavouriteGroup() throws IOException {
        timer(context, "Walk", at(2024, Calendar.MARCH, 13, 23, 0), null);
        String read = timer(context, "Read", at(2024, Calendar.MARCH, 14, 8, 0), null);
        TagDbHelper tags = new TagDbHelper(context);
        TagGroup g2 = tags.queryTagGroups("favIndex ASC").get(1);
        // The group at index 1 has favIndex 2; the id 99 has no timer, so only Read.csv is
        // expected.
        g2.setTagIds("99," + read);
        tags.updateTagGroup(new String[] { "clv0IdTags" }, g2);
        open();
        Spinner spinner = activity.findViewById(R.id.sp_select_fav);
        // Spinner position 2 is the group with favIndex 2, labelled with its index and alias.
        assertEquals("2   [Tag2]", spinner.getAdapter().getItem(2));
        spinner.setSelection(2);
        idle();
        assertEquals("[Read.csv]", export().keySet().toString());
        // The export also rewrites the group's stored ids, dropping 99 and keeping only Read's id.
        assertEquals(read, new TagDbHelper(context).queryTagGroups("favIndex ASC").get(1).getTagIds());
    }

    @Test
    public void nothingToExportShowsMessage() {
        open();
        activity.findViewById(R.id.btn_export_file).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no timers, the export shows the NoTimeRecorder message and starts no share intent.
        assertEquals(context.getString(R.string.dbCsv_NoTimeRecorder),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sameNamesGetDistinctFileNames() {
        open();
        ArrayList<String> names = new ArrayList<>();
        // Each call checks against the names chosen so far: "Wo/rk" loses its slash and clashes
        // with "Work", so it gets "(dup1)", and the next "Work" gets "(dup2)".
        names.add(activity.uniqueFileName("Work", names));
        names.add(activity.uniqueFileName("Wo/rk", names));
        names.add(activity.uniqueFileName("Work", names));
        assertEquals("[Work, Work(dup1), Work(dup2)]", names.toString());
    }
}
