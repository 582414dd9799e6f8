package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单挑展示页面
 *
 */
class ChallengePage extends RankDialog {

    /**
     * Tick messages count pending challenges down once per second. Refresh messages carry the
     * challenge id in arg1.
     */
    private static final int MSG_TICK = 1;
    private static final int MSG_REFRESH_CHALLENGE = 2;
    private List<Agentd.ACChallengeHistory> challenges;
    /**
     * Used as a set of challenge ids that are still pending, with key and value equal. It is
     * rebuilt by updateModeViews and is never null after setChallenges.
     */
    private Map<Integer, Integer> pendingChallenges;
    /**
     * The tick chain continues only while resizeBody reports at least one challenge still counting
     * down.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    if (resizeBody()) {
                        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    }
                    break;

                case MSG_REFRESH_CHALLENGE:
                    Logger.info("refreshChallenge id==" + msg.arg1);
                    fetchChallenge(msg.arg1, false, null);
                    break;
            }
        }
    };

    /**
     * The tick chain and any pending refresh stop with the page.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * setChallenges runs before loadChallenge so the list and adapter exist when the fetched
     * record is merged in. A challenge id of 0 or less skips the fetch.
     */
    public ChallengePage(SdkContext context, int challenge, List<Agentd.ACChallengeHistory> history) {
        super(context, -3);
        setChallenges(history);
        loadChallenge(challenge);
    }

    public ChallengePage(SdkContext context) {
        this(context, 0, null);
    }

    /**
     * 所有待应战的单挑在倒计时
     */
    private boolean resizeBody() {
        boolean hasPending = false;
        if (challenges != null) {
            for (int i = 0; i < challenges.size(); i++) {
                Agentd.ACChallengeHistory history = challenges.get(i);
                if (history.status == DordeRexSDK.STATUS_CHALLENGE_WAITING) {
                    long remainingTime = history.remainingTime;
                    if (remainingTime > 1) {
                        hasPending = true;
                        history.remainingTime--;
                    } else {
                        if (!history.challenger) {
                            history.status = DordeRexSDK.STATUS_CHALLENGE_TIME_OUT;
                        } else if (pendingChallenges.containsKey(history.challengeId)) {
                            Message message = new Message();
                            message.what = MSG_REFRESH_CHALLENGE;
                            message.arg1 = history.challengeId;
                            handler.sendMessageDelayed(message, 1000);
                        }
                        pendingChallenges.remove(history.challengeId);
                    }
                    challenges.set(i, history);
                }
            }
            adapter.notifyDataSetChanged();
        }
        return hasPending;
    }

    /**
     * updateModeViews must run before the first tick, because resizeBody reads pendingChallenges.
     * A null list gives an empty adapter and an empty pending set.
     */
    public void setChallenges(List<Agentd.ACChallengeHistory> challenges) {
        this.challenges = challenges;
        updateModeViews();
        setListAdapter(new ChallengeAdapter(context));
        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
    }

    public void loadChallenge(int challenge) {
        if (challenge > 0) {
            fetchChallenge(challenge, true, null);
        }
    }

    private void updateModeViews() {
        pendingChallenges = new HashMap<>();
        if (challenges != null) {
            for (Agentd.ACChallengeHistory history : challenges) {
                if (history.status == DordeRexSDK.STATUS_CHALLENGE_WAITING) {
                    pendingChallenges.put(history.challengeId, history.challengeId);
                }
            }
        }
    }

    public void refreshChallenge(int id, IConnectListener.OnConnectListener l) {
        fetchChallenge(id, false, l);
    }

    @Override
    protected void onHelpClick() {
        DialogHelper.showChallengeRuleDialog(sdkContext);
    }

