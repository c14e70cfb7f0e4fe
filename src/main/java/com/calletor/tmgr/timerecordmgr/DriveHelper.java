/*
 * Wraps a Drive service client so that upload, listing, download and permanent delete of app data
 * folder files each run as a Task. All of them run on the helper's single-thread executor, so
 * calls are queued rather than run in parallel. Each operation is a blocking Drive request inside
 * Tasks.call, so its return value or thrown exception becomes the Task's result or failure. Upload
 * and download both find the local file through DbSyncManager.syncFile, and uploads are marked as
 * zip content.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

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
     * Each helper owns one worker thread, so operations started on the same helper finish in the
     * order they were started.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive driveService;

    public DriveHelper(Drive driveService) {
        this.driveService = driveService;
    }

    /**
     * Uploads the local file as a zip into the app data folder and returns its file ID.
     */
    public Task<String> uploadFile(Context context, String fileName) {
        return Tasks.call(
                executor,
                () -> {

                    // The upload reads the file that syncFile returns for fileName, and the same
                    // fileName becomes the name on Drive.
                    File file = DbSyncManager.syncFile(context, fileName);
                    String targetPath = file.getPath();
                    // The appDataFolder parent puts the upload in the app's hidden data space
                    // rather than the user's visible Drive. The MIME type here matches the content
                    // type given below.
                    com.google.api.services.drive.model.File metadata =
                            new com.google.api.services.drive.model.File()
                                    .setName(fileName)
                                    .setParents(Collections.singletonList("appDataFolder"))
                                    .setMimeType("application/zip");
                    FileContent mContent =
                            new FileContent(
                                    "application/zip",
                                    new File(targetPath));

                    // setFields("id") limits the response to the new file's ID, which is the only
                    // value the Task returns.
                    com.google.api.services.drive.model.File googleFile =
                            driveService
                                    .files()
                                    .create(metadata, mContent)
                                    .setFields("id")
                                    .execute();

                    // A null response becomes an IOException, so the Task fails instead of
                    // completing with null.
                    if (googleFile == null) {
                        throw new IOException("Null result when requesting file creation.");
                    }

                    return googleFile.getId();
                });
    }

    /**
     공유 혹은 앱 폴더에서 해당 파일 삭제(영구히)
     */
    public Task<String> deleteFile(String fileId) {

        return Tasks.call(
                executor,
                () -> {
                    // The delete is permanent, and the given ID is returned as the Task result so
                    // the result shows which file was removed.
                    driveService.files()
                                    .delete(fileId)
                                    .execute();
                    return fileId;
                });
    }

    /**
     * Returns a {@link FileList} of all files in the app data folder.
     */
    public Task<FileList> listFiles() {
        // setSpaces limits the listing to the app data folder. setFields asks only for
        // createdTime, id and name, the values a DriveFile holds, so other metadata on the
        // returned files is left unset.
        return Tasks.call(executor, () -> driveService.files().list().setSpaces("appDataFolder")
                .setFields("files(createdTime,id,name)")
                .execute());
    }

    /** Downloads the file with the given file ID into the local target file and returns its name. */
    public Task<String> downloadFile(String fileId, Context context, String targetFn) {

        return Tasks.call(
                executor,
                () -> {

                    // This first request fetches metadata only to get the file's name, which
                    // becomes the Task result. The bytes come from a second request below.
                    com.google.api.services.drive.model.File metaData =
                                driveService.files()
                                    .get(fileId)
                                    .execute();
                    String title = metaData.getName();
                    metaData.getMimeType();

                    // The target is whatever file syncFile returns for targetFn. Opening a
                    // FileOutputStream on it replaces any content it already has.
                    File syncedFile = DbSyncManager.syncFile(context, targetFn);
                    OutputStream stream = new FileOutputStream(syncedFile);
                    InputStream inputStream = null;
                    try {
                        inputStream =
                                driveService.files()
                                        .get(fileId)
                                        .executeMediaAsInputStream();
                        // Copies the download in chunks of 1024 bytes until read reports that no
                        // more bytes are left.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) > 0) {
                            stream.write(buffer, 0, length);
                        }

                        inputStream.close();
                        stream.flush();
                        stream.close();
                        return title;

                    } catch (IOException e) {
                        // Any IOException during the transfer is logged, then rethrown as a new
                        // IOException with a fixed message, which fails the Task.
                        e.printStackTrace();
                        throw new IOException("google drive service helper: readFile error.");
                    } finally {
                        // Runs on both the success path and the error path, closing the output
                        // stream and, if it was opened, the input stream.
                        stream.close();
                        if (inputStream != null) inputStream.close();
                    }
                });
    }
}
