// Stand-in for com.umeng.socialize.ShareContent (Umeng share): what one platform is sent.
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {

    public String mText;
    public String mTitle;
    public String mTargetUrl;
    public UMImage mMedia;

    public ShareContent() {
    }
}
