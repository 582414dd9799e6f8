/*
 * Shows the player's challenge history in a rank dialog and keeps waiting entries counting down.
 * setChallenges stores the list, builds the set of waiting ids and starts a one-second tick on the
 * main-thread handler. Each tick lowers remainingTime, marks expired incoming challenges as timed
 * out and, for the player's own outgoing ones, schedules one silent server refresh. fetchChallenge
 * is the single path to the server: user-initiated fetches open a detail dialog, and every
 * successful fetch swaps the returned record into the list and refreshes credit. The adapter reads
 * the shared challenges list directly, so each change ends with notifyDataSetChanged.
 */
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
     * Message codes for the handler: MSG_TICK drives the countdown, and MSG_REFRESH_CHALLENGE
     * carries a challenge id in arg1.
     */
    private static final int MSG_TICK = 1;
    private static final int MSG_REFRESH_CHALLENGE = 2;
    /**
     * Shared by the tick, updateHistory and the adapter. Entries are mutated and replaced in
     * place, so the list passed to setChallenges is itself edited.
     */
    private List<Agentd.ACChallengeHistory> challenges;
    /**
     * Used as a set of challenge ids that are still pending, with key and value equal. It is
     * rebuilt by collectPendingChallenges and is never null after setChallenges.
     */
    private Map<Integer, Integer> pendingChallenges;
    /**
     * The tick chain continues only while tickPendingChallenges reports at least one challenge
     * still counting down.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    // Rescheduling only when something is still counting keeps a single chain
                    // alive. Once every waiting entry has reached its end, no further tick is
                    // posted until setChallenges posts a new one.
                    if (tickPendingChallenges()) {
                        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    }
                    break;

                case MSG_REFRESH_CHALLENGE:
                    Logger.info("refreshChallenge id==" + msg.arg1);
                    // A silent fetch with no dialog, no toast and no listener; the result only
                    // updates the row and the credit.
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
     * The list is installed and the first tick scheduled before loadChallenge runs, so a fetched
     * record has a list to be merged into.
     */
    public ChallengePage(SdkContext sdkContext, int challengeId, List<Agentd.ACChallengeHistory> history) {
        super(sdkContext, MODE_CHALLENGE_BOX);
        setChallenges(history);
        loadChallenge(challengeId);
    }

    public ChallengePage(SdkContext sdkContext) {
        // Id 0 and a null list give an empty page and fetch nothing.
        this(sdkContext, 0, null);
    }

    /**
     * 所有待应战的单挑在倒计时
     */
    private boolean tickPendingChallenges() {
        boolean hasPending = false;
        if (challenges != null) {
            for (int i = 0; i < challenges.size(); i++) {
                Agentd.ACChallengeHistory history = challenges.get(i);
                if (history.status == DordeRexSDK.STATUS_CHALLENGE_WAITING) {
                    long remainingTime = history.remainingTime;
                    // A value above 1 is lowered by one per tick. For example, 3 becomes 2 and
                    // then 1, and on the third tick the entry falls to the else branch.
                    if (remainingTime > 1) {
                        hasPending = true;
                        history.remainingTime--;
                    } else {
                        // An incoming challenge expires locally with no server call. An own
                        // challenge keeps its WAITING status, so it reaches this branch on every
                        // later tick; the pendingChallenges check lets only the first of those
                        // ticks schedule a refresh, one second later.
                        if (!history.challenger) {
                            history.status = DordeRexSDK.STATUS_CHALLENGE_TIME_OUT;
                        } else if (pendingChallenges.containsKey(history.challengeId)) {
                            Message message = new Message();
                            message.what = MSG_REFRESH_CHALLENGE;
                            message.arg1 = history.challengeId;
                            handler.sendMessageDelayed(message, 1000);
                        }
                        // Removing the id here is what stops repeat refreshes for an own
                        // challenge. Removing an id that is already gone has no effect.
                        pendingChallenges.remove(history.challengeId);
                    }
                    challenges.set(i, history);
                }
            }
            // Runs on every tick while the list is non-null, even when no entry changed, so the
            // remaining times on screen stay current.
            adapter.notifyDataSetChanged();
        }
        return hasPending;
    }

    /**
     * collectPendingChallenges must run before the first tick, because tickPendingChallenges
     * reads pendingChallenges.
     * A null list gives an empty adapter and an empty pending set.
     */
    public void setChallenges(List<Agentd.ACChallengeHistory> challenges) {
        this.challenges = challenges;
        collectPendingChallenges();
        setListAdapter(new ChallengeAdapter(context));
        handler.sendEmptyMessageDelayed(MSG_TICK, 1000);
    }

    public void loadChallenge(int challengeId) {
        // Ids of 0 or below are ignored, which is how the one-argument constructor opens the page
        // without a fetch.
        if (challengeId > 0) {
            fetchChallenge(challengeId, true, null);
        }
    }

    /**
     * A fresh map is built on each call, so ids from an earlier list do not linger. Only entries
     * whose status is WAITING at this moment are added.
     */
    private void collectPendingChallenges() {
        pendingChallenges = new HashMap<>();
        if (challenges != null) {
            for (Agentd.ACChallengeHistory history : challenges) {
                if (history.status == DordeRexSDK.STATUS_CHALLENGE_WAITING) {
                    pendingChallenges.put(history.challengeId, history.challengeId);
                }
            }
        }
    }

    /**
     * Takes the same silent path as the handler's refresh, except that the caller's listener
     * receives the outcome.
     */
    public void refreshChallenge(int id, IConnectListener.OnConnectListener listener) {
        fetchChallenge(id, false, listener);
    }

    @Override
    protected void onHelpClick() {
        DialogHelper.showChallengeRuleDialog(sdkContext);
    }

    /**
     * When userInitiated is true, a detail dialog opens on success and an error toast shows on
     * failure. When false, it is a silent refresh. The caller's listener runs
     * before credit is refreshed.
     */
    private void fetchChallenge(int challengeId, final boolean userInitiated, final IConnectListener.OnConnectListener listener) {
        ServerApi.getChallengeRecord(sdkContext, challengeId, userInitiated, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object obj) {
                if (userInitiated) {
                    // The detail dialog is built from the server's record before the list row is
                    // replaced with that same record.
                    showDetail(((Agentd.LCChallengeInfoGet) obj).info);
                }
                updateHistory(((Agentd.LCChallengeInfoGet) obj).info);
                if (listener != null) {
                    listener.onSuccess(obj);
                }
                // Credit is refreshed only on success; an error leaves it unchanged.
                refreshCredit();
            }

            @Override
            public void onError(String msg) {
                if (userInitiated) {
                    ToastUtil.showCAToast(context, msg);
                }
                if (listener != null) {
                    listener.onError(msg);
                }
            }
        });
    }

    private void updateHistory(Agentd.ACChallengeHistory history) {
        // Matches on challengeId and replaces only the first matching row. A record that is not in
        // the list changes nothing, but the adapter is still notified.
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
            // A null list shows an empty page, which is the state the one-argument constructor
            // produces.
            return challenges == null ? 0 : challenges.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ChallengeViewHolder holder;
            // Rows are inflated once and then recycled. The holder stored in the tag saves the
            // findViewById lookups when a row is reused.
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.dorderex_sdk_view_challenge_list_items, viewGroup, false);
                holder = new ChallengeViewHolder();
                holder.avatar = view.findViewById(R.id.iv_avatar);
                holder.nameText = view.findViewById(R.id.tv_user_name);
                holder.sexIcon = view.findViewById(R.id.iv_sex);
                holder.stateText = view.findViewById(R.id.tv_state);
                holder.checkButton = view.findViewById(R.id.btn_check);
                holder.divider = view.findViewById(R.id.line);
                view.setTag(holder);
            } else {
                holder = (ChallengeViewHolder) view.getTag();
            }
            // Rows read the shared list at bind time, so they show whatever the tick or
            // updateHistory last wrote.
            final Agentd.ACChallengeHistory history = challenges.get(position);
            imageLoader.displayImage(history.icon, holder.avatar, displayOptions);
            // An empty or null nickname falls back to the default name string.
            if (!TextUtils.isEmpty(history.nickname)) {
                holder.nameText.setText(history.nickname);
            } else {
                holder.nameText.setText(R.string.dorderex_sdk_default_name);
            }
            setGenderIcon(0, holder.sexIcon);
            bindStatus(history, holder);
            if (position == getCount() - 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE); // 必须设置，因为convertView的隐藏状态需要重置
            }
            // A new listener is set on every bind, so a recycled button acts on this row's record,
            // captured as final.
            holder.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(SoundPlayer.SOUND_BTN);
                    // A waiting challenge is fetched again as a user-initiated request, so the
                    // detail dialog opens with fresh server data. Any other status opens the
                    // detail straight from the local record.
                    if (history.status == DordeRexSDK.STATUS_CHALLENGE_WAITING) {
                        loadChallenge(history.challengeId);
                    } else {
                        showDetail(history);
                    }
                }
            });
            return view;
        }

        private void bindStatus(Agentd.ACChallengeHistory history, ChallengeViewHolder holder) {
            // The default text, colour and background are set first because a recycled row may
            // still carry accept styling. Only an incoming waiting challenge overrides them below.
            holder.checkButton.setText(R.string.dorderex_sdk_challenge_check);
            holder.checkButton.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_new_lbs_tab_text));
            holder.checkButton.setBackgroundResource(R.drawable.dorderex_sdk_btn_rank_list_challenge);
            switch (history.status) {
                case DordeRexSDK.STATUS_CHALLENGE_WAITING: // 待应战
                    if (history.challenger) { // 自己发起的
                        // The opponent has not answered yet, so the row shows the player's own
                        // score, formatted as label:score.
                        String score = String.format("%s:%s", context.getString(R.string.dorderex_sdk_score), history.oneselfScore);
                        holder.stateText.setText(score);
                    } else {
                        // Shows the remaining time that the tick lowers each second, and turns the
                        // button into the accept button.
                        holder.stateText.setText(DeviceUtil.formatRemainingTime(history.remainingTime));
                        holder.checkButton.setText(R.string.dorderex_sdk_challenge_accept);
                        holder.checkButton.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_shake_success_receive_text));
                        holder.checkButton.setBackgroundResource(R.drawable.dorderex_sdk_btn_challenge_list_check);
                    }
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_near_distance));
                    break;

                case DordeRexSDK.STATUS_CHALLENGE_WIN: // 赢
                    holder.stateText.setText(R.string.dorderex_sdk_challenge_won);
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_shake_success_receive_text));
                    break;

                case DordeRexSDK.STATUS_CHALLENGE_FAIL: // 输
                    holder.stateText.setText(R.string.dorderex_sdk_challenge_fail);
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_near_distance));
                    break;

                case DordeRexSDK.STATUS_CHALLENGE_TIME_OUT: // 超时
                    holder.stateText.setText(R.string.dorderex_sdk_challenge_timeout);
                    holder.stateText.setTextColor(context.getResources().getColor(R.color.dorderex_sdk_lbs_challenge));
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
