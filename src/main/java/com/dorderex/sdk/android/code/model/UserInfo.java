package com.dorderex.sdk.android.code.model;

/**
 * The signed-in user as UserPrefs.loadUserInfo reads it from the "user_info" preferences. The field
 * names are also the keys of the JSON the game receives for its own profile.
 */
public class UserInfo {
    public boolean guest;
    public int uid;
    public String accountName;
    public String accessToken;
    public String refreshToken;
    public long time;
    public long deadline;
    public String nickname;
    public String avatar;
    public int credit;
    public int achievement;
    public int won;
    public boolean ranked;
    public int gender;
    public boolean hasRankReward;
}
