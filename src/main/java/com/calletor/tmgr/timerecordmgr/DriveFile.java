/*
 * Plain holder for one Drive file's name, ID and creation time in milliseconds. FileListAdapter
 * treats a creation time of zero as unknown and hides the date for that row.
 */
package com.calletor.tmgr.timerecordmgr;

public class DriveFile {

    String name;
    String fileId;
    long createdTime;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getFileId() {
        return fileId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }
}
