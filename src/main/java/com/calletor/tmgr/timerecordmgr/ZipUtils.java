/*
 * Packs a list of files into one ZIP archive and unpacks an archive into a folder; DbSyncManager
 * uses the pair to move database files through the sync folder. zipFiles stores each file as a
 * top-level entry named after its last path segment and lets I/O errors propagate, while unzipFile
 * catches every exception and reports the outcome as a boolean. During extraction each entry path
 * is made canonical and checked by isInsideDir, and entries that would land outside the target
 * folder are skipped rather than written.
 */
package com.calletor.tmgr.timerecordmgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

///////////////////////////////////////////////////////////////////////////////////////////
//
//          zipファイルを生成・展開する
//////////////////////////////////////////////////////////////////////////////////////////

public class ZipUtils {

    // ZIPファイルを作成
    public static void zipFiles(String[] files, String zipFile) throws IOException {

        BufferedInputStream origin = null;
        // Opening the output creates or truncates the archive first, so a failure on a later input
        // file leaves an incomplete archive behind; the outer finally still closes it.
        ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

        try {
            byte data[] = new byte[8192];
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi,data.length);
                try {
                    // Entry names keep only the text after the last slash, so two inputs with the
                    // same final name collide and ZipOutputStream throws a ZipException for the
                    // duplicate entry.
                    output.putNextEntry(new ZipEntry(files[i].substring(files[i].lastIndexOf("/")+1)));
                    int count;
                    while ((count = origin.read(data, 0, data.length)) != -1) {
                        output.write(data, 0, count);
                    }
                }
                finally {
                    origin.close();
                }
            }
        }
        finally {
            output.close();
        }
    }

    // ZIPファイルを展開
    public static boolean unzipFile(String zipFile, String location) {

        // False when the archive can't be read, holds no entry to extract, or an entry can't be
        // written.
        boolean extracted = false;
        try {
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            File baseDir = f.getCanonicalFile();
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String entryName;
                    String path = location;
                    // Joins location and entry name with exactly one slash: /a/sync or /a/sync/
                    // with tr_db_g_a both give /a/sync/tr_db_g_a; an empty location makes
                    // substring throw, which the catch turns into false.
                    if (path.substring(path.length()-1).compareTo("/") == 0 ) {
                        entryName = path + ze.getName();
                    }
                    else {
                        entryName = path + "/" + ze.getName();
                    }
                    // An entry such as ../x resolves outside baseDir, so it is skipped unwritten
                    // and does not set the extracted flag.
                    if (!isInsideDir(baseDir, new File(entryName))) {
                        continue;
                    }
                    extracted = true;
                    if (ze.isDirectory()) {
                        File unzipFile = new File(entryName);
                        if (!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    }
                    else {
                        // Parent folders are created here for nested entry names whose directory
                        // entry comes later in the archive or not at all.
                        new File(entryName).getParentFile().mkdirs();
                        FileOutputStream fout = new FileOutputStream(entryName, false);
                        try {
                            // Reads the entry one byte at a time until read returns -1 at the end
                            // of the current entry.
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }
                            zin.closeEntry();
                        }
                        finally {
                            fout.close();
                        }
                    }
                }
            }
            finally {
                zin.close();
            }
        }
        catch (Exception e) {
            // 展開に失敗
            return false;
        }
        // True once any entry fell inside the folder, even if that entry was only a directory.
        return extracted;
    }

    // 展開先フォルダー配下のパスかどうか
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getPath();
        // Adding the separator keeps a sibling such as /a/sync2/x from matching base /a/sync by
        // prefix alone.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The canonical form resolves .. segments and symbolic links before comparing, and baseDir
        // itself counts as inside.
        File target = file.getCanonicalFile();
        return target.equals(baseDir) || target.getPath().startsWith(basePath);
    }
}
