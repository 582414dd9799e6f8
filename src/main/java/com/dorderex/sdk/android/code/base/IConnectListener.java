package com.dorderex.sdk.android.code.base;

import com.dorderex.sdk.android.code.b.ConnectTextListener;

import agentd.nano.Agentd;

/**
 * Callback types of the SDK. onError always receives the error text, normally the NetworkError
 * JSON built by ErrorHelper.reportError.
 */
public interface IConnectListener {

    interface OnConnectDefaultListener {
        void onError(String errorJson);
    }

    /**
     * result is the parsed server message, or a String message from the server.
     */
    interface OnConnectListener extends OnConnectDefaultListener {
        void onSuccess(Object result);
    }

    interface DefaultJsonCallback extends OnConnectDefaultListener {
        void onSuccess(String json);
    }

    /**
     * Called once the session is established. It is not an error listener; the error goes to the
     * listener passed next to it.
     */
    interface OnLoggedListener {
        void onLogged();
    }

    interface OnGetRankListConnectListener extends OnConnectDefaultListener {
        void onSuccess(boolean opened, String json);
    }

    interface OnGetRankingBetterRewardListener extends OnConnectDefaultListener {
        void onSuccess(boolean hasBetterRank, String json);
    }

    interface OnGetKVListener extends OnConnectDefaultListener {
        void onSuccess(String value);
    }

    interface OnSetKVListener extends OnConnectDefaultListener {
        void onSuccess();
    }

    interface OnSubmitRankScoreConnectListener extends OnConnectDefaultListener {
        void onSuccess(boolean ranked);
    }

    interface OnChallengeInviteSubmitConnectListener extends OnConnectDefaultListener {
        void onSuccess(boolean success);
    }

    interface OnShakeConnectListener extends OnConnectDefaultListener {
        void onSuccess(Agentd.LCShake shake);
    }

    /**
     * Result of a score submit. As a ConnectTextListener it gets a failure from
     * ErrorHelper.reportError as text through the TextCallback set with setTextCallback, which
     * decides between the retry dialog and onError. onResult hands the result state and JSON to
     * onSuccess.
     */
    abstract class ResultListener extends ConnectTextListener {
        private int score;

        public abstract void onSuccess(int state, String json);

        public void onResult(int state, String json) {
            onSuccess(state, json);
        }

        public void setTextCallback(TextCallback callback) {
            setCallback(callback);
        }

        public int getScore() {
            return score;
        }
    }
}
