/*
 * Shows one challenge between the signed-in user and an opponent, and sets its action button to
 * confirm, accept or challenge again. The choice depends on the status and on who started the
 * challenge. setHistory must be called before the button is pressed: it fills both user panels,
 * then bindStatus picks a binding that sets scores, countdowns, the result image and
 * pendingAction. Clicking the button dismisses the dialog and runs performAction, which either
 * opens the invite flow or accepts through ServerApi and broadcasts the result. When a countdown
 * ends, onFinish rebinds the history as timed out or refreshes it through the parent
 * ChallengePage.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.CountdownHelper;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.BaseDialog;
import com.dorderex.sdk.android.code.widget.ChallengeUserMsgView;

import java.util.HashMap;
import java.util.Map;

/**
 * 比拼消息详情页<br/>
 *
 */
class ChallengeDetailDialog extends BaseDialog implements View.OnClickListener, CountdownHelper.FinishListener {

    /**
     * These codes choose what the action button does. ACTION_CHALLENGE is the default, and the
     * again button of the won, lost and expired statuses sets it back, also when a pending
     * challenge is rebound after its time ran out.
     */
    private static final int ACTION_CHALLENGE = 2;
    private static final int ACTION_ACCEPT = 1;
    private static final int ACTION_CONFIRM = 0;

    private ChallengeUserMsgView myMsgView;
    private ChallengeUserMsgView targetMsgView;

    private View closeButton;

    private ChallengePage parentDialog;
    private Button actionButton;
    private TextView manifestoText;
    private TextView creditDescText;
    private TextView creditText;
    private ImageView resultImage;

    /**
     * Null until setHistory runs; onFinish replaces it with the refreshed challenge after a
     * successful server refresh.
     */
    private Agentd.ACChallengeHistory history;

    /**
     * Written by the bind methods and read by performAction. ACTION_CONFIRM has no case there, so
     * the confirm button only dismisses the dialog.
     */
    private int pendingAction = ACTION_CHALLENGE;

    public ChallengeDetailDialog(SdkContext host) {
        super(host);
        initViews(host.getContext());
    }

    private void initViews(Context context) {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.dorderex_sdk_view_challenge_message_detail_dialog, null);
        setContentView(contentView);
        useDefaultDialogSize();

        TextView title = contentView.findViewById(R.id.tv_title);
        // 去掉标题位置
        title.setVisibility(View.INVISIBLE);
        View helpButton = contentView.findViewById(R.id.ibtn_help);
        helpButton.setVisibility(View.INVISIBLE);

        closeButton = contentView.findViewById(R.id.ibtn_close);
        actionButton = contentView.findViewById(R.id.btn_challenge);

        myMsgView = contentView.findViewById(R.id.layout_my_msg);
        targetMsgView = contentView.findViewById(R.id.layout_target_msg);

        resultImage = contentView.findViewById(R.id.iv_challenge_msg);

        manifestoText = contentView.findViewById(R.id.tv_manifesto);
        creditDescText = contentView.findViewById(R.id.tv_credit_desc);
        creditText = contentView.findViewById(R.id.tv_credit);


        closeButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void setHistory(Agentd.ACChallengeHistory challenge) {
        // Null is rejected at once, because every bind method and performAction read fields of the
        // history.
        if (challenge == null) throw new IllegalArgumentException("ACChallengeHistory must not be null.");

        this.history = challenge;
        // The own panel always takes the avatar and gender from the signed-in user in sdkContext.
        // The opponent's gender is not set here.
        myMsgView.setUserName(getContext().getString(R.string.dorderex_sdk_me));
        myMsgView.setAvatar(sdkContext.getUserInfo().avatar);
        myMsgView.setSex(sdkContext.getUserInfo().gender);
        targetMsgView.setAvatar(challenge.icon);
        targetMsgView.setUserName(challenge.nickname);

        // A null or empty manifesto hides the text view; this method never sets it back to
        // visible.
        if (!TextUtils.isEmpty(challenge.manifesto)) {
            manifestoText.setText(challenge.manifesto);
        } else {
            manifestoText.setVisibility(View.GONE);
        }
        // Appending an empty string turns the stake into text, so the String overload of setText
        // is used.
        creditText.setText(challenge.stake + "");
        bindStatus(challenge);
    }

