/*
 * Copies the app's database files between the Android database path and two folders under the
 * cache directory, one for sync and one for backup, and deletes or checks files on either side.
 * Each folder getter builds its path and creates the folder on demand, and every copy, delete and
 * existence method calls one of them per file, so callers need no setup step. Batch methods take
 * arrays of bare database names, skip null or empty entries, and report one Boolean for the whole
 * batch. A copy in either folder carries the same name as the database it came from, which is how
 * restore finds it again.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////////////////
//
//          内部のデータベースファイルを、外部バッファ(バックアップ・同期)へコピー / 外部バッファから、内部へ復元する
//             ファイルを外部バッファ(バックアップ・同期)から削除
//        データは、キャッシュ上に保管
//          フォルダ
//              バックアップ：context.getCacheDir() ＋ “／database_backup”
//              同期：context.getCacheDir() ＋ “／database_sync”
//
//////////////////////////////////////////////////////////////////////////////////////////

public class DbFileStore {

    // データベースファイル名
    public final static String DB_NAME_TR_DB_G_A  = "tr_db_g_a";
    public final static String DB_NAME_DB_G_A   = "db-g-a";
    public final static String DB_NAME_DB_G_TAG = "db_g_tag";

    /**
     * Selects which cache folder a method uses; a null value reaches each method's final else
     * branch, which returns false.
     */
    public enum StorageTarget {
        SYNC,
        BACKUP,
    }

    // バックアップフォルダー
    public static File getBackupDir(Context context)
    {
        // The same File is returned whether or not mkdirs succeeded, so a folder that could not be
        // made only shows up when a later file operation fails.
        File syncDir = new File(context.getCacheDir(), "database_backup");
        if (!syncDir.isDirectory()) {
            syncDir.mkdirs();
        }
        return syncDir;
    }

    // 同期フォルダー
    public static File getSyncDir(Context context)
    {
        // Same scheme as the backup folder under a separate name, so the sync and backup copies of
        // one database sit at different paths.
        File syncDir = new File(context.getCacheDir(), "database_sync");
        if (!syncDir.isDirectory()) {
            syncDir.mkdirs();
        }
        return syncDir;
    }

    // 同期フォルダー・バックアップフォルダーのファイルを削除
    public static Boolean deleteFiles(Context context, StorageTarget target, String fileNames[])
    {
        Boolean sts = false;
        File outfile;

        // Starts true, so an empty array, or one holding only null or empty names, returns true; a
        // failed delete turns it false while the loop still tries the rest.
        sts = true;
        for (int i = 0; i < fileNames.length; i++ ) {
            if (fileNames[i] == null || fileNames[i].compareTo("") == 0){
                continue;
            }
            outfile = null;
            if (target == StorageTarget.SYNC){
                outfile = new File(getSyncDir(context), fileNames[i]);
            }
            else if (target == StorageTarget.BACKUP) {
                outfile = new File(getBackupDir(context), fileNames[i]);
            }
            else {
                // Only a null target gets here; it returns false at once, and files deleted in
                // earlier iterations stay deleted.
                return false;
            }
            // File.delete returns false for a file that does not exist, so naming an absent file
            // also makes the result false; DbSyncManager passes only names it found present.
            if ( !outfile.delete() ) {
                sts = false;
            }
        }
        return sts;
    }

    // 同期フォルダー・バックアップフォルダーのファイルを作成
    // ファイル名は、データベースのファイル名と同じものを使う
    // データベースファイルは、context.getDatabasePath(ファイル名) でアクセスできる
    public static Boolean backupFiles(Context context, StorageTarget target, String fileNames[]) {
        Boolean sts = false;

        // A missing database makes FileInputStream throw FileNotFoundException, an IOException,
        // which ends the whole loop: files copied before it stay in the folder and the method
        // returns false.
        try {
            File outfile;
            File infile;
            FileInputStream fi;
            FileOutputStream fo;

            for (int i = 0; i < fileNames.length; i++ ) {
                // ---- ファイル名が空ならスキップ
                if (fileNames[i] == null || fileNames[i].compareTo("") == 0){
                    continue;
                }
                // ---- コピーの準備
                if (target == StorageTarget.SYNC) {
                    outfile = new File(getSyncDir(context), fileNames[i]);
                }
                else if (target == StorageTarget.BACKUP ) {
                    outfile = new File(getBackupDir(context), fileNames[i]);
                }
                else {
                    // Reached only with a null target, and returns false because sts has not been
                    // set yet.
                    return sts;
                }
                // The source is the live database file, resolved through the application context
                // under the same name as the destination copy.
                infile = context.getApplicationContext().getDatabasePath(fileNames[i]);
                fi = new FileInputStream(infile);
                try {
                    // FileOutputStream truncates an existing copy, so an earlier file of the same
                    // name is replaced rather than appended to.
                    fo = new FileOutputStream(outfile);
                    // ---- コピー実行
                    try {
                        // Copies the whole source in one channel transfer from position 0 up to
                        // its current size; the nested finally blocks close the output and then
                        // the input even if the transfer throws.
                        fo.getChannel().transferFrom(fi.getChannel(),0, fi.getChannel().size());
                    }
                    finally {
                        fo.close();
                    }
                }
                finally {
                    fi.close();
                }
            }
            // Reached only when every named file was copied without an IOException; an empty array
            // also gives true.
            sts = true;
        }
        catch (IOException e) {
        }

        return sts;
    }

    // 同期フォルダー・バックアップフォルダーのファイルから復元
    public static  Boolean restoreFiles(Context context, StorageTarget source, String fileNames[]) {
        Boolean sts = false;

        try {
            File infile = null;
            File outfile = null;
            FileInputStream fi;
            FileOutputStream fo;
            for (int i = 0; i < fileNames.length; i++ ) {
                // ---- ファイル名が空ならスキップ
                if (fileNames[i] == null || fileNames[i].compareTo("") == 0){
                    continue;
                }
                // ---- コピーの準備
                if (source == StorageTarget.SYNC) {
                    infile = new File(getSyncDir(context), fileNames[i]);
                }
                else if (source == StorageTarget.BACKUP) {
                    infile = new File(getBackupDir(context), fileNames[i]);
                }
                else {
                    return sts;
                }
                // The copy writes over the live database file in place, so a caller that needs no
                // leftovers beside it deletes the local databases first, as importFromZip does.
                outfile = context.getApplicationContext().getDatabasePath(fileNames[i]);
                // A name missing from the chosen folder throws FileNotFoundException and stops the
                // loop, leaving databases restored earlier in the array already overwritten.
                fi = new FileInputStream(infile);
                try {
                    fo = new FileOutputStream(outfile);
                    // ---- コピー実行
                    try {
                        fo.getChannel().transferFrom(fi.getChannel(), 0, fi.getChannel().size());
                    }
                    finally {
                        fo.close();
                    }
                }
                finally {
                    fi.close();
                }
            }
            sts = true;
        }
        catch (IOException e) {
        }
        return sts;
    }

    // 同期フォルダー・バックアップフォルダーにファイルが存在するか
    public static Boolean fileExists(Context context, StorageTarget target, String fileName) {

        Boolean sts = true;
        File syncFile;

        if (target == StorageTarget.SYNC) {
            syncFile = new File( getSyncDir(context), fileName );
        }
        else if (target == StorageTarget.BACKUP) {
            syncFile = new File( getBackupDir(context), fileName );
        }
        else {
            // A null target returns false without calling either folder getter, so no folder is
            // created.
            return false;
        }
        // exists() is true for a directory as well as a file, so a folder of that name also
        // counts.
        sts = syncFile.exists();
        return sts;
    }

    // データベースファイルが存在するか
    public static Boolean databaseExists(Context context, String databseName) {

        Boolean sts = true;
        String dnm;

        dnm = databseName;
        // ---- DBパスにファイルが存在しない場合
        if (!context.getDatabasePath( dnm ).exists()){
            sts = false;
        }
        return sts;
    }

    // データベースファイルを削除
    public static Boolean deleteDatabases(Context context, String databseNames[] ) {

        // Starts true, so an empty array or one holding only null or empty names returns true.
        Boolean sts = true;
        for (int i = 0; i < databseNames.length; i++) {
            // ---- ファイル名が空ならスキップ
            if (databseNames[i] == null || databseNames[i].compareTo("") == 0){
                continue;
            }
            // Context.deleteDatabase returns false when nothing was deleted, which includes a name
            // with no database.
            if ( !context.deleteDatabase(databseNames[i])){
                // ---- エラーがある場合も処理を継続する
                sts = false;
            }
        }
        return sts;
    }

}
