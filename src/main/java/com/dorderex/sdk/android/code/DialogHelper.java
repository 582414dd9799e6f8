/*
 * Static helpers that build and show the SDK's dialogs, clear a session on logout and open links.
 * The login prompt's cancel and confirm buttons each open a login popup anchored at the bottom of
 * the activity window. The other dialog helpers create their own dialog instance, fill it and show
 * it, except that createUploadErrorDialog only returns its dialog and showLcRankDialog passes its
 * data to onRankDataLoaded without calling show. logout clears local data in a fixed order,
 * broadcasts the logout state and may start a guest login. The class keeps no state of its own
 * between calls.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.CountdownHelper;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.BaseDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 常用弹窗：<br>
 * 登录窗<br> 
 * 排行榜<br> 
 * 积分上传错误弹出<br> 
 */
class DialogHelper { 
    
    /**
     * 显示重新登录弹窗
     */
    public static void showReloginDialog(SdkContext sdkContext,
            OnClickListener confirmListener) {
        // Single-button layout, so confirmListener is the only action offered; lines are spaced at
        // 1.5 so the relogin message reads more loosely.
        LoginDialog dialog = new LoginDialog(sdkContext);
        dialog.showSingleButton();
        dialog.setMessageLineSpacing(1.5f);
        dialog.setMessage(sdkContext.getContext().getString(R.string.dorderex_sdk_relogin_msg));
        dialog.setConfirmText(sdkContext.getContext().getString(R.string.dorderex_sdk_relogin));
        dialog.setConfirmListener(confirmListener);
        dialog.show();
    }
    
    /**
     * Passes no caller listener, so the two buttons only open the login or signup popup.
     */
    public static void showConfirmDialog(SdkContext sdkContext, Activity activity) {
        showOptionDialog(sdkContext, activity, null);
    }
    
