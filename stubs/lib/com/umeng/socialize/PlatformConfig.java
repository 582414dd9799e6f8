// Stand-in for com.umeng.socialize.PlatformConfig (Umeng share): the app keys of each platform, kept
// for the process.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {

    private static final Map<SHARE_MEDIA, String[]> keys = new EnumMap<SHARE_MEDIA, String[]>(SHARE_MEDIA.class);

    public static void setSinaWeibo(String appKey, String appSecret) {
        put(appKey, appSecret, SHARE_MEDIA.SINA);
    }

    public static void setWeixin(String appId, String appSecret) {
        put(appId, appSecret, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    public static void setQQZone(String appId, String appKey) {
        put(appId, appKey, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
    }

    public static void setTwitter(String consumerKey, String consumerSecret) {
        put(consumerKey, consumerSecret, SHARE_MEDIA.TWITTER);
    }

    private static synchronized void put(String key, String secret, SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA platform : platforms) {
            keys.put(platform, new String[] { key, secret });
        }
    }
}
