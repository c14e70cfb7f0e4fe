package com.calletor.tmgr.timerecordmgr;

import android.content.Context;

import b.b.b.a.f.f;
import b.b.b.a.f.i;
import b.b.c.b.a.a_2;
import b.b.c.b.a.c.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing upload, list, download and delete operations on Drive files
 * in the app data folder, run on a single background thread.
 */
class DriveHelper {

    /**
     * Tasks handed to this executor run one at a time, in the order submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final a_2 driveService;

    public DriveHelper(a_2 driveService) {
        this.driveService = driveService;
    }

    /**
     * Uploads the local file as a zip into the app data folder and returns its file ID.
     */
    public f<String> uploadFile(Context context, String fileName) {
        return i.a(
                executor,
                () -> {

                    // The uploaded bytes come from the File returned here; fileName itself is only
                    // used as the remote name.
                    File file = DbSyncManager.syncFile(context, fileName);
                    String targetPath = file.getPath();
                    b.b.c.b.a.c.a_2 metadata =
                            new b.b.c.b.a.c.a_2()
                                    .b(fileName)
                                    .a(Collections.singletonList("appDataFolder"))
                                    .a("application/zip");
                    b.b.c.a.c.f mContent =
                            new b.b.c.a.c.f(
                                    "application/zip",
                                    new File(targetPath));

                    b.b.c.b.a.c.a_2 googleFile =
                            driveService
                                    .i()
                                    .a(metadata, mContent)
                                    .a_6("id")
                                    .d();

                    // A null result becomes an IOException thrown from the task.
                    if (googleFile == null) {
                        throw new IOException("Null result when requesting file creation.");
                    }

                    return googleFile.e();
                });
    }

    /**
     공유 혹은 앱 폴더에서 해당 파일 삭제(영구히)
     */
    public f<String> deleteFile(String fileId) {

        return i.a(
                executor,
                () -> {
                    driveService.i()
                                    .a(fileId)
                                    .d();
                    return fileId;
                });
    }

    /**
     * Returns a {@link b_2} of all files in the app data folder.
     */
    public f<b_2> listFiles() {
        // The string lists createdTime, id and name, the three values DriveFile holds.
        return i.a(executor, () -> driveService.i().a().b("appDataFolder")
                .a_6("files(createdTime,id,name)")
                .d());
    }

    /** Downloads the file with the given file ID into the local target file and returns its name. */
    public f<String> downloadFile(String fileId, Context context, String targetFn) {

        return i.a(
                executor,
                () -> {

                    b.b.c.b.a.c.a_2 metaData =
                                driveService.i()
                                    .b(fileId)
                                    .d();
                    // The remote name is read before the content is fetched, and it is returned
                    // instead of targetFn.
                    String title = metaData.g();
                    metaData.f();

                    File syncedFile = DbSyncManager.syncFile(context, targetFn);
                    OutputStream stream = new FileOutputStream(syncedFile);
                    try {
                        InputStream inputStream =
                                driveService.i()
                                        .b(fileId)
                                        .f();
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1 KB chunks until read signals end of stream.
                        while ((length = inputStream.read(buffer)) > 0) {
                            stream.write(buffer, 0, length);
                        }

                        inputStream.close();
                        stream.flush();
                        stream.close();
                        return title;

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The original exception is only printed. The thrown IOException carries a
                        // fixed message and no cause.
                        throw new IOException("google drive service helper: readFile error.");
                    }
                });
    }
}