    /**
     * 显示选项弹窗，按钮分别打开对应类型的登录窗
     */
    public static void showOptionDialog(final SdkContext sdkContext, final Activity activity,
            final OnClickListener listener) {
        // Any exception thrown while building or showing the dialog is caught here, so the caller
        // gets no dialog and no error.
        try {
            LoginDialog dialog = new LoginDialog(sdkContext);
            // 取消
            dialog.setCancelListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's listener runs before the login popup opens. Cancel opens popup
                    // type TYPE_LOGIN and confirm opens TYPE_SIGNUP.
                    if (null != listener) { 
                        listener.onClick(v);
                    }
                    DialogHelper.showPopupWindow(sdkContext,
                            activity.getWindow().getDecorView(),
                            LoginPopupWindow.TYPE_LOGIN);
                }
            });
            // 确认
            dialog.setConfirmListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) { 
                        listener.onClick(v);
                    }
                    DialogHelper.showPopupWindow(sdkContext,
                            activity.getWindow().getDecorView(),
                            LoginPopupWindow.TYPE_SIGNUP);
                }
            });
            // 关闭
            dialog.setCloseListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only plays sound 3 and opens no popup.
                    SoundPlayer.getInstance(activity).play(3);
                }
            });
            
            dialog.show();
            // Sound 2 plays right after the dialog is shown.
            SoundPlayer.getInstance(activity).play(2);
        } catch (Exception e) {
        }
    }
    
    /**
     * Anchored at the bottom of the given view's window, its dimmed background fading in.
     */
    public static LoginPopupWindow showPopupWindow(SdkContext sdkContext, View view, int popType) {
        // Always dims the background; use showPopupWindowAt to choose otherwise.
        return showPopupWindowAt(sdkContext, view, popType, true);
    }
 
    /**
     * 在底部显示登录窗
     */
    public static LoginPopupWindow showPopupWindowAt(SdkContext sdkContext, View view,
            int popType, boolean dimOnShow) {
        // The popup type picks the login or signup form; dimOnShow is handed through unchanged.
        LoginPopupWindow popupWindow = new LoginPopupWindow(sdkContext, popType, dimOnShow);
        // Gravity.BOTTOM with zero offsets pins the popup to the bottom edge of the window that
        // holds view; the popup is returned so the caller can dismiss it later.
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        return popupWindow;
    }
    
    public static void setGenderIcon(Context context, int gender, ImageView icon) {
        // Gender 0 hides the icon, 1 shows the woman drawable and 2 the man drawable; any other
        // value leaves the icon exactly as it was.
        switch (gender) {
            case 0:
                icon.setVisibility(View.GONE);
                break;
            case 1:
                icon.setVisibility(View.VISIBLE);
                icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.dorderex_sdk_icon_woman));
                break;
            case 2:
                icon.setVisibility(View.VISIBLE);
                icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.dorderex_sdk_icon_man));
                break;
        } 
    }
    
    public static void logout(SdkContext sdkContext, IConnectListener.OnConnectListener listener) { 
        // The timer is cancelled first so no countdown keeps firing after the session is torn
        // down.
        CountdownHelper.cancelTimer();
        PushManager.getInstance(sdkContext).unbindCurrentUser();
        SdkConfig.getInstance().resetDefaults();
        // Games are deleted only for the uid of the current user info, while mails are deleted for
        // every user.
        LocalDataStore.deleteGames(sdkContext.getContext(), sdkContext.getUserInfo().uid);
        LocalDataStore.deleteAllMails(sdkContext.getContext());
        UserPrefs.clearAll(sdkContext.getContext());
        // 广播登录状态变化
        GameMessageReceiver.SdkMessage message = new GameMessageReceiver.SdkMessage();
        // Receivers tell logout from other login state changes by the "state" extra, set to
        // STATUS_LOGOUT.
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("state", DordeRexSDK.STATUS_LOGOUT);
        message.action = GameMessageReceiver.ACTION_LOGIN_STATE_CHANGE;
        message.extras = extras;
        GameMessageReceiver.sendMessage(sdkContext.getContext(), message);
        
        // A non-null listener starts a guest login straight away and receives its result; with
        // null the SDK stays logged out.
        if (null != listener) { 
            ServerApi.guestLogin(sdkContext, listener);
        }
    }
    
    /**
     * 能直接打开则打开，否则改用浏览器打开
     */
    public static void openUrlOrFallback(Context context, int languageCode, String url) {
        // Opens url directly when canOpen allows it; a failed open and a refused check both fall
        // back to the browser.
        if (DeviceUtil.canOpen(context, url)) {
            try {
                DeviceUtil.open(context, url);
            } catch (Exception e) {
                openBrowser(context, languageCode);
            }
        } else {
            openBrowser(context, languageCode);
        }
    }
 
    public static void openBrowser(Context context, int languageCode) {
        try {
            // The browser does not get the given url but the download URL chosen by languageCode.
            String targetUrl = ServerConfig.getDownloadUrl(context, languageCode);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(targetUrl));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing browser is reported by toast; other exceptions reach the caller.
            ToastUtil.showCAToast(context, R.string.dorderex_sdk_url_error);
        }
    }
    
    /**
     * 加载默认排行榜、空白排行榜
     */
    public static void showRankDialog(SdkContext sdkContext, Agentd.ACRankList rankList) {
        RankListDialog rankDlg = new RankListDialog(sdkContext);
        // A null rankList or null ranks array leaves ranks null and the countdown at 0, which
        // shows the empty rank list.
        List ranks = null;
        long timeToWeekly = 0;
        if (rankList != null) {
            if (rankList.ranks != null) {
                ranks = Arrays.asList(rankList.ranks);
            }
            timeToWeekly = rankList.timeToWeekly;
        }
        
        rankDlg.setRankItems(ranks);
        rankDlg.startCountDown(timeToWeekly);
        rankDlg.show();
        Logger.debug("打开默认排行榜");
    }

    public static void showLcRankDialog(SdkContext sdkContext, Agentd.LCRewardsAndRankList rankList) {

        // Unlike showRankDialog, the raw reward-and-rank data goes through onRankDataLoaded
        // instead of setRankItems and startCountDown.
        RankListDialog rankDlg = new RankListDialog(sdkContext, RankDialog.MODE_DEFAULT);
        rankDlg.onRankDataLoaded(rankList);
        Logger.debug("打开默认排行榜");

    }

    /**
     *  查看指定挑战榜
     */
    public static void showChallengeRankDialog(SdkContext sdkContext, int rankId, List<Agentd.ACChallengeHistory> histories) {
        ChallengePage dialog = new ChallengePage(sdkContext,
                rankId, histories);
        dialog.show();
        Logger.debug("打开默认挑战榜,challengeId==" + rankId);
    }
    
    /**
     * 加载默认挑战榜
     */
    public static void showDefaultChallengeRank(SdkContext sdkContext, List<Agentd.ACChallengeHistory> histories) {
        // Challenge id 0 selects the default challenge rank.
        showChallengeRankDialog(sdkContext, 0, histories);
    }
 
    /** load挑战规则 */
    public static void showChallengeRuleDialog(final SdkContext sdkContext) {
        // Inflated with no parent; the dialog size comes from useDefaultDialogSize, not from the
        // layout root.
        View contentView = LayoutInflater.from(sdkContext.getContext()).inflate(
                R.layout.dorderex_sdk_view_challenge_rule_dialog, null);
        View helpIcon = contentView.findViewById(R.id.ibtn_help);
        // The shared layout's help button is hidden and its title replaced with the challenge rule
        // text.
        helpIcon.setVisibility(View.GONE);
        TextView titleTV = (TextView) contentView.findViewById(R.id.tv_title);
        titleTV.setText(R.string.dorderex_sdk_challenge_rule);

        final BaseDialog dialog = new BaseDialog(sdkContext);
        dialog.setContentView(contentView);
        dialog.useDefaultDialogSize();
        // 关闭按钮
        View closeBtn = contentView.findViewById(R.id.ibtn_close);
        closeBtn.setOnClickListener(new OnClickListener() { 
            @Override
            public void onClick(View v) {
                // The click is first passed to the dialog's own handler, then the dialog is
                // dismissed.
                dialog.onClick(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 显示玩家信息弹窗
     */
    public static void showInfoDialog(SdkContext sdkContext, int targetUid,
                                      String name, String icon, int sex, int score,
                                      InviteChallengeDialog.ChallengeCallback callback) {
        InviteChallengeDialog dialog = new InviteChallengeDialog(sdkContext); 

        // Every field is set before show so the dialog displays the full player info on first
        // draw.
        dialog.setTargetUid(targetUid);
        dialog.setName(name);
        dialog.setAvatar(icon);
        dialog.setSexIcon(sex);
        dialog.setScore(score);
        dialog.setListener(callback);
        dialog.show();
    }

    /**
     *  根据功能限制隐藏item
     */
    public static boolean applyFeatureState(View menuItem, int featureState) {
        // Returns whether challenges are supported; when they are, menuItem is left untouched.
        SdkConfig config = SdkConfig.getInstance();
        boolean supportChallenge = config.isSupportChallenge();
        if (!supportChallenge) {
            // featureState 0 removes the item from the layout, 1 keeps it visible but disabled,
            // and any other value, such as 2, hides it while keeping its space.
            if (featureState == 0) {
                // 特性不支持，且要求隐藏
                menuItem.setVisibility(View.GONE);
            } else if (featureState == 1) {
                // 特性不支持，且置灰
                menuItem.setEnabled(false);
                // The label is swapped for the not-supported text and its icons removed only when
                // the item is a RelativeLayout whose first child is a TextView.
                if (menuItem instanceof RelativeLayout
                        && ((RelativeLayout) menuItem).getChildAt(0) instanceof TextView) { 
                    ((TextView)((RelativeLayout) menuItem).getChildAt(0))
                            .setText(R.string.dorderex_sdk_not_supported_challenge);
                    ((TextView)((RelativeLayout) menuItem).getChildAt(0)).setCompoundDrawables(null, null, null, null);
                }
            } else {
                // 特性不支持，设为不可见但保留位置
                menuItem.setVisibility(View.INVISIBLE);
            }
        }
        return supportChallenge;
    }

    /** 积分上传错误提醒 */
    public static LoginDialog createUploadErrorDialog(SdkContext sdkContext,
            OnClickListener listener, LoginDialog.DismissCallback dismissCallback) {
        // Built but not shown, so the caller decides when to show it; confirm means retry, and no
        // cancel listener is set here.
        LoginDialog dialog = new LoginDialog(sdkContext);
        dialog.setConfirmText(sdkContext.getContext().getString(R.string.dorderex_sdk_retry));
        dialog.setCancelText(sdkContext.getContext().getString(R.string.dorderex_sdk_cancel));
        dialog.setTitle(sdkContext.getContext().getString(R.string.dorderex_sdk_upload_score_error));
        dialog.setConfirmListener(listener);
        dialog.setDismissCallback(dismissCallback);
        return dialog;
    }

    /**
     * 设置SDK暂无消息的情况
     */
    public static void setEmptyHint(Context context, ListView view) {
        // The hint is added to the ListView's parent, which must be a ViewGroup; the centering
        // rule takes effect only if that parent is a RelativeLayout.
        TextView hintTV = new TextView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        hintTV.setText(com.dorderex.sdk.android.code.R.string.dorderex_sdk_not_have_message);
        hintTV.setTextSize(12);
        hintTV.setTextColor(context.getResources().getColor(
                com.dorderex.sdk.android.code.R.color.dorderex_sdk_lbs_near_played_text));
        hintTV.setLayoutParams(params);
        ((ViewGroup) view.getParent()).addView(hintTV);
        // The ListView then toggles between itself and the hint by adapter emptiness; calling this
        // twice adds a second hint view.
        view.setEmptyView(hintTV);
    }
    
    public static void showIdentityVerifyDialog(SdkContext sdkContext, IdentityVerifyDialog.OnVerifySubmitListener listener) {
        // The listener receives whatever the user submits in the verification dialog.
        IdentityVerifyDialog dialog = new IdentityVerifyDialog(sdkContext);
        dialog.setVerifyListener(listener);
        dialog.show();
    }

}
