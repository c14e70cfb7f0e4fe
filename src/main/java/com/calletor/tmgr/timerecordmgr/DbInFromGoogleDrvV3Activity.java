/*
 * Drives a Google Drive import screen: the user signs in, the Drive file list loads, a clicked
 * file becomes the selection, and the user can delete it on Drive or import it into the local
 * database. Sign-in returns through onActivityResult to handleSignInResult, which builds
 * mDriveService and then calls loadFileList. loadFileList and importFile do nothing until
 * mDriveService is set. Import downloads the file, backs up the local data, imports the zip, and
 * then either discards the backup or restores it. A preference flag records whether a restore is
 * pending. The delete and import handlers read mSelectedFile, which only a list click sets. Every
 * long step shows mProgressDialog, and dismissProgress closes it on both success and failure.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DbInFromGoogleDrvV3Activity extends Activity {

	/**
	 * Holds only the most recently shown progress dialog. Each operation overwrites it, and
	 * dismissProgress closes whichever one it currently refers to.
	 */
	ProgressDialog mProgressDialog;		// プログレスダイアログ
    private LinearLayout    mGroupLoginInfo;
    private TextView        mTextLoginInfo;
    private Button          mButtonLogout;
    private TextView        mTextStatusMessage;
    private ListView        mGooDrvFileList;
    private Button          mButtonFileDelete;
    private Button          mButtonFileImport;
    private TextView        mTextImportFileName;

    /**
     * Stays null until sign-in succeeds. Until then loadFileList and importFile return without
     * doing anything.
     */
    private DriveHelper     mDriveService;
    /**
     * The last status text shown. It is also passed as the message of each progress dialog.
     */
    private String          mStatusMessage;

    /**
     * The list that backs the current FileListAdapter. loadFileList replaces it, and a successful
     * delete removes the deleted entry from it.
     */
    ArrayList<DriveFile>    mResultItems;
    /**
     * Set by a list click and cleared after a successful delete or import. The delete and import
     * handlers dereference it, so they rely on their buttons being usable only while a selection
     * exists.
     */
    DriveFile               mSelectedFile;

	private final static int REQUEST_CODE_SIGNIN = 1;  // sign in

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
		// Only the sign-in request code is handled here. Any other code falls through to the super
		// call.
		switch (requestCode) {
		case REQUEST_CODE_SIGNIN:
			// A cancelled sign-in or missing result data only shows the login-failure status.
			// mDriveService stays null, so no file list is loaded.
			if (resultCode == Activity.RESULT_OK && resultData != null) {
				handleSignInResult(resultData);
			} else {
                mStatusMessage = getString(R.string.dbGooDrv_status_LoginFail);
                mTextStatusMessage.setText(mStatusMessage);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}


    /*-----------------------------------------------------------
     * 画面ライフサイクルイベント
     ------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there needs it.
        setContentView(R.layout.activity_db_in_from_google_drive);

        /*----------------------------------------------------------
         * 画面項目初期化
         ----------------------------------------------------------*/
        initViews();

        /*----------------------------------------------------------
         * ログイン処理
         ----------------------------------------------------------*/
        startSignIn();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only clears the entries. The adapter still holds the same list object.
        if (mResultItems != null) {
            mResultItems.clear();

        }
    }

    /*=======================================================
     * 画面初期化
     ========================================================*/
    private void initViews() {
        // ログイン情報表示エリア
        mGroupLoginInfo  = (LinearLayout) findViewById(R.id.ll_loginout_group);
        mTextLoginInfo   = (TextView) findViewById(R.id.tv_loginout_login_info);
        mButtonLogout    = (Button) findViewById(R.id.btn_loginout_logout_and_exit);
        // INVISIBLE keeps the group's layout space. handleSignInResult shows it once the account
        // email is known.
        mGroupLoginInfo.setVisibility(LinearLayout.INVISIBLE);

        // ファイル削除ボタン
        mButtonFileDelete = (Button) findViewById(R.id.btn_delete);

        // 取込処理関連
        mGooDrvFileList     = (ListView) findViewById(R.id.lv_goo_drv);
        mTextImportFileName = (TextView) findViewById(R.id.tv_import_filename);
        mButtonFileImport   = (Button) findViewById(R.id.btn_import_file);

        // ステータス文字列
        mTextStatusMessage = (TextView) findViewById(R.id.tv_status_msg);

        // 初期ステータス
        mButtonFileDelete.setVisibility(View.INVISIBLE);
        // Starting state with no selection: delete is hidden, import is disabled, and the filename
        // is blank. A list click reverses all three.
        mButtonFileImport.setEnabled(false);
        mTextImportFileName.setText("");

        /*========================================================
         * ログアウト＋アクティビティ終了(ボタン押下)
         *========================================================*/
        mButtonLogout.setOnClickListener(new View.OnClickListener() {
            // signOut returns without waiting for its task, so the activity finishes while
            // sign-out may still be in progress.
            @Override
            public void onClick(View v) {
                /*----------------------------------------------------------------
                 *  ログアウト
                 * ---------------------------------------------------------------*/
                signOut();

                /*----------------------------------------------------------------
                 * 本画面終了
                 -----------------------------------------------------------------*/
                DbInFromGoogleDrvV3Activity.this.finish();
            }
        });

        /*========================================================
         * ファイル削除(ボタン押下)
         *========================================================*/
        mButtonFileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button starts the delete. The negative button just lets the
                // dialog close.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /*---------------------------------------------------------
                                 * ステータス表示
                                 ---------------------------------------------------------*/
                                mStatusMessage = getString(R.string.dbGooDrv_delete_DeletingFile);
                                mTextStatusMessage.setText(mStatusMessage);
                                // The indeterminate dialog reuses the status text. Both the
                                // success and failure listeners below dismiss it.
                                mProgressDialog = ProgressDialog.show(DbInFromGoogleDrvV3Activity.this, "", mStatusMessage, true);
                                /*---------------------------------------------------------
                                 * ファイル削除
                                 ----------------------------------------------------------*/
                                Task<String> task = mDriveService.deleteFile(mSelectedFile.getFileId());
                                // DriveHelper's task yields a string that is compared with the
                                // selected file's id. Only when they match is the entry removed
                                // and the selection cleared. Any other value is reported as a
                                // delete failure.
                                task.addOnSuccessListener((OnSuccessListener<String>) result -> {
                                        if (result.equals(mSelectedFile.getFileId())) {
                                            // Removes the entry from the list the adapter holds,
                                            // so the notifyDataSetChanged call below redraws the
                                            // rows without it.
                                            mResultItems.remove(mSelectedFile);

                                            mButtonFileDelete.setVisibility(View.INVISIBLE);
                                            mButtonFileImport.setEnabled(false);
                                            mTextImportFileName.setText("");
                                            mSelectedFile = null;

                                            FileListAdapter myAdapter;
                                            myAdapter = (FileListAdapter) mGooDrvFileList.getAdapter();
                                            // -1 means no row is selected, so no row stays marked
                                            // after the redraw.
                                            myAdapter.selectedPosition = -1;
                                            myAdapter.notifyDataSetChanged();

                                            // 最終ステータス
                                            mStatusMessage = getString(R.string.dbGooDrv_status_DeleteFileFinish);
                                            mTextStatusMessage.setText(mStatusMessage);

                                            dismissProgress();
                                        } else {
                                            mStatusMessage = getString(R.string.dbGooDrv_status_DeleteFileFail);
                                            mTextStatusMessage.setText(mStatusMessage);

                                            dismissProgress();
                                        }
                                });
                                // A failed task leaves both the list and the selection unchanged.
                                // The user can retry on the same file.
                                task.addOnFailureListener((OnFailureListener) exception -> {
                                        mStatusMessage = getString(R.string.dbGooDrv_status_DeleteFileFail);
                                        mTextStatusMessage.setText(mStatusMessage);

                                        dismissProgress();
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                // Builds the confirmation message from mSelectedFile's name. The delete button
                // only becomes visible through a list click, which sets that field first.
                String confirmMessage = getString(R.string.dbGooDrv_delete_DeleteFile) + " " + mSelectedFile.getName()
                        + " ? " + getString(R.string.dbGooDrv_delete_AreYouSure);
                String yesString = getString(R.string.YES);
                String noString = getString(R.string.NO);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DbInFromGoogleDrvV3Activity.this);
                alertDialogBuilder.setMessage(confirmMessage)
                		.setPositiveButton(yesString, onClickListener)
                        .setNegativeButton(noString, onClickListener)
                        .show();
            }

        });


        /*========================================================
         * ファイルリスト制御
         *========================================================*/
        mGooDrvFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the clicked row's position. The row id l is not used.
                int position = i;
                DriveFile item = (DriveFile) adapterView.getItemAtPosition(position);

                mSelectedFile = item;
                FileListAdapter myAdapter = (FileListAdapter) mGooDrvFileList.getAdapter();
                    // Stores the position in the adapter and notifies it, so the rows redraw
                    // around the new selection.
                    myAdapter.selectedPosition = position;
                myAdapter.notifyDataSetChanged();

                String Label = item.getName();
                mTextImportFileName.setText(Label);
                // A selection makes both actions available. This is the only place the delete
                // button becomes visible and the import button becomes enabled.
                mButtonFileDelete.setVisibility(View.VISIBLE);
                mButtonFileImport.setEnabled(true);
            }
        });


        /*========================================================
         * 取込処理制御(ボタン押下)
         *========================================================*/
        mButtonFileImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*---------------------------------------------------------
                 * 問い合わせ
                 ---------------------------------------------------------*/
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                // The positive button imports the file that is selected when the button is
                // pressed. The negative button does nothing.
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            /*---------------------------------------------------------
                             * ファイルインポート
                             ----------------------------------------------------------*/
                            importFile(mSelectedFile);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // The confirmation puts the selected filename in parentheses ahead of the localized
            // import question.
            String confirmMessage = "( " + mSelectedFile.getName() + " ) "
                    + getString(R.string.dbGooDrv_import_ImportFile) + " " + getString(R.string.dbGooDrv_import_AreYouSure);
            String yesString = getString(R.string.YES);
            String noString = getString(R.string.NO);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DbInFromGoogleDrvV3Activity.this);
            alertDialogBuilder.setMessage(confirmMessage)
                    .setPositiveButton(yesString, onClickListener)
                    .setNegativeButton(noString, onClickListener)
                    .show();
            }
        });

    }

    /**
     * Requests email and two Drive scopes, then launches the sign-in screen. The result comes back
     * to onActivityResult under REQUEST_CODE_SIGNIN.
     */
    private void startSignIn() {
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		builder.requestEmail();
		builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
		builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
		GoogleSignInOptions signInOptions = builder.build();
		startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), REQUEST_CODE_SIGNIN);
	}

	/**
	 * Builds the same options as startSignIn so the client matches the signed-in configuration.
	 * The returned sign-out task is not awaited.
	 */
	private void signOut() {
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
		builder.requestEmail();
		builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
		builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
		GoogleSignInOptions signInOptions = builder.build();
		GoogleSignIn.getClient(this, signInOptions).signOut();
	}

    /**
     * Writes 0 under the selectFavorite key in a private preferences file. A successful import
     * calls this after replacing the local data.
     */
    void resetFavorite() {
        // SharedPreferencesオブジェクトを取得
        SharedPreferences prefs = getSharedPreferences("JK.FANTASY_TimeRecordMgr_V1.0.0.ini", MODE_PRIVATE);
        // selectFavoriteのキーに0を設定
        int selectFavorite = 0;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectFavorite", selectFavorite);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

	private void handleSignInResult(Intent result) {

        // Extracts the account from the sign-in result. The success and failure listeners below
        // decide which UI state follows.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
        task.addOnSuccessListener((OnSuccessListener<GoogleSignInAccount>) googleSignInAccount -> {

				// The Drive credential is built with only the appdata scope, even though sign-in
				// requested two scopes.
				GoogleAccountCredential credential = GoogleAccountCredential
						.usingOAuth2(DbInFromGoogleDrvV3Activity.this, Collections
								.singleton("https://www.googleapis.com/auth/drive.appdata"));

                credential.setSelectedAccount(googleSignInAccount.getAccount());

                // Creates the Drive client with the Android HTTP transport and Gson JSON parsing,
                // authorized by the credential above.
                Drive newDriveService = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .setApplicationName("Google Drive API")
                        .build();

                // From this point on, loadFileList and importFile pass their null guard.
                mDriveService = new DriveHelper(newDriveService);

                // ログイン情報表示
                mTextLoginInfo.setText(googleSignInAccount.getEmail());
                mGroupLoginInfo.setVisibility(LinearLayout.VISIBLE);

                mStatusMessage = getString(R.string.dbGooDrv_status_LoginSuccess);
                mTextStatusMessage.setText(mStatusMessage);

                // The file list loads straight after a successful login, with no user action.
                loadFileList();
        });

        // The login group is hidden again. mDriveService keeps whatever value it had, which stays
        // null on a first attempt.
        task.addOnFailureListener((OnFailureListener) exception -> {
                mGroupLoginInfo.setVisibility(LinearLayout.INVISIBLE);

                mStatusMessage = getString(R.string.dbGooDrv_status_LoginFail);
                mTextStatusMessage.setText(mStatusMessage);
        });

	}

    /**
     * Does nothing if no dialog was ever shown or the current one is already closed, so it is safe
     * to call twice.
     */
    void dismissProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                //ProgressDialogが表示中ならば、View削除
                mProgressDialog.dismiss();
            }
        }
    }

    /*-------------------------------------------------------------------------------------------
     * ファイルリスト読み込み処理
     --------------------------------------------------------------------------------------------*/
    void loadFileList() {
        if (mDriveService != null) {
            /*---------------------------------------------------------
             * ステータス表示
             ---------------------------------------------------------*/
            mStatusMessage = getString(R.string.dbGooDrv_status_ReadingFileList);
            mTextStatusMessage.setText(mStatusMessage);
            // Indeterminate dialog, dismissed by whichever listener runs.
            mProgressDialog = ProgressDialog.show(this, "", mStatusMessage, true);

            Task<FileList> task = mDriveService.listFiles();
            task.addOnSuccessListener((OnSuccessListener<FileList>) fileList -> {
                    // Empties the previous list before the new one is built. The old adapter still
                    // refers to that emptied list until it is replaced below.
                    if (mResultItems != null) {
                        mResultItems.clear();
                    }

                    ArrayList<DriveFile> cookedItems = new ArrayList<DriveFile>();
                    List<com.google.api.services.drive.model.File> rawItems = fileList.getFiles();
                    // Each Drive file becomes a DriveFile holding its id, name, and, when present,
                    // its creation time in milliseconds since the epoch.
                    for (com.google.api.services.drive.model.File rawItem : rawItems) {
                        DriveFile item = new DriveFile();
                        item.setFileId(rawItem.getId());
                        item.setName(rawItem.getName());

                        DateTime modifiedTime = rawItem.getCreatedTime();
                        // The created time is optional. Files without one keep DriveFile's
                        // default.
                        if (modifiedTime != null) {
                            item.setCreatedTime(modifiedTime.getValue());
                        }

                        cookedItems.add(item);
                    }

                    mResultItems = cookedItems;

                    // A fresh adapter is installed on every load, so any earlier row highlight is
                    // dropped. mSelectedFile itself is not cleared here.
                    mGooDrvFileList.setAdapter(new FileListAdapter(
                            DbInFromGoogleDrvV3Activity.this, mResultItems));

                    mStatusMessage = getString(R.string.dbGooDrv_status_ReadListFinish);
                    // The completion text gets one hint appended. With zero files it is the
                    // read-finished text plus the no-file text. Otherwise it is the read-finished
                    // text plus the click-to-select hint.
                    if (mResultItems.size() <= 0) {
                        mStatusMessage += " " + getString(R.string.dbGooDrv_status_NoFileFound);
                    } else {
                        mStatusMessage += " " + getString(R.string.dbGooDrv_status_ClickFilenameToSelect);
                    }
                    mTextStatusMessage.setText(mStatusMessage);

                    dismissProgress();
            });

            // On failure the list view keeps its previous adapter and contents.
            task.addOnFailureListener((OnFailureListener) exception -> {

                    mStatusMessage = getString(R.string.dbGooDrv_status_ReadListFail);
                    mTextStatusMessage.setText(mStatusMessage);

                    dismissProgress();
            });
        }
    }


    /*-------------------------------------------------------------------------------------------
     * ファイルダウンロード＋ローカル環境インポート＋削除処理
     --------------------------------------------------------------------------------------------*/
    private void importFile(DriveFile googleDriveFileHolder) {
        // Nothing happens, not even a status message, while sign-in has not completed.
        if (mDriveService != null) {
            /*---------------------------------------------------------
             * ステータス表示
             ---------------------------------------------------------*/
            mStatusMessage = getString(R.string.dbGooDrv_import_ImportingFile);
            mTextStatusMessage.setText(mStatusMessage);
            mProgressDialog = ProgressDialog.show(this, "", mStatusMessage, true);

            /*---------------------------------------------------------------
             * バックアップ格納ディレクトリ存在チェック＋ファイル削除
             ----------------------------------------------------------------*/
            File backupFolder = DbFileStore.getBackupDir(this);
            // The backup directory is created if needed and then emptied entry by entry, so the
            // backup taken below starts from nothing.
            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }
            String children[] = backupFolder.list();
            for (int i = 0; i < children.length; i++) {
                new File(backupFolder, children[i]).delete();
            }

            /*---------------------------------------------------------
             * ファイルダウンロード
             ----------------------------------------------------------*/
            final String fileId = googleDriveFileHolder.getFileId();
            final String fileName = googleDriveFileHolder.getName();
            // Downloads the Drive file by id under its own name. The task's string result is not
            // used. Later steps find the file by fileName.
            Task<String> task = mDriveService.downloadFile(fileId, DbInFromGoogleDrvV3Activity.this, fileName);
            task.addOnSuccessListener((OnSuccessListener<String>) result -> {
                    // Order matters. The current data is backed up first and the restore flag is
                    // set before the import, so if the process stops partway the preference still
                    // reads true. Once the import result is known, the flag is cleared on both
                    // branches.
                    boolean doImport = false;

                    /*---------------------------------------------------------------
                     * バックアップ実行
                     ----------------------------------------------------------------*/
                    DbSyncManager.backupGroup(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.BACKUP);

                    /*---------------------------------------------------------------
                     * バックアップ復元が必要になるので状態フラグON
                    ----------------------------------------------------------------*/
                    setReloadBackupFlag(true);

                    /*---------------------------------------------------------------
                     * インポート実行
                     ----------------------------------------------------------------*/
                    doImport = DbSyncManager.importFromZip(DbInFromGoogleDrvV3Activity.this, fileName);

                    /*---------------------------------------------------------------
                     * インポートファイル削除
                     ----------------------------------------------------------------*/
                    DbSyncManager.deleteGroup(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.SYNC);
                    // The downloaded zip and the SYNC working data are removed whether or not the
                    // import succeeded.
                    DbSyncManager.deleteGroupFile(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.SYNC, fileName);

                    /*---------------------------------------------------------------
                     * バックアップファイル削除ORバックアップ復元
                     ----------------------------------------------------------------*/
                    if (doImport) {
                        // The import succeeded, so the backup is no longer needed and is deleted.
                        DbSyncManager.deleteGroup(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.BACKUP);

                        /*---------------------------------------------------------------
                         * バックアップ復元不要のフラグOFF
                         ----------------------------------------------------------------*/
                        setReloadBackupFlag(false);
                    } else {
                        // The import failed, so the previous data is put back from the backup
                        // before the backup is deleted.
                        DbSyncManager.restoreGroup(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.BACKUP);    // バックアップを復元
                        DbSyncManager.deleteGroup(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.BACKUP);

                        /*---------------------------------------------------------------
                         * バックアップ復元不要のフラグOFF
                         ----------------------------------------------------------------*/
                        setReloadBackupFlag(false);
                    }

                    // On success the selection is cleared the same way a delete clears it. The
                    // entry stays in the list, because the file still exists on Drive.
                    if (doImport) {
                        // インポートファイルリスト選択解除
                        mButtonFileDelete.setVisibility(View.INVISIBLE);
                        mButtonFileImport.setEnabled(false);
                        mTextImportFileName.setText("");
                        mSelectedFile = null;

                        FileListAdapter myAdapter;
                        myAdapter = (FileListAdapter) mGooDrvFileList.getAdapter();
                        myAdapter.selectedPosition = -1;
                        // After the redraw, the favorite preference is reset to 0 and the success
                        // status is shown.
                        myAdapter.notifyDataSetChanged();

                        // お気に入りカテゴリのプリファレンス値をリセット
                        resetFavorite();

                        // 最終ステータス
                        mStatusMessage = getString(R.string.dbGooDrv_status_ImportFileFinish);
                        mTextStatusMessage.setText(mStatusMessage);

                        dismissProgress();
                    } else {
                        // 最終ステータス
                        mStatusMessage = getString(R.string.dbGooDrv_status_ImportFileFail);
                        mTextStatusMessage.setText(mStatusMessage);

                        dismissProgress();
                    }
            });

            // The download failed before any backup or import ran, so only a partial local file is
            // removed and no restore is needed.
            task.addOnFailureListener((OnFailureListener) exception -> {
                    // インポートファイルをローカルから削除
                    DbSyncManager.deleteGroupFile(DbInFromGoogleDrvV3Activity.this, DbFileStore.StorageTarget.SYNC, fileName);

                    mStatusMessage = getString(R.string.dbGooDrv_status_ImportFileFail);
                    mTextStatusMessage.setText(mStatusMessage);

                    dismissProgress();
            });

        }
    }

    /*-----------------------------------------------------------------------
     * バックアップ復元要否の状態フラグ設定
     -------------------------------------------------------------------------*/
    void setReloadBackupFlag(boolean flag) {
        // The flag lives in its own private preferences file. commit writes synchronously, so the
        // value is stored before the next import step runs.
        SharedPreferences pref = getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("m_is_need_reload_database_backup", flag);
        editor.commit();
    }
}
