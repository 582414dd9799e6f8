// Stand-in for com.umeng.socialize.Config (Umeng share): process-wide settings. REDIRECT_URL is the
// Sina sign-in callback; dialog is shown while a share or sign-in is under way.
package com.umeng.socialize;

import android.app.Dialog;

public class Config {

    public static String REDIRECT_URL = "";

    public static Dialog dialog;
}