    /**
     * When fireFinish is true, the call is user-initiated: a detail dialog opens on success and an
     * error toast shows on failure. When false, it is a silent refresh. The caller's listener runs
     * before credit is refreshed.
     */
    private void fetchChallenge(int challenge, final boolean fireFinish, final IConnectListener.OnConnectListener l) {
        ServerApi.getChallengeRecord(sdkContext, challenge, fireFinish, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object obj) {
                if (fireFinish) {
                    showDetail(((Agentd.LCChallengeInfoGet) obj).info);
                }
                updateHistory(((Agentd.LCChallengeInfoGet) obj).info);
                if (l != null) {
                    l.onSuccess(obj);
                }
                refreshCredit();
            }

            @Override
            public void onError(String msg) {
                if (fireFinish) {
                    ToastUtil.showCAToast(context, msg);
                }
                if (l != null) {
                    l.onError(msg);
                }
            }
        });
    }

    /**
     * Replaces only the entry whose id matches. An unknown id changes nothing, but the adapter is
     * still notified. challenges must be non-null here.
     */
    private void updateHistory(Agentd.ACChallengeHistory history) {
        for (int i = 0; i < challenges.size(); i++) {
            Agentd.ACChallengeHistory former = challenges.get(i);
            if (history.challengeId == former.challengeId) {
                Logger.info("challenge status==" + history.status + ",id==" + history.challengeId);
                challenges.set(i, history);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void showDetail(final Agentd.ACChallengeHistory history) {
        ChallengeDetailDialog dialog = new ChallengeDetailDialog(sdkContext);
        dialog.setParentDialog(this);
        dialog.setHistory(history);
        dialog.show();
    }

    private class ChallengeAdapter extends ImageListAdapter {

        public ChallengeAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return challenges == null ? 0 : challenges.size();
        }

        /**
         * Rows are read straight from challenges in getView, so getItem and getItemId are not used
         * for binding.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ChallengeViewHolder h;
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.dorderex_sdk_view_challenge_list_items, viewGroup, false);
                h = new ChallengeViewHolder();
                h.avatar = (CircleImageView) view.findViewById(R.id.iv_avatar);
                h.nameText = (TextView) view.findViewById(R.id.tv_user_name);
                h.sexIcon = (ImageView) view.findViewById(R.id.iv_sex);
                h.stateText = (TextView) view.findViewById(R.id.tv_state);
                h.checkButton = (Button) view.findViewById(R.id.btn_check);
                h.divider = view.findViewById(R.id.line);
                view.setTag(h);
            } else {
                h = (ChallengeViewHolder) view.getTag();
            }
            final Agentd.ACChallengeHistory history = challenges.get(position);
            imageLoader.displayImage(history.icon, h.avatar, displayOptions);
            if (!TextUtils.isEmpty(history.nickname)) {
                h.nameText.setText(history.nickname);
            } else {
                h.nameText.setText(R.string.dorderex_sdk_default_name);
            }
            setGenderIcon(0, h.sexIcon);
            bindStatus(history, h);
            if (position == getCount() - 1) {
                h.divider.setVisibility(View.INVISIBLE);
            } else {
                h.divider.setVisibility(View.VISIBLE); // 必须设置，因为convertView的隐藏状态需要重置
            }
            // The listener is set again on every bind so that it captures the current row's
            // history, not that of the recycled view's previous row.
            h.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(SoundPlayer.SOUND_BTN);
                    // A pending challenge is fetched again so the detail shows the latest server
                    // state. Finished ones open from the cached entry.
                    if (history.status == DordeRexSDK.STATUS_CHALLENGE_WAITING) {
                        loadChallenge(history.challengeId);
                    } else {
                        showDetail(history);
                    }
                }
            });
            return view;
        }

        /**
         * The button's text, colour and background are reset first, because a recycled view may
         * still carry the accept styling from a pending row.
         */
        private void bindStatus(Agentd.ACChallengeHistory history, ChallengeViewHolder h) {
            h.checkButton.setText(R.string.dorderex_sdk_challenge_check);
            h.checkButton.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_new_lbs_tab_text));
            h.checkButton.setBackgroundResource(R.drawable.dorderex_sdk_btn_rank_list_challenge);
            switch (history.status) {
                case DordeRexSDK.STATUS_CHALLENGE_WAITING: // 待应战
                    if (history.challenger) { // 自己发起的
                        String score = String.format("%s:%s", context.getString(R.string.dorderex_sdk_score), history.oneselfScore);
                        h.stateText.setText(score);
                    } else {
                        h.stateText.setText(DeviceUtil.formatRemainingTime(history.remainingTime));
                        h.checkButton.setText(R.string.dorderex_sdk_challenge_accept);
                        h.checkButton.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_shake_success_receive_text));
                        h.checkButton.setBackgroundResource(R.drawable.dorderex_sdk_btn_challenge_list_check);
                    }
                    h.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_near_distance));
                    break;

                case DordeRexSDK.STATUS_CHALLENGE_WIN: // 赢
                    h.stateText.setText(R.string.dorderex_sdk_challenge_won);
                    h.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_shake_success_receive_text));
                    break;

                case DordeRexSDK.STATUS_CHALLENGE_FAIL: // 输
                    h.stateText.setText(R.string.dorderex_sdk_challenge_fail);
                    h.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_near_distance));
                    break;

                case DordeRexSDK.STATUS_CHALLENGE_TIME_OUT: // 超时
                    h.stateText.setText(R.string.dorderex_sdk_challenge_timeout);
                    h.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_challenge));
                    break;
            }
        }

        private class ChallengeViewHolder {
            CircleImageView avatar;
            TextView nameText;
            ImageView sexIcon;
            TextView stateText;
            Button checkButton;
            View divider;
        }
    }
}
