// Stand-in for com.tencent.upload.Const (Tencent Cloud upload SDK): the kinds of file an
// UploadManager takes.
package com.tencent.upload;

public class Const {

    public enum FileType {
        Photo
    }
}
