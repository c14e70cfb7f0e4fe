/*
 * Lists the files in a Google Drive listing and lets the user delete one or import one as a local
 * file that is validated and then committed or rolled back through DbFileManager. Loading chains
 * two asynchronous requests: onInit starts one whose result reaches openCallback, which queries
 * the file list and hands it to fileListCallback to fill files and the list view. Tapping a row
 * stores selectedFile and unlocks the delete and import buttons, and both buttons confirm through
 * a yes/no dialog before acting on selectedFile. Import runs in ImportTask, which copies the Drive
 * contents in the background and passes the outcome to onImportResult. progressDialog and
 * statusText are shared by all three flows, and each flow shows a new dialog and dismisses it on
 * both its success and failure paths.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * <h1>Database import from Google Drive</h1>
 */
public class DbInFromGoogleDrvActivity extends BaseActivity {

    /**
     * Reassigned by the list load, the delete request and ImportTask, so only the most recently
     * shown dialog is referenced and dismissed.
     */
    ProgressDialog progressDialog;

    private ListView fileListView;

    private TextView statusText;

    private TextView importFileNameText;

    private Button deleteButton;

    private Button importButton;

    /**
     * Replaced as a whole by fileListCallback, and shrunk by one entry after each successful
     * delete.
     */
    ArrayList<DriveFileItem> files;

    /**
     * Set only by a list row click and cleared after a successful delete or import; the delete and
     * import handlers read it without a null check, relying on the buttons being locked while it
     * is unset.
     */
    DriveFileItem selectedFile;

    /**
     * Holds the c() value of the latest list result, so its a() call can be made before the next
     * result replaces it and again in onDestroy.
     */
    com.google.android.gms.drive.j driveBuffer;

    /**
     * onCreate event
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_in_from_google_drive);

        // Runs after setContentView so that every findViewById lookup in initViews can resolve
        // against the inflated layout.
        initViews();
    }

    /**
     * onStart event
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onRestart event
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * onResume event
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * onPause event
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * onStop event
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the held list entries and, for the buffer kept from the last list result, makes
        // the same a() call that fileListCallback makes before replacing it.
        if (files != null) {
            files.clear();
        }
        if (driveBuffer != null) {
            driveBuffer.a();
        }
    }

    /**
     * Initialise activity
     */
    @Override
    public void onInit(Bundle bundle) {
        super.onInit(bundle);

        // The status text is set before the request starts, and the same text is reused as the
        // progress dialog message.
        String msg = getString(R.string.dbGooDrv_status_ReadingFileList);
        statusText.setText(msg);

        // Starts the first request of the chain; openCallback receives its result and continues
        // with the list query.
        com.google.android.gms.drive.a.h.c(getGoogleApiClient()).a(openCallback);

        // This dialog stays up until fileListCallback dismisses it on either its failure or its
        // success path.
        progressDialog = ProgressDialog.show(this, "", msg, true);
    }

    /* file list callback */
    private final com.google.android.gms.common.api.g<com.google.android.gms.drive.b.b_2> fileListCallback = new com.google.android.gms.common.api.g<com.google.android.gms.drive.b.b_2>() {
        @Override
        public void a(com.google.android.gms.drive.b.b_2 result) {
            // On a failed check of result.b().e(), only the status text and dialog are updated, so
            // the previous list, buffer and adapter stay in place.
            String msg;
            if (!result.b().e()) {
                msg = getString(R.string.dbGooDrv_status_ReadListFail);
                statusText.setText(msg);
                progressDialog.dismiss();
                return;
            }

            // The old list and the old buffer are dealt with before driveBuffer is overwritten, so
            // a() is called on every buffer this activity kept.
            if (files != null) {
                files.clear();
            }
            if (driveBuffer != null) {
                driveBuffer.a();
            }

            driveBuffer = result.c();

            ArrayList<DriveFileItem> tmpfiles = new ArrayList<DriveFileItem>();

            // Each entry of result.c() becomes one DriveFileItem carrying that entry's drive id
            // and name, in the same order, so list positions match the result's indices.
            for (int i = 0; i < result.c().b(); i++) {
                DriveFileItem it = new DriveFileItem();
                it.setDriveId(result.c().b(i).b());
                it.setName(result.c().b(i).a());
                tmpfiles.add(it);
            }

            // The filled list is published only once complete, and a fresh adapter is built over
            // it on every load.
            files = tmpfiles;

            FileListAdapter mFileListAdapter = new FileListAdapter(
                    DbInFromGoogleDrvActivity.this, files);
            fileListView.setAdapter(mFileListAdapter);

            msg = getString(R.string.dbGooDrv_status_ReadListFinish);

            // The base finish message is followed by one hint: with zero files it adds the no-file
            // text, otherwise the click-to-select text, joined by a single space.
            if (files.size() <= 0) {
                msg += " "
                        + getString(R.string.dbGooDrv_status_NoFileFound);
            } else {
                msg += " "
                        + getString(R.string.dbGooDrv_status_ClickFilenameToSelect);
            }

            statusText.setText(msg);

            progressDialog.dismiss();
        }
    };

