/*
 * Empty subclass exposing Umeng's Weibo share callback activity under the app's own package.
 */
package com.dorderex.TinyColoroad;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
