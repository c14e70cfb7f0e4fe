/*
 * Menu screen with three actions: export the database to Google Drive, import it from Google
 * Drive, or output CSV. The two Drive buttons open their activities only when NetworkUtil reports
 * a network, and otherwise show a warning. initViews also reads every timer record through a
 * short-lived TimeRecordDbHelper. If any timer has a nonzero start time, a non-cancelable dialog
 * appears whose only button finishes this screen. The CSV row is hidden on platform versions below
 * API 22.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class DbInOutActivity extends Activity {

    Button     outToDriveButton;
    Button     inFromDriveButton;
    LinearLayout csvLayout;
    Button     csvOutputButton;

    /*------------------------------------------------------------------
    * DB,DB固有Tableオブジェクト
    -------------------------------------------------------------------*/
    private TimeRecordDbHelper dbHelper = null;                            // データベース接続管理クラス
    /**
     * closeDbHelper only closes the helper while this is false. Nothing in this class sets it to
     * true.
     */
    boolean keepDbOpen = false;                                            // データベースクローズ不要のケース

    /**
     * Filled once in initViews, only to check whether any timer is running.
     */
    private ArrayList<Timer> timerRecords = new ArrayList<Timer>();

    /*=======================================================
     * 画面初期化
     ========================================================*/
    private void initViews() {
        outToDriveButton = (Button) findViewById(R.id.btn_db_out_to_google_drv);
        inFromDriveButton = (Button) findViewById(R.id.btn_db_in_from_google_drv);
        csvLayout = (LinearLayout) findViewById(R.id.ll_cvs);
        csvOutputButton = (Button) findViewById(R.id.btn_csv_output);

        // LOLLIPOP_MR1 is API level 22. Below it, GONE removes the CSV row along with its layout
        // space.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            csvLayout.setVisibility(LinearLayout.GONE);
        }

        /*========================================================
         * Google Drive へ出力(ボタン押下)
         *========================================================*/
        outToDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network before launching the export screen. Without a network only
                // the warning message appears.
                if (NetworkUtil.isNetworkAvailable(DbInOutActivity.this)) {
                    Intent importIntent = new Intent();
                    importIntent.setClass(DbInOutActivity.this, DbOutToGoogleDrvV3Activity.class);
                    startActivity(importIntent);
                } else {
                    String alertString = getString(R.string.Warning_NetworkNotEnable);
                    MessageUtil.showMessage(DbInOutActivity.this, alertString);
                }
            }
        });

        /*========================================================
         * Google Drive から取込(ボタン押下)
         *========================================================*/
        inFromDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same network check as the export button, here guarding the import screen.
                if (NetworkUtil.isNetworkAvailable(DbInOutActivity.this)) {
                    Intent importIntent = new Intent();
                    importIntent.setClass(DbInOutActivity.this, DbInFromGoogleDrvV3Activity.class);
                    startActivity(importIntent);
                } else {
                    String alertString = getString(R.string.Warning_NetworkNotEnable);
                    MessageUtil.showMessage(DbInOutActivity.this, alertString);
                }
            }
        });

        /*========================================================
         * CSV出力(ボタン押下)
         *========================================================*/
        csvOutputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the Drive buttons, CSV output opens with no network check.
                Intent importIntent = new Intent();
                importIntent.setClass(DbInOutActivity.this, DbCsvOutputActivity.class);
                startActivity(importIntent);
            }
        });


        /*--------------------------------------------------------------
         * タイマー動作中の場合は操作不可メッセージ表示＋終了;
        ---------------------------------------------------------------*/
        openDbHelper();
        // The helper is opened only for this one query and closed right after. The records come
        // back ordered by listPos ascending.
        timerRecords = dbHelper.listRecords("listPos ASC");
        closeDbHelper();

        boolean isTimerRun = false;
        // Any single record with a nonzero start time counts as running. For example, start times
        // of 0, 0 and 1700 make isTimerRun true. The loop still checks every record.
        for (int i = 0; i < timerRecords.size(); i++) {
            Timer record = timerRecords.get(i);
            if (record.getStartTime() != 0L) {
                isTimerRun = true;
            }
        }
        // setCancelable(false) means back or an outside tap cannot dismiss the dialog. The
        // positive button is the only way out, and it finishes the activity.
        if (isTimerRun) {
            String warningMessage = getString(R.string.Warning_OperationBeforeStopAllTimers);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(warningMessage)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            DbInOutActivity.this.finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /*=======================================================
    * TimeRecordDbHelperのクローズ
    ========================================================*/
    void closeDbHelper() {
        // After closing, the field is set to null so that openDbHelper creates a new helper the
        // next time it runs.
        if (keepDbOpen == false) {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    /*=======================================================
    * TimeRecordDbHelperの利用可能化
    ========================================================*/
    void openDbHelper() {
        // Reuses an existing helper and creates one only when none is open.
        if (dbHelper == null) {
            dbHelper = new TimeRecordDbHelper(this);
        }
    }


    /*-----------------------------------------------------------
     * 画面ライフサイクルイベント
     ------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its buttons.
        setContentView(R.layout.activity_db_out_in);

        /*----------------------------------------------------------
         * 画面項目初期化
         ----------------------------------------------------------*/
        this.initViews();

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
    }
}
