// Stand-in for com.umeng.message.IUmengRegisterCallback (Umeng push): told the device token once the
// device is registered.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onRegistered(String token);
}