    public void setParentDialog(ChallengePage parent) {
        this.parentDialog = parent;
    }

    private void bindStatus(Agentd.ACChallengeHistory history) {
        // 0: 进行中, 1: 胜, 2: 负, 3: 超时
        switch (history.status) {
            case DordeRexSDK.STATUS_CHALLENGE_WAITING:
                bindPendingView(history);
                break;
            case DordeRexSDK.STATUS_CHALLENGE_WIN:
                bindWonView(history);
                break;
            case DordeRexSDK.STATUS_CHALLENGE_FAIL:
                bindLostView(history);
                break;
            case DordeRexSDK.STATUS_CHALLENGE_TIME_OUT:
                bindExpiredView(history);
                break;
            // Any status outside the four constants binds nothing, so the button text and
            // pendingAction stay as they were.
            default:
                break;
        }
    }

    /**
     * The side that started the challenge already has a score, so the side still to play gets the
     * countdown instead. As challenger, my score shows, the target panel counts down
     * remainingTime, and the button reads confirm with ACTION_CONFIRM. As receiver, the target's
     * score shows, my panel counts down, and the button offers accept with ACTION_ACCEPT.
     */
    private void bindPendingView(Agentd.ACChallengeHistory history) {
        creditDescText.setText(getContext().getString(R.string.dorderex_sdk_challenge_credit));

        if (history.challenger) {
            // 如果是我发起的
            myMsgView.setScore(history.oneselfScore);

            // This dialog is the finish listener, so onFinish runs when the time runs out.
            targetMsgView.startCountDown(history.remainingTime, this);
            setActionButton(getContext().getString(R.string.dorderex_sdk_confirm));
            pendingAction = ACTION_CONFIRM;
        } else {
            // 接收方
            targetMsgView.setScore(history.targetScore);

            myMsgView.startCountDown(history.remainingTime, this);
            setActionButton(getContext().getString(R.string.dorderex_sdk_challenge_calmly_accept));
            pendingAction = ACTION_ACCEPT;
        }
    }

