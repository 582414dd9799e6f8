// Stand-in for com.tencent.upload.task.ITask (Tencent Cloud upload SDK): an upload task and the
// states it goes through.
package com.tencent.upload.task;

public interface ITask {

    enum TaskState {
        WAITING,
        CONNECTING,
        SENDING,
        SUCCEED,
        FAILED
    }
}
