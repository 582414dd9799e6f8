// Stand-in for com.umeng.socialize.utils.ShareBoardlistener (Umeng share): told which platform was
// picked on the share board, in place of sharing to it.
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface ShareBoardlistener {

    void a(com.umeng.socialize.shareboard.a_2 config, SHARE_MEDIA platform);
}
