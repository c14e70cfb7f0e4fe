/*
 * Builds batch operations over the three database names on top of DbFileStore: copying local
 * databases into the sync or backup folder and back, deleting either side, and packing the sync
 * folder into a ZIP or unpacking one. Each batch method first probes which of the three names
 * exist on its source side, in the fixed order tr_db_g_a, db-g-a, db_g_tag, and passes only those,
 * so an absent database neither throws nor lowers the result. Export copies the local databases to
 * the sync folder and then zips them there, and import reverses this: unzip into the sync folder,
 * delete the local databases, copy back. Both ends share the sync folder, so what an export or
 * unzip leaves there is what a later restore or import reads.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////////
//
//                  トランザクションデータベースのバックアップ・復元         //
//
//////////////////////////////////////////////////////////////////////////////

public class DbSyncManager {

    // 同期ファイルをZIP圧縮
    static Boolean exportToZip(Context context, String zipFileName) {

        // Overwritten by the copy result and afterwards only lowered by a ZIP failure, so true
        // needs both the copy into the sync folder and the compression to succeed.
        Boolean sts = true;

        File syncFile;
        File zipFile;
        File zipDir;
        int nFiles;
        String[] fileArray;
        ArrayList<String> fileList = new ArrayList<String>();

        // ---- DBファイルパスを作成
        if (existsTrDb(context)) {
            fileList.add( DbFileStore.DB_NAME_TR_DB_G_A );
        }
        if (existsDbGA(context)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_A );
        }
        if (existsDbGTag(context)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_TAG );
        }
        fileArray = new String[fileList.size()];
        for ( int i = 0; i < fileList.size(); i++ ) {
            fileArray[i] = fileList.get(i);
        }

        // ---- Syncフォルダへコピー
        sts = DbFileStore.backupFiles( context, DbFileStore.StorageTarget.SYNC, fileArray );

        // ---- ZIP用ファイルパス情報を作成
        nFiles = fileArray.length;
        // Rebuilt as full paths in the sync folder with the same order and length as fileList,
        // because zipFiles opens each path and names the entry after its last segment, e.g.
        // .../database_sync/tr_db_g_a becomes entry tr_db_g_a.
        fileArray = new String[nFiles];
        zipDir = DbFileStore.getSyncDir(context);
        for ( int i = 0; i < fileArray.length; i++ ) {
            syncFile = new File(zipDir, fileList.get(i));
            fileArray[i] = syncFile.getPath();
        }
        // The archive is written inside the sync folder itself, the same place importFromZip looks
        // for it by name.
        zipFile = new File(zipDir, zipFileName);

        // ---- ZIP圧縮
        try {
            // With no local databases the array is empty and the archive holds no entries;
            // importFromZip later rejects such an archive because unzipFile returns false when
            // nothing is extracted.
            ZipUtils.zipFiles( fileArray, zipFile.getPath() );
        }
        catch ( IOException e ) {
            sts = false;
            e.printStackTrace();
        }

        return sts;
    }

    // ローカルDB(tr_db_g_a)の存在チェック
    static Boolean existsTrDb (Context context)
    {
        return DbFileStore.databaseExists( context, DbFileStore.DB_NAME_TR_DB_G_A );
    }

    // ローカルDB(db-g-a)の存在チェック
    static Boolean existsDbGA (Context context)
    {
        return DbFileStore.databaseExists( context, DbFileStore.DB_NAME_DB_G_A );
    }

    // ローカルDB(db_g_tag)の存在チェック
    static Boolean existsDbGTag (Context context)
    {
        return DbFileStore.databaseExists( context, DbFileStore.DB_NAME_DB_G_TAG );
    }

    // 同期・バックアップフォルダーのDB(db-g-a)の存在チェック
    static Boolean existsDbGAAt (Context context, DbFileStore.StorageTarget target)
    {
        return DbFileStore.fileExists( context, target, DbFileStore.DB_NAME_DB_G_A );
    }

    // 同期・バックアップフォルダーのDB(db_g_tag)の存在チェック
    static Boolean existsDbGTagAt (Context context, DbFileStore.StorageTarget target)
    {
        return DbFileStore.fileExists( context, target, DbFileStore.DB_NAME_DB_G_TAG );
    }

    // タググループのデフォルトレコードを登録
    static void seedRecords(Context context, String defTagName)
    {
        // タグDBが存在しない場合のみ書き込み
        if ( !existsDbGTag(context) ) {
            TagDbHelper tagDbHelper = new TagDbHelper(context);
            // Inserts nine groups with favIndex 1 through 9, each named the given prefix plus its
            // index, e.g. prefix Tag gives Tag1 to Tag9, each with an empty tag id list.
            for ( int i = 1; i < 10; i++ ) {
                // (デフォルト)タググループレコードを挿入
                TagGroup tg = new TagGroup();
                tg.favIndex = i;
                tg.aliasName = defTagName + i;
                tg.tagIds = "";
                tagDbHelper.insertTagGroup(tg);
            }
            tagDbHelper.close();
        }
    }

    // データベースを復元
    static Boolean restoreGroup(Context context, DbFileStore.StorageTarget target) {

        Boolean sts = true;

        String[] fileArray;
        ArrayList<String> fileList = new ArrayList<String>();

        // ---- DBファイルパスを作成
        if (existsTrDbAt(context,target)) {
            fileList.add( DbFileStore.DB_NAME_TR_DB_G_A );
        }
        if (existsDbGAAt(context,target)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_A );
        }
        if (existsDbGTagAt(context,target)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_TAG );
        }
        fileArray = new String[fileList.size()];
        for ( int i = 0; i < fileList.size(); i++ ) {
            fileArray[i] = fileList.get(i);
        }
        // Copies over the local database files without deleting them first, unlike importFromZip;
        // a database present locally but absent from the folder is left as it is.
        sts = DbFileStore.restoreFiles( context, target, fileArray );

        return sts;
    }

    // 同期・バックアップフォルダーのDB(tr_db_g_a)の存在チェック
    static Boolean existsTrDbAt(Context context, DbFileStore.StorageTarget target)
    {
        return DbFileStore.fileExists( context, target, DbFileStore.DB_NAME_TR_DB_G_A );
    }

    // ZIPからインポート
    static Boolean importFromZip(Context context, String zipFileName )
    {
        Boolean sts = true;

        File zipFile;
        File zipDir;
        String[] fileArray;
        ArrayList<String> fileList = new ArrayList<String>();

        // ---- 同期フォルダーへZIPを展開
        zipDir = DbFileStore.getSyncDir(context);
        // The archive name is resolved inside the sync folder, where exportToZip writes it, and it
        // is unpacked into that same folder, overwriting files of the same name.
        zipFile = new File(zipDir, zipFileName);

        // A missing, unreadable or empty archive fails here, before any local database is
        // touched. Files left in the sync folder by an earlier export also count. Local databases
        // are deleted before copying because Context.deleteDatabase also removes their journal
        // files, so none remain beside the restored copies.
        if (!ZipUtils.unzipFile( zipFile.getPath(), zipDir.getPath() )) {
            return false;
        }

        // ---- ローカルのデータベースを削除
        deleteAllDatabases( context );

        // ---- DBファイルパスを作成
        if (existsTrDbAt(context, DbFileStore.StorageTarget.SYNC)) {
            fileList.add( DbFileStore.DB_NAME_TR_DB_G_A );
        }
        if (existsDbGAAt(context, DbFileStore.StorageTarget.SYNC)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_A );
        }
        if (existsDbGTagAt(context, DbFileStore.StorageTarget.SYNC)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_TAG );
        }
        fileArray = new String[fileList.size()];
        for ( int i = 0; i < fileList.size(); i++ ) {
            fileArray[i] = fileList.get(i);
        }

        // The Boolean from deleteAllDatabases is not kept; the result reflects only this copy,
        // which is false if a name found in the sync folder fails to copy, by which point every
        // local database has already been deleted.
        sts = DbFileStore.restoreFiles( context, DbFileStore.StorageTarget.SYNC, fileArray );

        return sts;
    }

    // 同期・バックアップフォルダーのデータベースファイルを削除
    static Boolean deleteGroup(Context context, DbFileStore.StorageTarget target)
    {
        Boolean sts = true;

        String  fileArray[];
        ArrayList<String> fileList = new ArrayList<String>();

        // ---- DBファイルパスを作成
        if (existsTrDbAt(context,target)) {
            fileList.add( DbFileStore.DB_NAME_TR_DB_G_A );
        }
        if (existsDbGAAt(context,target)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_A );
        }
        if (existsDbGTagAt(context,target)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_TAG );
        }
        fileArray = new String[fileList.size()];
        for ( int i = 0; i < fileList.size(); i++ ) {
            fileArray[i] = fileList.get(i);
        }
        // Only names found in the folder are passed, so an absent file does not make deleteFiles
        // return false.
        sts = DbFileStore.deleteFiles( context, target, fileArray );

        return sts;
    }

    // 同期フォルダーのファイルオブジェクトを取得
    static File syncFile(Context context, String fileName)
    {
        // Calling it creates the sync folder if missing, through getSyncDir; the returned file
        // itself is not created.
        return new File(DbFileStore.getSyncDir(context), fileName);
    }

    // データベースファイルをバックアップ
    static Boolean backupGroup(Context context, DbFileStore.StorageTarget target )
    {
        Boolean sts = true;

        String  fileArray[];
        ArrayList<String> fileList = new ArrayList<String>();

        // ---- DBファイルパスを作成
        if (existsTrDb(context)) {
            fileList.add( DbFileStore.DB_NAME_TR_DB_G_A );
        }
        if (existsDbGA(context)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_A );
        }
        if (existsDbGTag(context)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_TAG );
        }
        fileArray = new String[fileList.size()];
        for ( int i = 0; i < fileList.size(); i++ ) {
            fileArray[i] = fileList.get(i);
        }
        // Existing local databases replace earlier copies of the same name in the chosen folder; a
        // copy whose database no longer exists locally stays there.
        sts = DbFileStore.backupFiles( context, target, fileArray );

        return sts;
    }

    // ローカルのデータベースを削除
    static Boolean deleteAllDatabases(Context context)
    {
        Boolean sts = true;
        String  fileArray[];
        ArrayList<String> fileList = new ArrayList<String>();

        // ---- DBファイルパスを作成
        if (existsTrDb(context)) {
            fileList.add( DbFileStore.DB_NAME_TR_DB_G_A );
        }
        if (existsDbGA(context)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_A );
        }
        if (existsDbGTag(context)) {
            fileList.add( DbFileStore.DB_NAME_DB_G_TAG );
        }
        fileArray = new String[fileList.size()];
        for ( int i = 0; i < fileList.size(); i++ ) {
            fileArray[i] = fileList.get(i);
        }
        // Only names present at the database path are passed to deleteDatabases, so a database
        // that is already gone leaves the result true.
        sts = DbFileStore.deleteDatabases( context, fileArray );
        return sts;
    }

    // 同期・バックアップフォルダーのファイルを削除
    static Boolean deleteGroupFile(Context context, DbFileStore.StorageTarget target, String fileName )
    {
        Boolean sts = true;
        String  fileArray[];

        // Wraps the single name in a one-element array; a null or empty name is skipped by
        // deleteFiles and gives true, while a name with no file gives false, since no existence
        // check is made here.
        sts = DbFileStore.deleteFiles( context, target, fileArray =  new String[]{fileName} );
        return sts;
    }

}
