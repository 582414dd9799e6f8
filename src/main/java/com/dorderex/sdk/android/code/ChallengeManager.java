/*
 * Submits game scores through SUBMIT_SCORE RPC tasks in three flows (plain rank score, challenge
 * invite score and accepted-challenge score) and writes the outcomes into stored user preferences.
 * One lazily created instance holds the host adapter and the shared SdkConfig. The two challenge
 * flows write a challenge id and submit state into that config before the RPC runs, and reset them
 * to 0 and STATE_NORMAL in their completion handler. submitScore first builds a retry dialog and
 * installs a text callback on its listener. On success it dispatches on the submit state still
 * held in the config through handleChallengeResult, which does the reset itself.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.view.View;

import com.dorderex.sdk.android.code.b.ApiMethod;
import com.dorderex.sdk.android.code.b.ConnectTextListener;
import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.model.ChallengeResult;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.CountdownHelper;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import gated.nano.Gated.RPCResponse;

class ChallengeManager {
  /**
   * Created on the first getInstance call; after that, the host passed to getInstance is ignored.
   */
  private static ChallengeManager instance;
  private Context context;
  private SdkConfig userSettings;
  private SdkContextAdapter host;

  /**
   * Calling reset here means the shared config starts every session in the normal state with
   * challenge id 0.
   */
  private ChallengeManager(SdkContextAdapter host) {
    this.host = host;
    this.context = host.getContext();
    userSettings = SdkConfig.getInstance();
    reset();
  }

  public static ChallengeManager getInstance(SdkContextAdapter host) {
    if (instance == null) {
      instance = new ChallengeManager(host);
    }
    return instance;
  }

  public void submitRankScore(final int score,
      final IConnectListener.OnSubmitRankScoreConnectListener listener) {
    new RpcCallTask(host, ApiMethod.SUBMIT_SCORE, score) {
      @Override
      public void onComplete(Object result) {
        // A null result reaches neither branch's callback, so the listener hears nothing when
        // there is no response at all.
        if (result != null && ((RPCResponse) result).success) {
          try {
            // The decoded message is discarded; a payload that fails to decode skips onSuccess and
            // only prints the stack trace.
            Agentd.LCRankEnter.parseFrom(((RPCResponse) result).payload);
            boolean ranked = false;
            // Response type 2002 is the only case that reports ranked as true and persists the
            // "ranked" flag.
            if (((RPCResponse) result).proto == 2002) {
              ranked = true;
              UserPrefs.putBoolean(context, "ranked", true);
            }
            if (listener != null) {
              listener.onSuccess(ranked);
            }
          } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null && result != null) {
            // The error goes to reportError together with the listener, and whatever reportError
            // returns is passed to toastIfEnabled.
            host.toastIfEnabled(ErrorHelper.reportError(((RPCResponse) result).code,
                ((RPCResponse) result).text,
                listener));
          }
        }
      }
    }.execute(host, listener);
  }

  public void submitChallengeInvite(final int challengeId,
      final int score,
      final IConnectListener.OnChallengeInviteSubmitConnectListener listener) {
    // The score request reads the invite's challenge id and the submit state from the settings.
    userSettings.setChallengeId(challengeId);
    // The settings must hold this state before execute, because the request is built from them.
    userSettings.setSubmitState(DordeRexSDK.STATE_CHALLENGER);
    new RpcCallTask(host, ApiMethod.SUBMIT_SCORE, score) {

      @Override
      public void onComplete(Object result) {
        // Resetting first returns the config to the normal state on every outcome, including
        // decode failures and error responses.
        reset();
        if (result != null && ((RPCResponse) result).success) {
          try {
            Agentd.LCChallengeInviteScoreSubmit scoreSubmit =
                Agentd.LCChallengeInviteScoreSubmit.parseFrom(((RPCResponse) result).payload);
            if (listener != null) {
              // The value passed on is the success field of the decoded message, not the RPC-level
              // success checked above.
              listener.onSuccess(scoreSubmit.success);
            }
          } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
          }
        } else {
          if (listener != null && result != null) {
            host.toastIfEnabled(ErrorHelper.reportError(((RPCResponse) result).code,
                ((RPCResponse) result).text,
                listener));
          }
        }
      }
    }.execute(host, listener);
  }

  public void submitChallengeResult(final int challengeId,
      final int score,
      final IConnectListener.DefaultJsonCallback callback) {
    // As above, for the score of an accepted challenge.
    userSettings.setChallengeId(challengeId);
    userSettings.setSubmitState(DordeRexSDK.STATE_BE_CHALLENGER);
    new RpcCallTask(host, ApiMethod.SUBMIT_SCORE, score) {

      @Override
      public void onComplete(Object result) {
        reset();
        if (result != null && ((RPCResponse) result).success) {
          try {
            Agentd.ACChallengeResult challengeResult =
                Agentd.ACChallengeResult.parseFrom(((RPCResponse) result).payload);
            // The won count is read before the update and then stored plus one, so a stored 3
            // becomes 4. The credit field of the result is handed to setCredit.
            UserInfo userInfo = UserPrefs.loadUserInfo(context);
            if (challengeResult.win) {
              UserPrefs.putInt(context, "won", userInfo.won + 1);
              UserPrefs.setCredit(context, challengeResult.credit);
            }
            if (callback != null) {
              callback.onSuccess(JsonUtil.toJson(challengeResult));
            }
          } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
          }
        } else {
          if (callback != null && result != null) {
            host.toastIfEnabled(ErrorHelper.reportError(((RPCResponse) result).code,
                ((RPCResponse) result).text,
                callback));
          }
        }
      }
    }.execute(host, callback);
  }

  /**
   * The dialog and the text callback are set up before the RPC runs, so any error reported through
   * this listener can open the retry dialog.
   */
  public void submitScore(final int score, final IConnectListener.ResultListener listener) {
    showErrorDialog(score, listener);
    new RpcCallTask(host, ApiMethod.SUBMIT_SCORE, score) {
      @Override
      public void onComplete(Object result) {
        if (result != null && ((RPCResponse) result).success) {
          // The stored maximum only rises: with a stored 500, a score of 450 leaves it at 500.
          if (score > userSettings.getMaxRankScore()) {
            userSettings.setMaxRankScore(score);
          }
          if (listener != null) {
            handleChallengeResult((RPCResponse) result, listener);
          }
        } else {
          if (listener != null && result != null) {
            // Unlike the other flows, there is no toast; the error text goes through the listener,
            // which received its text callback in showErrorDialog.
            ErrorHelper.reportError(((RPCResponse) result).code,
                ((RPCResponse) result).text,
                listener);
          }
        }
      }
    }.execute(host, listener);
  }

  /**
   * Confirming resubmits the same score, while dismissing resubmits the listener's own getScore().
   * Each resubmission builds a fresh dialog and text callback.
   */
  private LoginDialog showErrorDialog(final int score, final IConnectListener.ResultListener listener) {
    final LoginDialog dialog = DialogHelper.createUploadErrorDialog(host, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitScore(score, listener);
      }
    }, new LoginDialog.DismissCallback() {
      @Override
      public void onDismiss() {
        submitScore(listener.getScore(), listener);
      }
    });

    listener.setTextCallback(new ConnectTextListener.TextCallback() {
      @Override
      public void onTextChanged(String text) {
        NetworkError error = (NetworkError) JsonUtil.fromJson(text, NetworkError.class);
        // The dialog opens when the code is not 104 and either a challenge state is active with a
        // code other than 203 or 204, or the state is normal and the score beats the stored
        // maximum. Example: normal state, maximum 500, score 400 and code 300 fall through to
        // handleFailure.
        if (error.code != 104 && (userSettings.getSubmitState() != DordeRexSDK.STATE_NORMAL
            && error.code != 203
            && error.code != 204
            || userSettings.getSubmitState() == DordeRexSDK.STATE_NORMAL && score > userSettings.getMaxRankScore())) {
          dialog.setMessage(JsonUtil.getString(text, "message"));
          dialog.show();
        } else {
          handleFailure(text, listener);
        }
      }
    });
    return dialog;
  }

  /**
   * Clears challenge state and the countdown before reporting, so the listener sees a reset
   * config.
   */
  private void handleFailure(String result, IConnectListener.ResultListener listener) {
    reset();
    CountdownHelper.cancelTimer();
    listener.onError(result);
  }

  /**
   * Reports state 1 for an accepted challenge and 0 otherwise. resultJson stays empty unless the
   * accepted-challenge payload decodes.
   */
  private void handleChallengeResult(RPCResponse result, IConnectListener.ResultListener listener) {
    String resultJson = "";
    int state = 0;
    try {
      if (userSettings.getSubmitState() == DordeRexSDK.STATE_NORMAL
          && result.proto == 2002) {
        UserPrefs.putBoolean(context, "ranked", true);
      }
      if (userSettings.getSubmitState() == DordeRexSDK.STATE_BE_CHALLENGER) {
        state = 1;
        Agentd.ACChallengeResult challengeResult =
            Agentd.ACChallengeResult.parseFrom(result.payload);
        UserInfo userInfo = UserPrefs.loadUserInfo(context);
        if (challengeResult.win) {
          UserPrefs.putInt(context, "won", userInfo.won + 1);
          UserPrefs.setCredit(context, challengeResult.credit);
        }
        // The challenge id is read from the config here, before the reset at the end of this
        // method clears it.
        ChallengeResult resultModel = new ChallengeResult(challengeResult.win,
            challengeResult.credit,
            challengeResult.stake,
            userSettings.getChallengeId());
        resultJson = JsonUtil.toJson(resultModel);
      }
      if (userSettings.getSubmitState() == DordeRexSDK.STATE_CHALLENGER) {
        // Parsed only to validate the payload
        Agentd.LCChallengeInviteScoreSubmit.parseFrom(result.payload);
      }
    } catch (InvalidProtocolBufferNanoException e) {
      e.printStackTrace();
    }
    // Runs even after a decode failure, in which case an accepted challenge reports state 1 with
    // an empty string.
    listener.onResult(state, resultJson);
    // The reset and the timer cancel happen only after the listener has been called.
    reset();
    CountdownHelper.cancelTimer();
  }

  private void reset() {
    userSettings.setChallengeId(0);
    userSettings.setSubmitState(DordeRexSDK.STATE_NORMAL);
  }
}
