/*
 * Routes in-app broadcasts between SDK modules and the callbacks a game registers. sendAction and
 * sendMessage turn an SdkMessage into an Intent through buildIntent, stamp it with the configured
 * game number and limit delivery to the app's own package. onReceive ignores intents whose game
 * number differs from the configured one, then dispatches by action either to the matching
 * listener field or, for user-info updates, to ServerApi. Open-page and local messages are first
 * checked by message id through PushManager, so a repeated id does not reach the listener.
 */
package com.dorderex.sdk.android.code;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class GameMessageReceiver extends BroadcastReceiver {

    static final String ACTION_CLICK_CHALLENGE = "com.dorderex.sdk.android.code.action.click.challenge";
    static final String ACTION_HOME_CLOSE = "com.dorderex.sdk.android.code.action.home.close";
    static final String ACTION_FIND_USER = "com.dorderex.sdk.android.code.action.find.user";
    static final String ACTION_INVITE_CHALLENGE = "com.dorderex.sdk.android.code.action.invite.challenge";
    static final String ACTION_ACCEPT_CHALLENGE = "com.dorderex.sdk.android.code.action.accept.challenge";
    static final String ACTION_LOGIN_STATE_CHANGE = "com.dorderex.sdk.android.code.action.login.state.change";
    static final String ACTION_UPDATE_CREDIT = "com.dorderex.sdk.android.code.action.update.credit";
    static final String ACTION_OPEN_PAGE = "com.dorderex.sdk.android.code.action.open.page";
    static final String ACTION_LOCAL_MESSAGE = "com.dorderex.sdk.android.code.action.local.message";
    static final String ACTION_UPDATE_USER_INFO = "com.dorderex.sdk.android.code.action.update.user.info";

    /**
     * Each listener stays null until its setter runs; a message whose listener is null is silently
     * dropped, so callbacks must be set before the matching broadcast arrives.
     */
    private DordeRexSDK.OnHomeCloseListener homeCloseListener;

    private DordeRexSDK.OnClickChallengeButtonListener clickChallengeListener;

    private DordeRexSDK.OnShakeFindUserListener shakeFindUserListener;

    private DordeRexSDK.OnDefaultPageInvitedChallengeListener defaultPageInvitedChallengeListener;

    private DordeRexSDK.OnDefaultPageAcceptedChallengeListener defaultPageAcceptedChallengeListener;

    private DordeRexSDK.OnLoginStateChangedListener loginStateChangedListener;

    private DordeRexSDK.OnCoinChangedListener coinChangedListener;

    private DordeRexSDK.OpenPageListener openPageListener;

    /**
     * Passed on to ServerApi and PushManager; the receiver does not use it for anything else.
     */
    private SdkContext sdkContext;

    public GameMessageReceiver(SdkContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing "game" extra reads as 0, so an intent not built by buildIntent only passes the
        // filter if the configured game number is also 0.
        Logger.debug("message gameId ==" + intent.getIntExtra("game",0));
        // 只接收自己游戏的消息
        if (intent.getIntExtra("game",0) == SdkConfig.getInstance().getGameNumber()) {
            // User-info refresh is the one action handled without any listener; it calls ServerApi
            // directly and passes the "show" flag (default false) through.
            if(intent.getAction().equals(ACTION_UPDATE_USER_INFO)) {
                boolean showDialog = intent.getBooleanExtra("show", false);
                ServerApi.refreshSimpleUserInfo(this.sdkContext, showDialog, null);
            } else {
                // 其他各个模块的刷新消息
                if (intent.getAction().equals(ACTION_CLICK_CHALLENGE)) {
                    // A missing "uid" reaches the listener as 0.
                    int userId = intent.getIntExtra("uid", 0);
                    if (clickChallengeListener != null) {
                        clickChallengeListener.onClick(userId);
                    }
                } else if (intent.getAction().equals(ACTION_HOME_CLOSE) ) {
                    if(homeCloseListener != null) {
                        homeCloseListener.onClose();
                    }
                } else if( intent.getAction().equals(ACTION_FIND_USER)) {
                    if(shakeFindUserListener != null) {
                        String json = intent.getStringExtra("res");
                        shakeFindUserListener.onFind(json);
                    }
                } else if( intent.getAction().equals(ACTION_INVITE_CHALLENGE)) {
                    if(defaultPageInvitedChallengeListener != null) {
                        String json = intent.getStringExtra("json");
                        defaultPageInvitedChallengeListener.onInvited(json);
                    }
                } else if(intent.getAction().equals(ACTION_ACCEPT_CHALLENGE)) {
                    if (defaultPageAcceptedChallengeListener != null) {
                        String json = intent.getStringExtra("json");
                        defaultPageAcceptedChallengeListener.onAccepted(json);
                    }
                } else if(intent.getAction().equals(ACTION_LOGIN_STATE_CHANGE)) {
                    if(loginStateChangedListener != null) {
                        // A missing "state" extra is reported as 1, not 0.
                        int state = intent.getIntExtra("state", 1);
                        loginStateChangedListener.onChanged(state);
                    }
                } else if( intent.getAction().equals(ACTION_UPDATE_CREDIT) ) {
                    if(coinChangedListener != null) {
                        // A missing "credit" extra is reported as 0.
                        int credit = intent.getIntExtra("credit", 0);
                        coinChangedListener.onChanged(credit);
                    }
                } else if( intent.getAction().equals(ACTION_OPEN_PAGE)) {
                    // A false return from setLastMessageId is treated as a repeat; the stored push
                    // message is cleared only when the id is accepted, and only after the check.
                    String messageId = intent.getStringExtra("id");
                    // 判断是否已经处理过该推送，如果已处理则跳过。
                    if(!PushManager.getInstance(this.sdkContext).setLastMessageId(messageId)) {
                        Logger.debug("push message was sent.");
                    } else {
                        // 立即清空SdkConfig中的push消息
                        SdkConfig.getInstance().setPushMessage("");
                        Logger.debug("clean push message...");
                        if(openPageListener != null) {
                            String type = intent.getStringExtra("type");
                            String param = intent.getStringExtra("param");
                            if(!TextUtils.isEmpty(param)) {
                                // The param is inserted without quotes, so "42" becomes
                                // {"challengeId":42}; a null or empty param goes to the listener
                                // unchanged.
                                param = String.format("{\"challengeId\":%s}", param);
                            }
                            openPageListener.open(type, param);
                        }
                    }

                } else if(intent.getAction().equals(ACTION_LOCAL_MESSAGE)) {
                    // Unlike the open-page branch, this path does not clear the push message
                    // stored in SdkConfig.
                    String messageId = intent.getStringExtra("id");
                    String tag = intent.getStringExtra("tag");
                    // The alarm is rescheduled before the id check, so it runs on every local
                    // message, including repeated ones.
                    PushManager.getInstance(this.sdkContext).rescheduleAlarm(messageId);
                    Logger.debug("local message, tag==" + tag);
                    if(PushManager.getInstance(this.sdkContext).setLastMessageId(messageId)) {
                        if(openPageListener != null) {
                            String param = tag;
                            if(!TextUtils.isEmpty(tag)) {
                                // The tag is wrapped as a JSON string, so "daily" becomes
                                // {"tag":"daily"}; a null or empty tag is passed unchanged, and
                                // the page type is always "tag".
                                param = String.format("{\"tag\":\"%s\"}", tag);
                            }
                            openPageListener.open("tag", param);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new list on each call naming all ten actions that onReceive branches on; an action
     * added to onReceive also needs adding here to stay in step.
     */
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add(ACTION_CLICK_CHALLENGE);
        actions.add(ACTION_HOME_CLOSE);
        actions.add(ACTION_FIND_USER);
        actions.add(ACTION_INVITE_CHALLENGE);
        actions.add(ACTION_ACCEPT_CHALLENGE);
        actions.add(ACTION_LOGIN_STATE_CHANGE);
        actions.add(ACTION_UPDATE_CREDIT);
        actions.add(ACTION_OPEN_PAGE);
        actions.add(ACTION_LOCAL_MESSAGE);
        actions.add(ACTION_UPDATE_USER_INFO);
        return actions;
    }

    /**
     * Each setter replaces any earlier listener, and passing null turns that message type off.
     */
    public void setClickChallengeListener(DordeRexSDK.OnClickChallengeButtonListener listener) {
        this.clickChallengeListener = listener;
    }

    public void setShakeFindUserListener(DordeRexSDK.OnShakeFindUserListener shakeFindUserListener) {
        this.shakeFindUserListener = shakeFindUserListener;
    }

    public void setHomeCloseListener(DordeRexSDK.OnHomeCloseListener homeCloseListener) {
        this.homeCloseListener = homeCloseListener;
    }

    public void setDefaultPageInvitedChallengeListener(DordeRexSDK.OnDefaultPageInvitedChallengeListener listener) {
        this.defaultPageInvitedChallengeListener = listener;
    }

    public void setDefaultPageAcceptedChallengeListener(DordeRexSDK.OnDefaultPageAcceptedChallengeListener listener) {
        this.defaultPageAcceptedChallengeListener = listener;
    }

    public void setLoginStateChangedListener(DordeRexSDK.OnLoginStateChangedListener listener) {
        this.loginStateChangedListener = listener;
    }

    public void setCoinChangedListener(DordeRexSDK.OnCoinChangedListener listener) {
        this.coinChangedListener = listener;
    }

    public void setOpenPageListener(DordeRexSDK.OpenPageListener listener) {
        this.openPageListener = listener;
    }

    /**
     * 无参数的消息发送方法
     */
    public static void sendAction(Context context, String action){
        // Extras stay null, so buildIntent adds only the action and the game number.
        SdkMessage sdkMessage = new SdkMessage();
        sdkMessage.action = action;
        sendMessage(context, sdkMessage);
    }

    public static void sendMessage(Context context, SdkMessage sdkMessage){
        // A null message is logged and ignored, so nothing is broadcast.
        if (sdkMessage == null) {
            Logger.e("message is null");
            return;
        }
        // Logs only the part after "action.", e.g.
        // "com.dorderex.sdk.android.code.action.home.close" gives "home.close": indexOf finds
        // "action", and adding its length plus one skips the following dot.
        Logger.debug("send broadcast action = " + sdkMessage.action.substring(sdkMessage.action.indexOf("action")+ "action".length()+1));
        Intent intent = buildIntent(sdkMessage);
        // Restricting the intent to this package keeps the broadcast from going to other apps.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static Intent buildIntent(SdkMessage sdkMessage) {
        Intent intent = new Intent();
        intent.setAction(sdkMessage.action);
        // Stamping the configured game number here is what lets onReceive's game filter accept
        // messages this SDK sends itself.
        intent.putExtra("game", SdkConfig.getInstance().getGameNumber());
        // Only String and Integer values are copied; values of any other type, including null, are
        // dropped without notice.
        if (sdkMessage.extras !=null && sdkMessage.extras.size() > 0) {
            for (Map.Entry<String, Object> entry : sdkMessage.extras.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {
                    intent.putExtra(key, (String) value);
                } else if (value instanceof Integer) {
                    // The value goes in as an int extra, so receivers reading it with getIntExtra
                    // see it rather than the default.
                    intent.putExtra(key, Integer.parseInt(String.valueOf(value)));
                }
            }
        }
        return intent;
    }

    /**
     * Plain carrier for a broadcast: action must be non-null because sendMessage calls substring
     * on it, and extras may be null or empty.
     */
    public static class SdkMessage {
        String action;
        Map<String, Object> extras;
    }
}
