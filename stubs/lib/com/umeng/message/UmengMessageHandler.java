// Stand-in for com.umeng.message.UmengMessageHandler (Umeng push): what an arriving push message
// does. By default it posts a system notification whose tap goes to the click handler.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.a.a_2;

public class UmengMessageHandler {

    public UmengMessageHandler() {
    }

    public void dealWithNotificationMessage(Context context, a_2 msg) {
        PushAgent.getInstance(context).postNotification(msg.o, msg);
    }
}
