/*
 * Runs the Google Drive backup menu, export screen and import screen under Robolectric against a
 * local Drive server that keeps uploads as files in a temporary folder. Sign-in is answered by
 * returning a result for the screen's ACTION_SIGN_IN intent. Network work finishes off the main
 * thread, so waitFor polls while idling the looper. The tests check menu navigation and warnings,
 * the contents of the uploaded zip, listing and deleting backups, a restore that rolls local
 * changes back, a failed download that leaves data alone, and a cancelled sign-in.
 */
package com.calletor.tmgr.timerecordmgr;

import static com.calletor.tmgr.timerecordmgr.History0ActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.drive.DriveStandInServer;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private DriveStandInServer drive;
    private File driveFolder;

    @Before
    public void setUp() throws IOException {
        // Every test gets a new folder and server; seeding puts a tag database in place for the
        // zips.
        driveFolder = tmp.newFolder("drive");
        drive = DriveStandInServer.start(driveFolder);
        DbSyncManager.seedRecords(context, "Tag");
    }

    @After
    public void tearDown() {
        // Stops the server so it does not outlive the test.
        drive.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 20 ms apart (about 10 s), idling the looper each round so
        // posted UI updates land. On timeout it returns quietly, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_status_msg)).getText().toString();
    }

    private static void waitForStatus(Activity a, int stringId) throws InterruptedException {
        String expected = a.getString(stringId);
        waitFor(() -> status(a).contains(expected));
        // The current status text is the failure message, which shows where the flow stopped.
        assertTrue(status(a), status(a).contains(expected));
    }

    /** Answers the sign-in request as Google's sign-in screen would. */
    private static void signIn(Activity a, String email) {
        // The screen starts the sign-in intent during setup. A null email answers with
        // RESULT_CANCELED and no data; otherwise it answers RESULT_OK with the account name as an
        // extra.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.getAction());
        Intent result = email == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        shadowOf(a).receiveResult(request, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListView files(Activity a) {
        return a.findViewById(R.id.lv_goo_drv);
    }

    private static String row(Activity a, int i, int viewId) {
        // Builds row i straight from the adapter to read its text.
        View row = files(a).getAdapter().getView(i, null, files(a));
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private File[] driveFiles() {
        // Files ending in .json are left out, so only uploaded backups are counted.
        return driveFolder.listFiles((dir, name) -> !name.endsWith(".json"));
    }

    private DbOutToGoogleDrvV3Activity exportScreen() throws InterruptedException {
        DbOutToGoogleDrvV3Activity out = Robolectric.buildActivity(DbOutToGoogleDrvV3Activity.class).setup().get();
        // Robolectric's activity reports focus only as told; the screen's root holds it
        shadowOf(out).setCurrentFocus(out.findViewById(R.id.ll_root));
        signIn(out, "user@example.com");
        // The screen lists the Drive files right after sign-in, and the tests start only once that
        // has finished.
        waitForStatus(out, R.string.dbGooDrv_status_ReadListFinish);
        return out;
    }

    private void export(DbOutToGoogleDrvV3Activity out, String name) throws InterruptedException {
        ((EditText) out.findViewById(R.id.et_export_filename)).setText(name);
        out.findViewById(R.id.btn_export_file).performClick();
        confirm();
        // After an upload the list reloads, so this waits for the finished status and at least one
        // row.
        waitFor(() -> status(out).contains(out.getString(R.string.dbGooDrv_status_ReadListFinish))
                && files(out).getAdapter().getCount() > 0);
    }

    private static ArrayList<String> timerNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        // Ordering by _id gives the names in insertion order.
        for (Timer r : new TimeRecordDbHelper(context).listRecords("_id ASC")) names.add(r.getName());
        return names;
    }

    @Test
    public void backupMenu() {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        db.insertRecord(DataLayerTest.timer("idle", 0));
        DbInOutActivity menu = Robolectric.buildActivity(DbInOutActivity.class).setup().get();
        menu.findViewById(R.id.btn_db_out_to_google_drv).performClick();
        // Each button on the menu starts its own screen, as the component class names show.
        assertEquals(DbOutToGoogleDrvV3Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_db_in_from_google_drv).performClick();
        assertEquals(DbInFromGoogleDrvV3Activity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.btn_csv_output).performClick();
        assertEquals(DbCsvOutputActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // With no active network, the export button shows NetworkNotEnable and starts nothing.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu.findViewById(R.id.btn_db_out_to_google_drv).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(context.getString(R.string.Warning_NetworkNotEnable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backupMenuClosesWhileATimerRuns() {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        Timer t = DataLayerTest.timer("running", 0);
        // A start time makes the timer count as running: the menu warns on opening, and confirming
        // closes it.
        t.setStartTime(System.currentTimeMillis());
        db.insertRecord(t);
        DbInOutActivity menu = Robolectric.buildActivity(DbInOutActivity.class).setup().get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.Warning_OperationBeforeStopAllTimers),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void exportUploadsZipOfTheDatabases() throws Exception {
        new TimeRecordDbHelper(context).insertRecord(DataLayerTest.timer("kept", 0));
        // A timer and its history table tr_tbl_1 exist before the upload, so all three databases
        // are in the zip.
        new RecordDbHelper(context, "tr_tbl_1").createTable();
        DbOutToGoogleDrvV3Activity out = exportScreen();
        assertEquals("user@example.com", ((TextView) out.findViewById(R.id.tv_loginout_login_info)).getText().toString());
        assertEquals(View.VISIBLE, out.findViewById(R.id.ll_loginout_group).getVisibility());
        assertTrue(status(out).contains(out.getString(R.string.dbGooDrv_status_NoFileFound)));

        export(out, "first");
        // The typed name gets ".dbs.zip" appended, and the creation date shows as today in
        // yyyy/MM/dd.
        assertEquals("first.dbs.zip", row(out, 0, R.id.tv_filename));
        assertEquals(android.text.format.DateFormat.format("yyyy/MM/dd", System.currentTimeMillis()).toString(),
                row(out, 0, R.id.tv_create_date));
        assertEquals(1, driveFiles().length);
        TreeSet<String> entries = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(driveFiles()[0]))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) entries.add(e.getName());
        }
        // The uploaded zip holds exactly these three entries.
        assertEquals("[db-g-a, db_g_tag, tr_db_g_a]", entries.toString());

        // A new screen reads the same server folder and lists the one backup.
        DbOutToGoogleDrvV3Activity again = exportScreen();
        assertEquals(1, files(again).getAdapter().getCount());
        assertEquals("first.dbs.zip", row(again, 0, R.id.tv_filename));

        // a selection does not outlive the list reloaded after an export
        files(again).performItemClick(null, 0, 0);
        export(again, "second");
        // The earlier selection is cleared, so the delete button is hidden again.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void deleteRemovesSelectedBackup() throws Exception {
        DbOutToGoogleDrvV3Activity out = exportScreen();
        export(out, "gone");
        files(out).performItemClick(null, 0, 0);
        // Selecting a row is what makes the delete button visible.
        assertEquals(View.VISIBLE, out.findViewById(R.id.btn_delete).getVisibility());
        out.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitForStatus(out, R.string.dbGooDrv_status_DeleteFileFinish);
        // The file is gone from the server folder and the list is empty.
        assertEquals(0, driveFiles().length);
        assertEquals(0, files(out).getAdapter().getCount());
    }

    private DbInFromGoogleDrvV3Activity importScreenWithOneBackup() throws Exception {
        // Uploads one backup, then signs in on the import screen and selects it, which fills in
        // the import file name.
        export(exportScreen(), "backup");
        DbInFromGoogleDrvV3Activity in = Robolectric.buildActivity(DbInFromGoogleDrvV3Activity.class).setup().get();
        signIn(in, "user@example.com");
        waitForStatus(in, R.string.dbGooDrv_status_ReadListFinish);
        files(in).performItemClick(null, 0, 0);
        assertEquals("backup.dbs.zip", ((TextView) in.findViewById(R.id.tv_import_filename)).getText().toString());
        return in;
    }

    @Test
    public void importRestoresTheExportedDatabases() throws Exception {
        TimeRecordDbHelper db = new TimeRecordDbHelper(context);
        db.insertRecord(DataLayerTest.timer("kept", 0));
        DbInFromGoogleDrvV3Activity in = importScreenWithOneBackup();
        // The export and import screens ran in between, so a fresh helper is opened. The data then
        // changes after the backup, and the helper is closed before import replaces the files.
        db = new TimeRecordDbHelper(context);
        db.deleteRecord(String.valueOf(db.queryRecord(null).getId()));
        db.insertRecord(DataLayerTest.timer("added later", 1));
        db.close();

        in.findViewById(R.id.btn_import_file).performClick();
        confirm();
        waitForStatus(in, R.string.dbGooDrv_status_ImportFileFinish);
        // The restore rolls the timers back to the backup: only "kept" remains.
        assertEquals("[kept]", timerNames(context).toString());
        // The reload flag defaults to true, so false means the import wrote false after restoring.
        assertFalse(context.getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", 0).getBoolean("m_is_need_reload_database_backup", true));
    }

    @Test
    public void failedDownloadLeavesDatabases() throws Exception {
        new TimeRecordDbHelper(context).insertRecord(DataLayerTest.timer("kept", 0));
        DbInFromGoogleDrvV3Activity in = importScreenWithOneBackup();
        new TimeRecordDbHelper(context).insertRecord(DataLayerTest.timer("added later", 1));
        // Removing every file from the server folder, .json ones included, makes the download
        // fail.
        for (File f : driveFolder.listFiles()) f.delete();

        in.findViewById(R.id.btn_import_file).performClick();
        confirm();
        waitForStatus(in, R.string.dbGooDrv_status_ImportFileFail);
        // The failed import leaves both local rows in place.
        assertEquals("[kept, added later]", timerNames(context).toString());
    }

    @Test
    public void deleteFromImportScreen() throws Exception {
        DbInFromGoogleDrvV3Activity in = importScreenWithOneBackup();
        in.findViewById(R.id.btn_delete).performClick();
        confirm();
        waitForStatus(in, R.string.dbGooDrv_status_DeleteFileFinish);
        // Delete on the import screen acts on the backup selected there.
        assertEquals(0, driveFiles().length);
        assertEquals(0, files(in).getAdapter().getCount());
    }

    @Test
    public void cancelledSignInAndSignOut() {
        DbOutToGoogleDrvV3Activity out = Robolectric.buildActivity(DbOutToGoogleDrvV3Activity.class).setup().get();
        signIn(out, null);
        // A cancelled sign-in shows LoginFail and leaves export disabled; logout-and-exit finishes
        // the screen.
        assertEquals(out.getString(R.string.dbGooDrv_status_LoginFail), status(out));
        assertFalse(out.findViewById(R.id.btn_export_file).isEnabled());
        out.findViewById(R.id.btn_loginout_logout_and_exit).performClick();
        assertTrue(out.isFinishing());
    }
}