    /**
     * Both scores, the win image and a colored credit bar are shown. setAgainButton turns the
     * button into a new-challenge button.
     */
    private void bindWonView(Agentd.ACChallengeHistory history) {
        creditDescText.setText(getContext().getString(R.string.dorderex_sdk_challenge_get_credit));
        myMsgView.setScore(history.oneselfScore);
        targetMsgView.setScore(history.targetScore);
        resultImage.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources()
                , R.drawable.dorderex_sdk_home_icon_challenge_win));
        setAgainButton(getContext().getString(R.string.dorderex_sdk_challenge_again));
        // The lookup goes through the dialog rather than contentView; it finds layout_credit
        // because that view is inside the content view set in initViews.
        findViewById(R.id.layout_credit).setBackgroundColor(getContext().getResources()
                .getColor(R.color.dorderex_sdk_lbs_shake_success_receive_text));
    }

    private void bindLostView(Agentd.ACChallengeHistory history) {
        creditDescText.setText(getContext().getString(R.string.dorderex_sdk_challenge_lose_credit));
        myMsgView.setScore(history.oneselfScore);
        targetMsgView.setScore(history.targetScore);
        resultImage.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources()
                , R.drawable.dorderex_sdk_home_icon_challenge_lose));

        setAgainButton(getContext().getString(R.string.dorderex_sdk_challenge_again));
        findViewById(R.id.layout_credit).setBackgroundColor(getContext().getResources()
                .getColor(R.color.dorderex_sdk_lbs_near_distance));
    }

    /**
     * Only the side that already played shows a score, and the other panel shows the timed-out
     * label where the countdown would be. No result image or credit color is set for this status.
     */
    private void bindExpiredView(Agentd.ACChallengeHistory history) {
        creditDescText.setText(getContext().getString(R.string.dorderex_sdk_challenge_return_credit));
        if (history.challenger) {
            myMsgView.setScore(history.oneselfScore);
            targetMsgView.setTime(getContext().getString(R.string.dorderex_sdk_challenge_timeouted));
        } else {
            targetMsgView.setScore(history.targetScore);
            myMsgView.setTime(getContext().getString(R.string.dorderex_sdk_challenge_timeouted));
        }

        setAgainButton(getContext().getString(R.string.dorderex_sdk_challenge_again));
    }

    /**
     * Only styles the button; the callers in bindPendingView set pendingAction right after.
     */
    private void setActionButton(String text) {
        actionButton.setBackgroundResource(R.drawable.dorderex_sdk_btn_challenge_detail_selector);
        actionButton.setText(text);
        actionButton.setTextColor(getContext().getResources()
                .getColor(R.color.dorderex_sdk_lbs_shake_success_receive_text));
    }

    /**
     * Resetting pendingAction here means every finished status makes the button start a new
     * invite.
     */
    private void setAgainButton(String text) {
        pendingAction = ACTION_CHALLENGE;
        actionButton.setBackgroundResource(R.drawable.dorderex_sdk_btn_invite_challenge_selector);
        actionButton.setText(text);
        actionButton.setTextColor(getContext().getResources()
                .getColor(R.color.dorderex_sdk_btn_invite_challenge));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The two ids are checked independently, and a click matches at most one of them.
        if (v.getId() == R.id.ibtn_close) {
            dismiss();
        }

        if (v.getId() == R.id.btn_challenge) {
            // Guards against a click before setHistory. The dialog is dismissed first, then the
            // chosen action runs.
            if (history == null) throw new IllegalArgumentException("ACChallengeHistory must not be null.");
            dismiss();
            performAction();
        }
    }

    private void performAction() {
        switch (pendingAction) {
            case ACTION_CHALLENGE:
                // Opens the info dialog for the opponent using the history's target, nickname and
                // icon. Once the new challenge is done, its callback also closes the parent
                // ChallengePage, if one was set.
                DialogHelper.showInfoDialog(sdkContext
                        , history.target
                        , history.nickname
                        , history.icon
                        , 0, -1
                        , new InviteChallengeDialog.ChallengeCallback() {

                    @Override
                    public void onDone() {
                        if (parentDialog != null) {
                            parentDialog.dismiss();
                        }
                    }
                });
                break;
            case ACTION_ACCEPT:
                // Accepts by challengeId. On success it closes the parent page and broadcasts the
                // server result as JSON under the accept action. parentDialog is used here without
                // a null check, so setParentDialog must have been called for this path.
                ServerApi.acceptChallenge(sdkContext, true, history.challengeId, new IConnectListener.OnConnectListener() {
                    @Override
                    public void onSuccess(Object result) {
                        parentDialog.dismiss();

                        GameMessageReceiver.SdkMessage msg = new GameMessageReceiver.SdkMessage();
                        Map<String, Object> extras = new HashMap<>();
                        extras.put("json", JsonUtil.toJson(result));

                        msg.action = "com.dorderex.sdk.android.code.action.accept.challenge";
                        msg.extras = extras;

                        GameMessageReceiver.sendMessage(getContext(), msg);
                    }

                    @Override
                    public void onError(String message) {
                        // On failure only a toast is shown; the dialog was already dismissed
                        // before the request.
                        ToastUtil.showCAToast(getContext(), message);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Runs when a countdown started in bindPendingView ends. For the receiver, the status is set
     * to time-out locally and the dialog rebinds, so accept turns into challenge again. For the
     * challenger, the latest state is fetched through the parent page. On error, a toast is shown
     * and the code falls back to the local time-out.
     */
    @Override
    public void onFinish() {
        if (!history.challenger) {
            history.status = DordeRexSDK.STATUS_CHALLENGE_TIME_OUT;
            setHistory(history);
        } else {
            // parentDialog must already be set, since it is used here without a null check.
            parentDialog.refreshChallenge(history.challengeId
                    , new IConnectListener.OnConnectListener() {
                        @Override
                        public void onSuccess(Object result) {
                            // The result is cast to LCChallengeInfoGet, and its info becomes the
                            // new history, so later clicks act on the refreshed status.
                            history = ((Agentd.LCChallengeInfoGet) result).info;
                            setHistory(history);
                        }

                        @Override
                        public void onError(String message) {
                            ToastUtil.showCAToast(getContext(), message);
                            history.status = DordeRexSDK.STATUS_CHALLENGE_TIME_OUT;
                            setHistory(history);
                        }
                    });
        }
    }
}
