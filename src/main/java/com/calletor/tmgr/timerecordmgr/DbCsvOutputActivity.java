/*
 * Lets the user export timer records as CSV files bundled into one zip and then share that zip.
 * The spinner picks either all timers or one favorite tag group. Each pick runs refreshFavRecords,
 * which reloads timers and groups and points exportRecords at the chosen list. The export button
 * reads that list and starts ExportCsvTask, which writes the files on a background thread and
 * hands the zip to shareZipFile. Database helpers are opened on demand by the ensure methods and
 * closed again by the matching close methods unless their keep flag is set.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbCsvOutputActivity extends Activity {
    /**
     * 0 means all timers; a value n from 1 to 9 means favList.get(n - 1).
     */
    int selectedFavIndex = 0;
    Spinner favSpinner;
    Button exportButton;
    private TimeRecordDbHelper recordDb = null;
    /**
     * When a keep flag is true, the matching close method leaves its helper open and non-null.
     */
    boolean keepRecordDbOpen = false;
    private RecordDbHelper trDb = null;
    boolean keepTrDbOpen = false;
    private TagDbHelper favDb = null;
    boolean keepFavDbOpen = false;
    private ArrayList<Timer> allRecords = new ArrayList<Timer>();
    private ArrayList<TagGroup> favList;
    private ArrayList<Timer> favRecords = new ArrayList<Timer>();
    /**
     * Not a copy: refreshFavRecords points this at allRecords or at favRecords.
     */
    private ArrayList<Timer> exportRecords = new ArrayList<Timer>();
    ProgressDialog progressDialog;
    String errorMessage;
    String zipPath;
    /**
     * Holds the entries of the timer currently being written during an export.
     */
    ArrayList<TimeRecord> trEntries = null;

    private void setupViews() {
        favSpinner = (Spinner) findViewById(R.id.sp_select_fav);
        exportButton = (Button) findViewById(R.id.btn_export_file);

        ensureFavDb();
        // Ordered by favIndex, so list position 0 corresponds to spinner entry 1.
        favList = favDb.queryTagGroups("favIndex ASC");
        closeFavDb();

        // favspinner
        String[] favNames = new String[10];
        // Entries 1 to 9 read favList.get(0) through get(8), so favList must hold at least nine
        // groups.
        for (int idx = 0; idx < 10; idx++) {
            if (idx == 0) {
                favNames[idx] = getString(R.string.favTag_All);
            } else {
                // For example, idx 3 gives "3   [" plus the alias of favList.get(2) plus "]".
                favNames[idx] = String.valueOf(idx) + "   [" + favList.get(idx - 1).getAliasName() + "]";
            }
        }
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, favNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        favSpinner.setAdapter(adapter);
        // Spinner also reports its initial selection, so this fills exportRecords when the screen
        // first appears.
        favSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                selectedFavIndex = position;
                refreshFavRecords();
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });


        // Button : export
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on the UI thread so an empty selection never shows the progress dialog
                // or touches files.
                if (exportRecords.size() == 0) {
                    MessageUtil.showMessage(DbCsvOutputActivity.this, getString(R.string.dbCsv_NoTimeRecorder));
                    return;
                }
                // A new task is created per click because an AsyncTask instance can execute only
                // once.
                new ExportCsvTask(DbCsvOutputActivity.this).execute();
            }
        });

    }

    /**
     * Nulling the helper makes the next ensureFavDb build a fresh one.
     */
    void closeFavDb() {
        if (!keepFavDbOpen) {
            if (favDb != null) {
                favDb.close();
                favDb = null;
            }
        }
    }


    /**
     * The outer fields errorMessage and zipPath carry the error text or zip location from
     * doInBackground to onPostExecute.
     */
    class ExportCsvTask extends AsyncTask<Void, Void, Boolean> {
        DbCsvOutputActivity activity;

        public ExportCsvTask(DbCsvOutputActivity activity) {
            this.activity = activity;
            // Runs on the UI thread at construction, before execute. It is stored in the
            // activity's field so onDestroy can dismiss it.
            progressDialog = ProgressDialog.show(DbCsvOutputActivity.this,
                    "", getString(R.string.dbCsv_Processing),
                    true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // share이름에 있는 모든 파일삭제
            File shareDir = new File(getFilesDir(), "shared");
            // Clears every file left in the directory by earlier exports, including the previous
            // zip.
            if (!shareDir.exists()) shareDir.mkdirs();
            String[] filelist = shareDir.list();
            for (int idx = 0; idx < filelist.length; idx++) {
                File fileInDir = new File(shareDir, filelist[idx]);
                fileInDir.delete();
            }
            // export records
            ArrayList<String> names = new ArrayList<String>();
            for (int pos = 0; pos < exportRecords.size(); pos++) {
                String recName = exportRecords.get(pos).getName();
                // Keeps two timers with the same name from overwriting each other's CSV. For
                // example, "Work" twice gives "Work" and then "Work(dup1)".
                String validName = uniqueFileName(recName, names);
                names.add(validName);
                String recId = String.valueOf(exportRecords.get(pos).getId());
                // ensureTrDb binds to table "tr_tbl_" plus this id only when trDb is null. Each
                // timer therefore gets its own table only because closeTrDb nulls the helper right
                // after the query. With keepTrDbOpen true, every timer would read the first
                // timer's table.
                ensureTrDb(recId);
                // Rows are written newest first.
                trEntries = trDb.listRecords("sTime DESC");
                closeTrDb();
                File outFile = new File(shareDir, validName + ".csv");
                try (FileOutputStream out = new FileOutputStream(outFile);
                     OutputStreamWriter outWriter = new OutputStreamWriter(out)) {
                    outFile.createNewFile(); // 아무런 내용이 없는 파일을 생성한다.
                    // Header names six columns, and every line ends with CRLF.
                    outWriter.append("StartDate,StartTime,EndDate,EndTime,Duration,Note");
                    outWriter.append("\r\n");

                    for (int i = 0; i < trEntries.size(); i++) {
                        TimeRecord te = trEntries.get(i);

                        long sTime = te.getStartTime();
                        Date datetime = new Date(sTime);
                        // "(E)" appends the day-of-week name for the device locale.
                        CharSequence sDate = DateFormat.format("yyyy/MM/dd(E)", datetime.getTime());
                        CharSequence sTime2 = DateFormat.format("kk:mm:ss", datetime.getTime());

                        String s_Date = sDate.toString();
                        String s_sTime = sTime2.toString();

                        // The end time is the start plus the duration. For example, a 09:00:00
                        // start with 5400000 ms gives 10:30:00.
                        long eTime = te.getStartTime() + te.getDuration();
                        datetime = new Date(eTime);
                        sDate = DateFormat.format("yyyy/MM/dd(E)", datetime.getTime());
                        sTime2 = DateFormat.format("kk:mm:ss", datetime.getTime());

                        String e_Date = sDate.toString();
                        String e_sTime = sTime2.toString();
                        String s_dur = TimeFormatter.formatDuration(te.getDuration(), true);

                        String s_note = te.getNote();
                        if (s_note == null) s_note = "";
                        // A note with a comma, quote or line break is quoted, its quotes doubled.
                        if (s_note.matches("(?s).*[\",\r\n].*")) s_note = "\"" + s_note.replace("\"", "\"\"") + "\"";

                        outWriter.append(s_Date + "," + s_sTime + "," + e_Date + "," + e_sTime + "," + s_dur + "," + s_note);
                        outWriter.append("\r\n");
                    }
                    outWriter.close();
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    errorMessage = ioe.toString();
                    return false;
                }
            }

            // create zip file
            String filenames[] = new String[names.size()];
            // Paths are built in the same order as names, so the zip follows the export order.
            for (int idx = 0; idx < filenames.length; idx++) {
                File outFile1 = new File(shareDir, names.get(idx) + ".csv");
                filenames[idx] = outFile1.getPath();
            }
            try {
                // The zip is written into the same shared directory as the CSVs.
                File outFileZip = new File(shareDir, "export_csv_files.zip");
                zipPath = outFileZip.getPath();
                ZipUtils.zipFiles(filenames, zipPath);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorMessage = ioe.toString();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Dismissed before either branch so the dialog never outlives the task.
            progressDialog.dismiss();
            if (isSuccess) {
                // Share zip file
                File zipFile = new File(zipPath);
                // The authority must match a FileProvider declared for the app. The file must also
                // lie under a path that provider exposes, or getUriForFile throws.
                Uri fileUri = FileProvider.getUriForFile(activity,
                        "com.calletor.tmgr.timerecordmgr.myfileprovider", zipFile);
                shareZipFile(fileUri);
            } else {
                MessageUtil.showMessage(activity, "Error: " + errorMessage);
            }
        }
    }


    /**
     * Reloads timers and groups from the databases on every call. For a group, it collects
     * matching timers in the group's tag order and removes tags whose timer no longer exists. It
     * then saves the cleaned group.
     */
    public void refreshFavRecords() {
        // 시간기록들을 새롭게 가져오기
        ensureRecordDb();
        allRecords = recordDb.listRecords("listPos ASC");
        closeRecordDb();

        // fav그룹들을 새롭게 가져오기
        ensureFavDb();
        favList = favDb.queryTagGroups("favIndex ASC");
        closeFavDb();


        // 기록들을 사용자가 선택한 fav_index에 따라 선택해준다.
        if (selectedFavIndex == 0) {
            // exportRecords and allRecords become the same list object.
            exportRecords = allRecords;
            return;
        } else {
            // Cleared in place. The list may already be aliased by exportRecords, but that alias
            // is reassigned below either way.
            favRecords.clear();
            ArrayList<TagItem> viewList = favList.get(selectedFavIndex - 1).getTags();
            boolean hasDeleted = false;
            for (int idx = 0; idx < viewList.size(); idx++) {
                String tagId = viewList.get(idx).tagId;

                // tagId, recId가 같은 것들만 favRecords에 첨부시킨다.
                boolean morph = false;
                for (int i = 0; i < allRecords.size(); i++) {
                    // Tag ids are stored as strings, so the timer id is converted before
                    // comparing. For example, tagId "12" matches the timer with id 12.
                    if (tagId.compareTo(String.valueOf(allRecords.get(i).getId())) == 0) {
                        favRecords.add(allRecords.get(i));
                        morph = true;
                        break;
                    }
                }
                if (!morph) {
                    // The tag is marked unselected so the filter step below can drop it from the
                    // group.
                    viewList.get(idx).selected = false;
                    hasDeleted = true;
                }
            }

            // 삭제된것들이 있으면 반영하기
            if (hasDeleted) {
                TagGroup.filterSelectedTags(viewList);
                favList.get(selectedFavIndex - 1).setTags(viewList);
                // Clv0IdTags 항목갱신
                favList.get(selectedFavIndex - 1).refreshTagIds(viewList);
                // Fav DB 갱신
                ensureFavDb();
                // Only the clv0IdTags column of the group is written back.
                String[] cols = new String[]{"clv0IdTags"};
                TagGroup group = favList.get(selectedFavIndex - 1);
                favDb.updateTagGroup(cols, group);
                closeFavDb();
            }

            exportRecords = favRecords;
            return;
        }
    }


    /**
     * Builds a helper only when none is open, so repeated calls reuse one instance.
     */
    void ensureRecordDb() {
        if (recordDb == null) {
            recordDb = new TimeRecordDbHelper(DbCsvOutputActivity.this);
        }
    }

    void closeRecordDb() {
        if (!keepRecordDbOpen) {
            if (recordDb != null) {
                recordDb.close();
                recordDb = null;
                return;
            }
        }
    }

    void ensureFavDb() {
        if (favDb == null) {
            favDb = new TagDbHelper(DbCsvOutputActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews looks up its views.
        setContentView(R.layout.activity_db_output_csv);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // A dialog still open from an export is closed with its window; the export's own dismiss
        // then does nothing.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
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
     * Read access is granted to the URI through the intent flag and also explicitly to every
     * package that can handle the send.
     */
    void shareZipFile(Uri fileUri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/zip");
        share.putExtra(Intent.EXTRA_STREAM, fileUri);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfoList = getPackageManager()
                .queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resInfo : resInfoList) {
            grantUriPermission(resInfo.activityInfo.packageName, fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // If no app handles the intent, nothing is started and no message is shown.
        if (share.resolveActivity(getPackageManager()) != null) {
            startActivity(share);
        }
    }


    void closeTrDb() {
        if (!keepTrDbOpen) {
            if (trDb != null) {
                trDb.close();
                trDb = null;
                return;
            }
        }
    }

    /**
     * Removes the characters \ / : * ? " < > | and then tries the bare name, then "(dup1)" through
     * "(dup999)". It returns null when all 1000 candidates are taken. For example, "a:b" with "ab"
     * already used gives "ab(dup1)".
     */
    String uniqueFileName(String recName, ArrayList<String> ids) {
        String result;
        recName = recName.replace("\\", "");
        recName = recName.replace("/", "");
        recName = recName.replace(":", "");
        recName = recName.replace("*", "");
        recName = recName.replace("?", "");
        recName = recName.replace("\"", "");
        recName = recName.replace("<", "");
        recName = recName.replace(">", "");
        recName = recName.replace("|", "");

        for (int i = 0; i < 1000; i++) {
            result = recName;
            if (i != 0)
                result += ("(dup" + i + ")");
            boolean dup = false;
            for (int j = 0; j < ids.size(); j++) {
                String id = ids.get(j);
                if (result.compareTo(id) == 0) dup = true;
            }
            if (!dup) return result;
        }
        return null;
    }

    /**
     * recId is used only when no helper exists. An open helper stays bound to its original table.
     */
    void ensureTrDb(String recId) {
        if (trDb == null) {
            String trTableName = "tr_tbl_" + recId;
            trDb = new RecordDbHelper(DbCsvOutputActivity.this, trTableName);
        }
    }

}
