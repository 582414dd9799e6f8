// Stand-in for com.tencent.upload.task.IUploadTaskListener (Tencent Cloud upload SDK): the progress
// and the outcome of an upload, told on the upload thread.
package com.tencent.upload.task;

import com.tencent.upload.task.data.FileInfo;

public interface IUploadTaskListener {

    void onUploadSucceed(FileInfo result);

    void onUploadStateChange(ITask.TaskState state);

    void onUploadProgress(long totalSize, long sendSize);

    void onUploadFailed(int errorCode, String msg);
}
