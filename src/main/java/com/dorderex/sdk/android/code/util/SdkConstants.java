/*
 * Holds compile-time constants shared across the SDK: numeric option and status values, paired
 * event codes, URI prefixes, an image extension and the string keys for user information fields.
 * Every field of an interface is implicitly public, static and final, so these primitive and
 * String values are inlined into the classes that use them, and changing one means rebuilding
 * those classes too.
 */
package com.dorderex.sdk.android.code.util;

/**
 * SDK常量
 * 
 */

public interface SdkConstants {

    /**
     * Values repeat across names (IMAGE_OPTION_O, IMAGE_OPTION_I and IMAGE_OPTION_M are all 0;
     * IMAGE_OPTION_P and IMAGE_OPTION_R are both 1), so a value alone cannot tell these options
     * apart and they cannot sit together as case labels of one switch.
     */
    int IMAGE_OPTION_O = 0;

    int IMAGE_OPTION_P = 1;

    int IMAGE_OPTION_Q = 2;

    int IMAGE_OPTION_R = 1;

    int IMAGE_OPTION_S = 2;

    int IMAGE_OPTION_T = 33;

    int IMAGE_OPTION_U = 2;

    int IMAGE_OPTION_V = 16;

    int IMAGE_OPTION_W = 6;

    int IMAGE_OPTION_X = 16;

    String DEFAULT_IMAGE = "default";

    int IMAGE_OPTION_C = 0;

    int IMAGE_OPTION_D = 1;

    int IMAGE_OPTION_E = 2;

    int IMAGE_OPTION_F = 1;

    int IMAGE_OPTION_G = 2;

    int IMAGE_OPTION_H = 3;

    int IMAGE_OPTION_I = 0;

    int IMAGE_OPTION_J = 1;

    int IMAGE_OPTION_K = 2;

    int IMAGE_OPTION_L = 2;

    int IMAGE_OPTION_M = 0;

    int IMAGE_OPTION_N = 1;

    /**
     * 前缀
     */
    String FILE_PREFIX = "file://";
    String DRAWABLE_PREFIX = "drawable://";

    /**
     * 图片后缀
     */
    String IMAGE_EXTENSION = "jpg";

    interface StatusCodes {
        int STATUS_A = 100;

        int STATUS_B = 104;

        int STATUS_C = 203;

        int STATUS_D = 204;

        int STATUS_E = 206;

        int STATUS_F = 210;

    }

    /**
     * EVENT Codes
     */
    interface EventCodes {
        /**
         * Most codes come in adjacent pairs that differ by exactly 1000, such as EVENT_CODE_A 1011
         * and EVENT_CODE_B 2011; not all values are distinct, as EVENT_CODE_X and EVENT_CODE_Z are
         * both 2000, so a switch over these codes can list only one of them.
         */
        int EVENT_CODE_A = 1011;
        int EVENT_CODE_B = 2011;
        int EVENT_CODE_C = 1016;
        int EVENT_CODE_D = 2016;
        int EVENT_CODE_E = 1012;
        int EVENT_CODE_F = 2012;
        int EVENT_CODE_G = 1019;
        int EVENT_CODE_H = 2019;
        int EVENT_CODE_I = 1015;
        int EVENT_CODE_J = 2015;
        int EVENT_CODE_K = 1021;
        int EVENT_CODE_L = 2021;
        int EVENT_CODE_M = 1032;
        int EVENT_CODE_N = 2032;
        int EVENT_CODE_O = 1022;
        int EVENT_CODE_P = 2022;
        int EVENT_CODE_Q = 1024;
        int EVENT_CODE_R = 2024;
        int EVENT_CODE_S = 1025;
        int EVENT_CODE_T = 2025;
        int EVENT_CODE_U = 1026;
        int EVENT_CODE_V = 2026;
        int EVENT_CODE_W = 1000;
        int EVENT_CODE_X = 2000;
        int EVENT_CODE_Y = 1001;
        int EVENT_CODE_Z = 2000;
        int EVENT_CODE_LOW_A = 1005;
        int EVENT_CODE_AA = 1027;
        int EVENT_CODE_AB = 2027;
        int EVENT_CODE_AC = 1028;
        int EVENT_CODE_AD = 2028;
        int EVENT_CODE_AE = 1029;
        int EVENT_CODE_AF = 2029;
        int EVENT_CODE_LOW_B = 2005;
        int EVENT_CODE_LOW_C = 1031;
        int EVENT_CODE_LOW_D = 2031;
        int EVENT_CODE_LOW_E = 1006;
        int EVENT_CODE_LOW_F = 2006;
        int EVENT_CODE_LOW_G = 1013;
        int EVENT_CODE_LOW_H = 2013;
        int EVENT_CODE_LOW_I = 1007;
        int EVENT_CODE_LOW_J = 2007;
        int EVENT_CODE_LOW_K = 1008;
        int EVENT_CODE_LOW_L = 2008;
        int EVENT_CODE_LOW_M = 1002;
        int EVENT_CODE_LOW_N = 2002;
        int EVENT_CODE_LOW_O = 1003;
        int EVENT_CODE_LOW_P = 2001;
        int EVENT_CODE_LOW_Q = 1033;
        int EVENT_CODE_LOW_R = 2033;
        int EVENT_CODE_LOW_S = 1018;
        int EVENT_CODE_LOW_T = 2018;
        int EVENT_CODE_LOW_U = 1004;
        int EVENT_CODE_LOW_V = 2004;
        int EVENT_CODE_LOW_W = 1030;
        int EVENT_CODE_LOW_X = 2030;
        int EVENT_CODE_LOW_Y = 1009;
        int EVENT_CODE_LOW_Z = 2009;
    }

    /**
     * 用户信息
     */
    interface UserInfoKeys {
        /*
         * 平台
         */
        String PLATFORM_KEY = "platform";

        /*
         * 账号
         */
        String ACCOUNT_KEY = "account";

        /*
         * 头像
         */
        String AVATAR_KEY = "avatar";

        /*
         * 密码
         */
        String PASSWORD_KEY = "password";

        /*
         * 性别
         */
        String SEX_KEY = "sex";

        /*
         * 昵称
         */
        String NICKNAME_KEY = "nickname";

        /*
         * 实名认证
         */
        String IDENTITY_VERIFY_KEY = "identity_verify";
    }
}
