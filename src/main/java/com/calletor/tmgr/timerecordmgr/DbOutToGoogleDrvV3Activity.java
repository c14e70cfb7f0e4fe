/*
 * Lets the user sign in with a Google account, see the Drive files this app can reach, delete a
 * selected one, and upload a zip export of the local database under a name they choose. onCreate
 * builds the views and launches the sign-in intent. onActivityResult passes the result to
 * handleSignInResult, which builds the Drive client, wraps it in driveHelper and calls
 * loadFileList. Export and delete each ask for confirmation and then run as Tasks whose listeners
 * update statusText and dismiss the shared progressDialog. exportFileName is refreshed from the
 * edit box by refreshFilename, and a successful upload posts a message to ActivityHandler, which
 * reloads the list.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DbOutToGoogleDrvV3Activity extends Activity {
    private LinearLayout rootLayout;
    private LinearLayout loginoutGroup;
    private TextView loginInfoText;
    private Button logoutButton;
    private Button deleteButton;
    private ListView fileListView;
    private EditTextWithBackKey filenameEdit;
    private Button exportButton;
    private TextView statusText;

    /**
     * Null until the first successful list load, which replaces it with a fresh list each time.
     */
    ArrayList<DriveFile> fileItems;
    /**
     * Set by a list click and cleared by a reload or a successful delete; the delete button is
     * shown only while this is set.
     */
    DriveFile selectedItem;

    /**
     * One reference shared by export, delete and list loading; each show overwrites it, and
     * hideProgress dismisses whichever dialog was shown last.
     */
    ProgressDialog progressDialog;
    private DriveHelper driveHelper;
    private String statusMessage;

    /**
     * initViews overwrites this placeholder with a timestamp-based name before any export can be
     * started.
     */
    String exportFileName = "abc.dbs.zip";
    /**
     * Set to true by ActivityHandler once an upload has returned a file id.
     */
    boolean exportFinished;

    /**
     * Created with the activity; its weak reference means delayed messages do not hold the
     * activity in memory.
     */
    public final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Requires a successful sign-in, because driveHelper is null until then; otherwise it returns
     * without any dialog or status change. It empties the sync directory, writes the zip named by
     * exportFileName through DbSyncManager, and uploads it. Both upload listeners delete the local
     * zip and dismiss the progress dialog.
     */
    private void exportFile() {
        if (driveHelper == null) return;

        statusMessage = getString(R.string.dbGooDrv_export_ExportingFile);
        statusText.setText(statusMessage);

        // The indeterminate dialog stays on screen until one of the upload listeners calls
        // hideProgress.
        progressDialog = ProgressDialog.show(this, "", statusMessage, true);

        // 清空同步目錄
        File cacheDirectory = DbFileStore.getSyncDir(this);
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
        // list returns bare entry names; each one is deleted with a plain File.delete, which does
        // not remove a directory that still has contents.
        String[] children = cacheDirectory.list();
        for (int i = 0; i < children.length; i++) {
            new File(cacheDirectory, children[i]).delete();
        }

        // A final copy, so both listeners delete the same local file even if exportFileName
        // changes while the upload runs.
        final String uploadFileName = exportFileName;
        DbSyncManager.exportToZip(this, uploadFileName);
        DbSyncManager.deleteGroup(this, DbFileStore.StorageTarget.SYNC);

        Task<String> uploadTask = driveHelper.uploadFile(this, uploadFileName);
        uploadTask.addOnSuccessListener((OnSuccessListener<String>) fileId -> {
            DbSyncManager.deleteGroupFile(this, DbFileStore.StorageTarget.SYNC, uploadFileName);
            // A successful task that returns a null id is still reported as a failed export.
            if (fileId != null) {
                statusMessage = getString(R.string.dbGooDrv_status_ExportFileFinish);
                statusText.setText(statusMessage);
                hideProgress();
            } else {
                statusMessage = getString(R.string.dbGooDrv_status_ExportFileFail);
                statusText.setText(statusMessage);
                hideProgress();
            }

            // The 1 ms delay makes the list reload run on a later turn of the message loop, after
            // this listener has returned and dismissed its dialog.
            if (fileId != null) {
                Message msg = handler.obtainMessage();
                msg.what = ActivityHandler.MSG_WHAT_ExportFinished;
                handler.sendMessageDelayed(msg, 1l);
            }
        });
        uploadTask.addOnFailureListener((OnFailureListener) exception -> {
            DbSyncManager.deleteGroupFile(this, DbFileStore.StorageTarget.SYNC, uploadFileName);
            statusMessage = getString(R.string.dbGooDrv_status_ExportFileFail);
            statusText.setText(statusMessage);
            hideProgress();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 1 is the one startSignIn uses; a cancelled sign-in or one with no data
        // leaves export disabled.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                } else {
                    // 無法登入時, 不允許匯出
                    exportButton.setEnabled(false);
                    statusMessage = getString(R.string.dbGooDrv_status_LoginFail);
                    statusText.setText(statusMessage);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_db_out_to_google_drive);

        initViews();

        startSignIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileItems != null) {
            fileItems.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Static, so queued messages keep only a weak reference to the activity; once the activity has
     * been collected, each message is dropped.
     */
    public static class ActivityHandler extends Handler {
        public static final int MSG_WHAT_FilenameUpdate = 512;
        public static final int MSG_WHAT_ExportFinished = 513;
        private WeakReference<DbOutToGoogleDrvV3Activity> activityRef;

        private ActivityHandler(DbOutToGoogleDrvV3Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DbOutToGoogleDrvV3Activity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case MSG_WHAT_FilenameUpdate:
                    activity.refreshFilename();
                    break;
                // Shows the combined finish and reading text, then loadFileList replaces it with
                // its own reading message while the list loads.
                case MSG_WHAT_ExportFinished:
                    activity.exportFinished = true;
                    String message = activity.getString(R.string.dbGooDrv_status_ExportFileFinish) + "\n" +
                            activity.getString(R.string.dbGooDrv_status_ReadingFileList);
                    activity.statusText.setText(message);
                    activity.loadFileList();
                default:
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Looks up every view before attaching any listener. Giving the root layout focus takes focus
     * away from the filename box when the screen opens.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.ll_root);
        loginoutGroup = findViewById(R.id.ll_loginout_group);
        loginInfoText = findViewById(R.id.tv_loginout_login_info);
        logoutButton = findViewById(R.id.btn_loginout_logout_and_exit);
        // 一開始隱藏登入帳號資訊
        loginoutGroup.setVisibility(View.INVISIBLE);
        deleteButton = findViewById(R.id.btn_delete);
        fileListView = findViewById(R.id.lv_goo_drv);
        filenameEdit = findViewById(R.id.et_export_filename);
        exportButton = findViewById(R.id.btn_export_file);
        statusText = findViewById(R.id.tv_status_msg);

        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();

        deleteButton.setVisibility(View.INVISIBLE);

        // 檔案名稱建議值
        long lCurrent = System.currentTimeMillis();
        Date dtStart = new Date(lCurrent);
        CharSequence sDate = android.text.format.DateFormat.format("yyyy-MM-dd", dtStart.getTime());
        CharSequence sTime = android.text.format.DateFormat.format("kk-mm-ss", dtStart.getTime());
        String sDefaultFilename = sDate.toString() + "---" + sTime.toString();
        filenameEdit.setText(sDefaultFilename);
        exportFileName = sDefaultFilename + ".dbs.zip";

        // signOut is started and the activity finishes at once, without waiting for sign-out to
        // complete.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
                finish();
            }
        });

        // Back while editing runs refreshFilename through the handler, so it runs on a later loop
        // turn instead of inside the key dispatch.
        filenameEdit.setOnEditTextWithBackKeyEventListener(new ActionListener() {
            @Override
            public void onTriggered() {
                Message msg = handler.obtainMessage();
                msg.what = ActivityHandler.MSG_WHAT_FilenameUpdate;
                handler.sendMessageDelayed(msg, 1l);
            }
        });
        filenameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done and Search IME actions and an Enter key-down all commit the name and
                // hide the keyboard; returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    refreshFilename();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(filenameEdit.getWindowToken(), 0);
                    return true;
                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    refreshFilename();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(filenameEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // Every typed character passes through FileNameInputFilter before it reaches the text.
        filenameEdit.setFilters(new InputFilter[]{new FileNameInputFilter()});

        // Relies on selectedItem being set, which holds because this button is visible only after
        // a list click. The confirmation message contains the selected file's name.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            statusMessage = getString(R.string.dbGooDrv_delete_DeletingFile);
                            statusText.setText(statusMessage);

                            progressDialog = ProgressDialog.show(DbOutToGoogleDrvV3Activity.this, "", statusMessage, true);

                            Task<String> deleteTask = driveHelper.deleteFile(selectedItem.getFileId());
                            deleteTask.addOnSuccessListener((OnSuccessListener<String>) fileId -> {
                                // A returned id that differs from the selected file's id is
                                // reported as a failed delete, and the list is left as it was.
                                if (fileId.equals(selectedItem.getFileId())) {
                                    fileItems.remove(selectedItem);
                                    deleteButton.setVisibility(View.INVISIBLE);

                                    selectedItem = null;
                                    FileListAdapter listAdapter = (FileListAdapter) fileListView.getAdapter();
                                    // Setting -1 removes the highlight because no row is selected
                                    // any more.
                                    listAdapter.selectedPosition = -1;
                                    listAdapter.notifyDataSetChanged();
                                    statusMessage = getString(R.string.dbGooDrv_status_DeleteFileFinish);
                                    statusText.setText(statusMessage);
                                    hideProgress();
                                } else {
                                    statusMessage = getString(R.string.dbGooDrv_status_DeleteFileFail);
                                    statusText.setText(statusMessage);
                                    hideProgress();
                                }
                            });
                            deleteTask.addOnFailureListener((OnFailureListener) exception -> {
                                statusMessage = getString(R.string.dbGooDrv_status_DeleteFileFail);
                                statusText.setText(statusMessage);
                                hideProgress();
                            });
                        }
                    }
                };

                String message = getString(R.string.dbGooDrv_delete_DeleteFile) + " " + selectedItem.getName() + " ? " + getString(R.string.dbGooDrv_delete_AreYouSure);
                String positiveText = getString(R.string.YES);
                String negativeText = getString(R.string.NO);
                AlertDialog.Builder builder = new AlertDialog.Builder(DbOutToGoogleDrvV3Activity.this);
                builder.setMessage(message)
                        .setPositiveButton(positiveText, mClickListener)
                        .setNegativeButton(negativeText, mClickListener)
                        .show();
            }
        });

        // Stores the clicked item, passes its position to the adapter so the row is highlighted,
        // and shows the delete button.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DriveFile item = (DriveFile) parent.getItemAtPosition(position);
                selectedItem = item;
                FileListAdapter listAdapter = (FileListAdapter) fileListView.getAdapter();
                listAdapter.selectedPosition = position;
                listAdapter.notifyDataSetChanged();

                deleteButton.setVisibility(View.VISIBLE);
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener mClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            exportFile();
                        }
                    }
                };
                // Reads the edit box first, so the confirmation text and exportFile both use the
                // name as it is now typed.
                refreshFilename();
                if (getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // 顯示訊息
                String message = "( " + exportFileName + " ) " +
                        getString(R.string.dbGooDrv_Export_ExportFile) + " " + getString(R.string.dbGooDrv_Export_AreYouSure);
                String positiveText = getString(R.string.YES);
                String negativeText = getString(R.string.NO);
                AlertDialog.Builder builder = new AlertDialog.Builder(DbOutToGoogleDrvV3Activity.this);
                builder.setMessage(message)
                        .setPositiveButton(positiveText, mClickListener)
                        .setNegativeButton(negativeText, mClickListener)
                        .show();
            }
        });
    }

    /**
     * Asks for email and the two Drive scopes; request code 1 matches the case in
     * onActivityResult.
     */
    private void startSignIn() {
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInOptionsBuilder.requestEmail();
        signInOptionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
        signInOptionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        startActivityForResult(GoogleSignIn.getClient(this, signInOptionsBuilder.build()).getSignInIntent(), 1);
    }

    /**
     * Builds the client with the same options as startSignIn before signing out.
     */
    private void signOut() {
        GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInOptionsBuilder.requestEmail();
        signInOptionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
        signInOptionsBuilder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignIn.getClient(this, signInOptionsBuilder.build()).signOut();
    }

    /**
     * Does nothing if no dialog has been shown yet or the last one is already dismissed.
     */
    void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Moves focus to the root layout and then appends the suffix; for example, typed text "backup"
     * becomes "backup.dbs.zip", and empty text gives ".dbs.zip".
     */
    public void refreshFilename() {
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
        exportFileName = filenameEdit.getText() + ".dbs.zip";
    }

    /**
     * On success it builds a Drive client, creates driveHelper, shows the account email, enables
     * export and loads the file list. On failure it hides the account row and disables export.
     */
    private void handleSignInResult(Intent result) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
        task.addOnSuccessListener((OnSuccessListener<GoogleSignInAccount>) googleSignInAccount -> {
            // 授權使用此程式的提供雲端硬碟帳號及權限
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccount(googleSignInAccount.getAccount());

            // 產生雲端硬碟連線
            Drive drive = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    credential)
                    .setApplicationName("Google Drive API")
                    .build();

            // 建立操作輔助工具
            driveHelper = new DriveHelper(drive);

            // 顯示登入資訊
            loginInfoText.setText(googleSignInAccount.getEmail());
            loginoutGroup.setVisibility(View.VISIBLE);

            // 允許使用匯出檔案功能
            exportButton.setEnabled(true);

            // 登入後自動重讀一次檔案清單
            statusMessage = getString(R.string.dbGooDrv_status_LoginSuccess);
            statusText.setText(statusMessage);
            loadFileList();

        });

        task.addOnFailureListener((OnFailureListener) exception -> {
            loginoutGroup.setVisibility(View.INVISIBLE);

            // 登入後無法存取雲端硬碟, 不允許使用匯出檔案功能
            exportButton.setEnabled(false);

            statusMessage = getString(R.string.dbGooDrv_status_LoginFail);
            statusText.setText(statusMessage);
        });
    }

    /**
     * Requires driveHelper. On success it clears the selection, hides the delete button, copies
     * each Drive file's name and id into a DriveFile, and sets a new adapter. It copies the
     * created time only when Drive returned one.
     */
    void loadFileList() {
        if (driveHelper == null) return;

        statusMessage = getString(R.string.dbGooDrv_status_ReadingFileList);
        statusText.setText(statusMessage);

        progressDialog = ProgressDialog.show(this, "", statusMessage, true);

        Task<FileList> task = driveHelper.listFiles();
        task.addOnSuccessListener((OnSuccessListener<FileList>) result -> {
            if (fileItems != null) {
                fileItems.clear();
            }
            selectedItem = null;
            deleteButton.setVisibility(View.INVISIBLE);
            ArrayList<DriveFile> tmpList = new ArrayList<>();
            for (com.google.api.services.drive.model.File item : result.getFiles()) {
                DriveFile driveFile = new DriveFile();
                driveFile.setName(item.getName());
                driveFile.setFileId(item.getId());
                DateTime createdTime = item.getCreatedTime();
                if (createdTime != null) {
                    driveFile.setCreatedTime(createdTime.getValue());
                }
                tmpList.add(driveFile);
            }
            fileItems = tmpList;
            // 顯示檔案清單
            fileListView.setAdapter(new FileListAdapter(this, fileItems));

            statusMessage = getString(R.string.dbGooDrv_status_ReadListFinish);
            // An empty result adds the "no file" note; otherwise the status tells the user to tap
            // a name to select it.
            if (fileItems.size() <= 0) {
                statusMessage += " " + getString(R.string.dbGooDrv_status_NoFileFound);
            } else {
                statusMessage += " " + getString(R.string.dbGooDrv_status_ClickFilenameToSelect);
            }
            statusText.setText(statusMessage);
            hideProgress();
        });
        task.addOnFailureListener((OnFailureListener) exception -> {
            statusMessage = getString(R.string.dbGooDrv_status_ReadListFail);
            statusText.setText(statusMessage);
            hideProgress();
        });
    }
}