    /* request callback, then reads the file list */
    private com.google.android.gms.common.api.g<Status> openCallback = new com.google.android.gms.common.api.g<Status>() {
        // The branch below has an empty body, so whatever Status arrives, this callback goes on to
        // query the file list and routes that result to fileListCallback.
        @Override
        public void a(Status result) {
            if (!result.e() && result.f() == 1507) {
            }

            // read the file list
            com.google.android.gms.drive.a.h.b(getGoogleApiClient()).a(getGoogleApiClient()).a(
                    fileListCallback);
        }
    };

    /* initialise view */
    private void initViews() {
        deleteButton = (Button) findViewById(R.id.btn_delete);
        fileListView = (ListView) findViewById(R.id.lv_goo_drv);
        importFileNameText = (TextView) findViewById(R.id.tv_import_filename);
        importButton = (Button) findViewById(R.id.btn_import_file);
        statusText = (TextView) findViewById(R.id.tv_status_msg);

        // initialise button state
        deleteButton.setVisibility(View.INVISIBLE);
        // The delete button starts hidden and import starts disabled, so neither handler can run
        // until a row click has set selectedFile.
        importButton.setEnabled(false);
        importFileNameText.setText("");

        // delete button click event
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The yes and no buttons share one listener; only BUTTON_POSITIVE starts the
                // delete, and BUTTON_NEGATIVE just lets the dialog close.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                String msg = getString(R.string.dbGooDrv_delete_DeletingFile);
                                statusText.setText(msg);

                                progressDialog = ProgressDialog.show(
                                            DbInFromGoogleDrvActivity.this, "", msg, true);

                                // Asynchronous request on the selected file's drive id; its
                                // callback below either reports failure or updates the list and
                                // clears the selection.
                                selectedFile.getDriveId().a().c(getGoogleApiClient()).a(
                                        new com.google.android.gms.common.api.g<Status>() {

                                            @Override
                                            public void a(Status result) {

                                                String msg;
                                                if (!result.e()) {
                                                    msg = getString(R.string.dbGooDrv_status_DeleteFileFail);
                                                    statusText.setText(msg);
                                                    progressDialog.dismiss();
                                                    return;
                                                }

                                                // Removal from files uses the same object stored in
                                                // selectedFile, so it matches the entry that was
                                                // tapped; the adapter is then told the data changed.
                                                files.remove(selectedFile);

                                                deleteButton.setVisibility(View.INVISIBLE);
                                                importButton.setEnabled(false);
                                                importFileNameText.setText("");
                                                selectedFile = null;

                                                FileListAdapter adapter = (FileListAdapter) fileListView
                                                        .getAdapter();
                                                // Minus one is used because valid list positions
                                                // start at zero, so no row stays marked as selected.
                                                adapter.selectedPosition = -1;
                                                adapter.notifyDataSetChanged();
                                                msg = getString(R.string.dbGooDrv_status_DeleteFileFinish);
                                                statusText.setText(msg);
                                                progressDialog.dismiss();
                                            }
                                        });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                String delete = getString(R.string.dbGooDrv_delete_DeleteFile);
                String areyousure = getString(R.string.dbGooDrv_delete_AreYouSure);
                // For a file named report.db the prompt reads: delete text, then " report.db ? ",
                // then the are-you-sure text.
                String msg = delete
                        + " "
                        + selectedFile.getName()
                        + " ? "
                        + areyousure;

                String no = getString(R.string.NO);
                String yes = getString(R.string.YES);

                new AlertDialog.Builder(DbInFromGoogleDrvActivity.this)
                        .setMessage(msg).setPositiveButton(yes, listener)
                        .setNegativeButton(no, listener).show();
            }
        });

        // file list item click event
        fileListView
                .setOnItemClickListener(new ListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The item is taken from the adapter at the tapped position, which is the
                        // DriveFileItem built for that index by fileListCallback.
                        DriveFileItem item = (DriveFileItem) parent
                                .getItemAtPosition(position);

                        selectedFile = item;

                        FileListAdapter adapter = (FileListAdapter) fileListView
                                .getAdapter();
                        // The adapter records the chosen position and is refreshed so that the row
                        // can be redrawn as selected.
                        adapter.selectedPosition = position;
                        adapter.notifyDataSetChanged();

                        String filename = item.getName();
                        importFileNameText.setText(filename);
                        // Unlocking both buttons here is what makes a non-null selectedFile the
                        // precondition for the delete and import handlers.
                        deleteButton.setVisibility(View.VISIBLE);
                        importButton.setEnabled(true);
                    }
                });

        // import button click event
        importButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // A new task is created on each confirmation, with an array
                                // holding only the currently selected file.
                                new ImportTask(DbInFromGoogleDrvActivity.this)
                                        .execute(new DriveFileItem[]{selectedFile});

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                break;
                        }
                    }
                };

                String type = getString(R.string.dbGooDrv_import_ImportFile);
                String areyousure = getString(R.string.dbGooDrv_import_AreYouSure);

                // For report.db the prompt reads "( report.db ) ", then the import text, a space
                // and the are-you-sure text.
                String msg = "( " + selectedFile.getName() + " ) " + type + " "
                        + areyousure;

                String no = getString(R.string.NO);
                String yes = getString(R.string.YES);

                new AlertDialog.Builder(DbInFromGoogleDrvActivity.this)
                        .setMessage(msg).setPositiveButton(yes, dlgListener)
                        .setNegativeButton(no, dlgListener).show();
            }
        });
    }

    /**
     * Import data task class
     */
    private final class ImportTask extends AsyncBackgroundTask {
        Context context;

        /**
         * Constructor
         * @param context context
         */
        public ImportTask(Context context) {
            // Runs on the thread that constructs the task, so the status text and progress dialog
            // appear before execute is called.
            super(context);
            this.context = context;

            String msg = getString(R.string.dbGooDrv_import_ImportingFile);
            statusText.setText(msg);

            progressDialog = ProgressDialog.show(DbInFromGoogleDrvActivity.this, "", msg, true);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            // Expects the DriveFileItem array given to execute; only its first element is used by
            // importFile.
            return importFile((DriveFileItem[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean produced by runInBackground is passed on to onImportResult, which also
            // calls the superclass onPostExecute.
            onImportResult((Boolean) result);
        }

        /**
         * Import process
         * @param params task params
         * @return import success flag(true/false)
         */
        protected Boolean importFile(DriveFileItem... params) {
            // init import directory
            File dir = DbDirs.getImportDir(context);

            // mkdirs creates any missing parent directories as well, so that list() below runs on
            // an existing directory.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // clear directory
            String[] files = dir.list();
            // Empties the directory before the new download; File.delete removes only files and
            // empty directories, so a non-empty subdirectory would stay.
            for (int i = 0; i < files.length; i++) {
                File f = new File(dir, files[i]);
                f.delete();
            }

            DriveId driveId = params[0].getDriveId();
            String fileName = params[0].getName();

            // read file process (read-only mode)
            com.google.android.gms.drive.b.a file = (com.google.android.gms.drive.b.a) driveId
                    .a().a(getGoogleApiClient(), 268435456, null)
                    .a();

            // On a failed check the method returns before any local file is written, but the
            // directory has already been emptied.
            if (!file.b().e()) {
                // read fail
                return false;
            }

            com.google.android.gms.drive.c mFileContents = file.c();
            InputStream in = mFileContents.b();
            int contLen = 0;
            int readLen = 0;
            byte[] readBuf = new byte[1024];
            // The output file is resolved by DbFileManager from the Drive file name, so the local
            // copy keeps that name.
            try (OutputStream writer = new FileOutputStream(DbFileManager.getFile(context, fileName))) {

                // Copies in chunks of at most 1024 bytes until read signals the end; a 2500-byte
                // stream needs at least three passes, for example 1024, 1024 and 452 bytes.
                while ((readLen = in.read(readBuf)) > 0) {
                    contLen++;
                    writer.write(readBuf, 0, readLen);
                }
                in.close();
                writer.flush();
                writer.close();
            } catch (IOException e) {
                // error
                e.printStackTrace();

                // On a write error the contents are given to a() and setState and clearDir are
                // called for the SYNC kind before reporting failure, so no backup or commit step
                // runs.
                mFileContents.a(getGoogleApiClient());

                DbFileManager.setState(context, DbDirs.DbDirKind.SYNC, fileName);
                DbFileManager.clearDir(context, DbDirs.DbDirKind.SYNC);

                return false;
            }

            mFileContents.a(getGoogleApiClient());

            // The flag is written as true before the backup steps and reset to false after commit
            // or restore, so it remains true only if the task stops in between.
            setReloadFlag(true);

            DbFileManager.prepareDir(context, DbDirs.DbDirKind.BACKUP);

            // action
            Boolean isValid = true;

            // check
            isValid = DbFileManager.isValid(context, fileName);

            // SYNC is committed and its state set whether or not validation passed; only the
            // BACKUP handling differs below.
            DbFileManager.commit(context, DbDirs.DbDirKind.SYNC);
            DbFileManager.setState(context, DbDirs.DbDirKind.SYNC, fileName);

            // A valid file commits the backup kind directly, while an invalid one restores from
            // the backup first and then commits it.
            if (isValid) {
                // commit
                DbFileManager.commit(context, DbDirs.DbDirKind.BACKUP);

                setReloadFlag(false);
            } else {
                // restore
                DbFileManager.restore(context, DbDirs.DbDirKind.BACKUP);
                DbFileManager.commit(context, DbDirs.DbDirKind.BACKUP);

                setReloadFlag(false);
            }

            // Cleanup runs on both the valid and the invalid path, so the SYNC and BACKUP kinds
            // are cleared after every completed validation.
            DbFileManager.clearAll(context);
            DbFileManager.clearDir(context, DbDirs.DbDirKind.SYNC);
            DbFileManager.clearDir(context, DbDirs.DbDirKind.BACKUP);

            return isValid;
        }

        protected void onImportResult(Boolean result) {
            super.onPostExecute(result);

            String msg;
            // On failure the selection, buttons and favorite setting stay unchanged, so the user
            // can retry with the same file.
            if (!result) {
                msg = getString(R.string.dbGooDrv_status_ImportFileFail);
                statusText.setText(msg);
                progressDialog.dismiss();
                return;
            }

            deleteButton.setVisibility(View.INVISIBLE);
            importButton.setEnabled(false);
            importFileNameText.setText("");
            selectedFile = null;

            FileListAdapter adapter = (FileListAdapter) fileListView
                    .getAdapter();
            adapter.selectedPosition = -1;
            adapter.notifyDataSetChanged();
            msg = getString(R.string.dbGooDrv_status_ImportFileFinish);
            statusText.setText(msg);

            // Resets the stored favorite selection to 0 only after a successful import.
            resetFavorite();

            progressDialog.dismiss();
        }

        void setReloadFlag(boolean flg) {
            // Mode 0 is Context.MODE_PRIVATE, and commit() writes synchronously, so the flag is
            // stored before the next import step runs.
            SharedPreferences pref = getSharedPreferences(
                    "JK.Fantasy_ReloadDbBackup.ini",
                    0);
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putBoolean("m_is_need_reload_database_backup", flg);
            mEditor.commit();
        }

        void resetFavorite() {
            // Writes into a different preferences file from setReloadFlag, setting selectFavorite
            // to 0.
            SharedPreferences pref = getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini",
                    0);
            SharedPreferences.Editor mEditor = pref.edit();
            mEditor.putInt("selectFavorite", 0);
            mEditor.commit();
        }

    }

}
