// Stand-in for org.cocos2dx.lib.Cocos2dxActivity (the Cocos2d-x engine activity). The engine and its
// native library are not available here, so the game activity is a plain Activity; it loads nothing.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
