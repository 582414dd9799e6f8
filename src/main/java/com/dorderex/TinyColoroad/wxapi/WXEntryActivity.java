/*
 * Empty subclass placing Umeng's WeChat callback activity in the app's wxapi package.
 */
package com.dorderex.TinyColoroad.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
