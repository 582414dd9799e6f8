// Stand-in for com.tencent.upload.task.data.FileInfo (Tencent Cloud upload SDK): an uploaded file.
package com.tencent.upload.task.data;

public class FileInfo {

    /** Where the uploaded file can be fetched. */
    public String url;

    public FileInfo(String url) {
        this.url = url;
    }
}
