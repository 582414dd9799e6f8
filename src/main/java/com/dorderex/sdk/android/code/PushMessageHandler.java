/*
 * Handles incoming push messages. When pushEnabled is set, they become a system notification while
 * the app is in the background, or an in-app PushToast while it is in the foreground. The type
 * under PUSH_KEY in msg.B is then read. Update types broadcast a user-info refresh, and reward
 * types set the has_rank_reward preference.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.widget.Toast;

import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.widget.PushToast;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;

class PushMessageHandler extends UmengMessageHandler {
	static final String PUSH_KEY = "key1";
	static final String PUSH_SECONDARY_KEY = "key2";

	static final String TYPE_NOTICE = "1";
	
	static final String TYPE_RANK_REWARD = "1000";
	static final String TYPE_CHALLENGE_REWARD = "1001";
	
	static final String TYPE_REWARD_UPDATE = "1100";
	static final String TYPE_USER_UPDATE = "1101";

	/**
	 * Static, so one switch covers every handler. Turning it off stops only the display; type
	 * handling below still runs.
	 */
	public static boolean pushEnabled = true;
	
	@Override
	public void dealWithNotificationMessage(Context context, com.umeng.message.a.a_2 msg) {
		Logger.info("----- handler push message -----");
		if (pushEnabled) {
			if (!DeviceUtil.isAppForeground(context)) {
				super.dealWithNotificationMessage(context, msg);
			} else {
				showPushNotification(context, msg);
			}
		} else {
			Logger.info("推送已关闭");
		}

		// Messages without a type under PUSH_KEY end here, after any display.
		if (msg.B == null || msg.B.size() == 0 || msg.B.get(PUSH_KEY) == null) {
			return;
		}

		String type = msg.B.get(PUSH_KEY);
		if (type.equals(TYPE_USER_UPDATE) || type.equals(TYPE_REWARD_UPDATE)) {
			GameMessageReceiver.sendAction(context, GameMessageReceiver.ACTION_UPDATE_USER_INFO);
		}
		
		if (type.equals(TYPE_RANK_REWARD) || type.equals(TYPE_CHALLENGE_REWARD)) {
			UserPrefs.putBoolean(context, "has_rank_reward", true);
		}
	}
	
	private void showPushNotification(Context context, com.umeng.message.a.a_2 msg) {
		PushToast.makePushToast(context, msg.o, Toast.LENGTH_LONG).show();
		// Records a click on the message once the in-app toast is shown.
		UTrack.getInstance(context).trackMsgClick(msg);
	}
}
