// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA (Umeng share): the share and sign-in platforms,
// each with the package of its client app.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    SINA("com.sina.weibo"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq"),
    TWITTER("com.twitter.android"),
    FACEBOOK("com.facebook.katana");

    private final String clientPackage;

    SHARE_MEDIA(String clientPackage) {
        this.clientPackage = clientPackage;
    }

    /** The package name of the platform's client app. */
    public String getClientPackage() {
        return clientPackage;
    }
}
