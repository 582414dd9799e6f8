// Stand-in for the Umeng share board description that the code names com.umeng.socialize.shareboard.a_2
// (the name as the code calls it): the platforms the board showed.
package com.umeng.socialize.shareboard;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class a_2 {

    private final SHARE_MEDIA[] platforms;

    public a_2(SHARE_MEDIA[] platforms) {
        this.platforms = platforms.clone();
    }
}
