/*
 * Serves the SDK's data-connector calls by forwarding each one to ServerApi, RpcCallTask or the
 * shared ChallengeManager, then turning the server's message objects into JSON strings for the
 * caller's listener. Many methods first check login or guest state through the inherited
 * isLoggedIn and getUserInfo, and answer locally with an empty object or an error instead of
 * making a request. JsonUtil.filterFields renames model fields, so the JSON keys callers see can
 * differ from the server field names. Calls that can open built-in dialogs are gated by
 * checkEmbeddedUiUsable. The local credit balance and the highest challenge id seen are kept in
 * UserPrefs.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd.ACAllAward;
import agentd.nano.Agentd.ACChallengeAccept;
import agentd.nano.Agentd.ACChallengeHistory;
import agentd.nano.Agentd.ACChallengeInvite;
import agentd.nano.Agentd.ACRankList;
import agentd.nano.Agentd.ACValue;
import agentd.nano.Agentd.LCChallengeInfoGet;
import agentd.nano.Agentd.LCChallengeInteract;
import agentd.nano.Agentd.LCConsumeCredit;
import agentd.nano.Agentd.LCFreeReviveUsed;
import agentd.nano.Agentd.LCMarkFreeReviveUsed;
import agentd.nano.Agentd.LCRankRewardList;
import agentd.nano.Agentd.LCRewardsAndRankList;
import agentd.nano.Agentd.LCSimplifiedUserBase;
import agentd.nano.Agentd.LCUserProfile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dorderex.sdk.android.code.b.ApiMethod;
import com.dorderex.sdk.android.code.base.DataConnector;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.IConnectListener.DefaultJsonCallback;
import com.dorderex.sdk.android.code.base.IConnectListener.OnChallengeInviteSubmitConnectListener;
import com.dorderex.sdk.android.code.base.IConnectListener.OnConnectListener;
import com.dorderex.sdk.android.code.base.IConnectListener.OnGetKVListener;
import com.dorderex.sdk.android.code.base.IConnectListener.OnGetRankingBetterRewardListener;
import com.dorderex.sdk.android.code.base.IConnectListener.OnSetKVListener;
import com.dorderex.sdk.android.code.model.BetterRankReward;
import com.dorderex.sdk.android.code.model.ChallengeResult;
import com.dorderex.sdk.android.code.model.CurrentRankReward;
import com.dorderex.sdk.android.code.model.Rewards;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.Logger;

import gated.nano.Gated.RPCResponse;
import gated.nano.Gated.RecommendedGamesResp;

import java.util.ArrayList;
import java.util.List;

class DordeRexClient extends SdkContextAdapter implements DataConnector {
	/**
	 * Created once in the constructor and reused by submitRankScore, submitCombatScore and both
	 * submit-challenge methods.
	 */
	private ChallengeManager challengeManager;
	
    public DordeRexClient(Context context) {
    	super(context);
        challengeManager = ChallengeManager.getInstance(this);
    }

    @Override
	public void refreshUserBrief(final IConnectListener.DefaultJsonCallback listener) {
		if (!isLoggedIn()) {
			LCSimplifiedUserBase userBrief = new LCSimplifiedUserBase();
			if (listener != null) {
				String json = JsonUtil.filterFields(userBrief, new String[] {"hasChallengeMsg"}, new String[] {"hasChallengeMSG"});
				listener.onSuccess(json);
			}
		} else {
			ServerApi.refreshSimpleUserInfo(this, isShowProgress(), new IConnectListener.OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					LCSimplifiedUserBase userBrief = (LCSimplifiedUserBase) param;
					if (listener != null) {
						String json = JsonUtil.filterFields(userBrief, new String[] {"hasChallengeMsg"}, new String[] {"hasChallengeMSG"});
						listener.onSuccess(json);
					}
				}

				@Override
				public void onError(String error) {
					if (listener != null) {
						reportError(error, listener);
					}
				}
			});
		}	
	}
    
    @Override
    public void getUserProfile(int uid, final DefaultJsonCallback listener) {
    	if (!isLoggedIn()) {
			reportNotLoggedIn(listener);
		} else {
			ServerApi.queryUserMessages(this, uid, isShowProgress(), new OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					if (listener != null) {
						String json = JsonUtil.toJson((LCUserProfile) param);
						listener.onSuccess(json);
					}
				}

				@Override
				public void onError(String error) {
					if (listener != null) {
						reportError(error, listener);
					}
				}
			});
		}
	}
    
    @Override
    public void consumeCoin(final int credit, final String note, final DefaultJsonCallback listener) {
    	if (credit > getUserInfo().credit ) {
    		 String msg = resourceUtil.getString("dorderex_sdk_not_enough_coin");
        	 reportErrorCode(10020, msg, listener);
    	} else {
    		new RpcCallTask(this, ApiMethod.CONSUME_COIN,credit,note) {

    			@Override
    			public void onComplete(Object param) {
    				RPCResponse response = (RPCResponse) param;
    				if (response != null && response.success) {
    					LCConsumeCredit consumeCredit  = (LCConsumeCredit) parseResponse(response.payload, LCConsumeCredit.class, listener);

    					if (consumeCredit != null) {
    						// saveCredit stores the returned balance through
    						// UserPrefs.setCredit, so the next local check uses the new credit.
    						saveCredit(consumeCredit.credit);
    						if (listener != null) {
    							listener.onSuccess(JsonUtil.toJson(consumeCredit));
    						}
    					}
    				} else {
    					// Re-fetches the user info without progress and without a listener before
    					// the error is reported, so the cached credit can be brought up to the
    					// server's value after a rejected consume.
    					ServerApi.refreshSimpleUserInfo(DordeRexClient.this, false, null);
    					ServerApi.handleResponseError(response, listener);
    				}
    			}
    		}.execute(this, listener);
    	}
    }

    @Override
	public void getRankList(Activity ctx, final IConnectListener.OnGetRankListConnectListener listener) {
		if (!isLoggedIn()) {
			if (listener != null) listener.onSuccess(false, "");
		} else {
			ServerApi.getRankingList(this, isShowProgress(), new IConnectListener.OnConnectListener() {

				@Override
				public void onSuccess(Object param) {
					// A String result is shown as a toast and logged rather than parsed as a rank
					// list.
					if (param instanceof String) {
						showToast((String) param);
						if (listener != null) {
							listener.onSuccess(false, "");
						}
						Logger.info("用户未开榜");
					} else {

						ACRankList rankResult = (ACRankList) param;
						// A null rank list produces no callback.
						if (rankResult != null) {
							// Renames isGuest to guest in the JSON handed to the listener.
							String[] fromKeys = new String[] {"isGuest"};
							String[] toKeys = new String[] {"guest"};
							if (listener != null) {
								listener.onSuccess(true, JsonUtil.filterFields(rankResult, fromKeys, toKeys));
							}
						}
					}
				}

				@Override
				public void onError(String error) {
					if (listener != null) {
						reportError(error, listener);
					}				
				}
			});
		}
	}
    
    @Override
	public void getRankRewards(Activity ctx, final boolean isShowRank, final DefaultJsonCallback listener) {
		if (!checkEmbeddedUiUsable(isShowRank, ctx)) {
			return;
		}
		// When the dialog will be shown, the progress flag is forced to true instead of using
		// isShowProgress().
		ServerApi.getRankingAndReward(this, isShowRank || isShowProgress(), new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				if (isShowRank) {
					DialogHelper.showLcRankDialog(DordeRexClient.this, (LCRewardsAndRankList) param);
				}

				String[] fromKeys = new String[] {"isGuest"};
				String[] toKeys = new String[] {"guest"};

				if (listener != null) {
					String json = JsonUtil.filterFields(new Rewards((LCRewardsAndRankList) param), fromKeys, toKeys);
					listener.onSuccess(json);
				}
			}

			@Override
			public void onError(String error) {
				// The toast only appears when a dialog was requested. The listener gets the error
				// either way.
				if (isShowRank) {
					showToast(error);
				}
				if (listener != null) {
					reportError(error, listener);
				}
			}
		});
	}
    
    @Override
	public void submitRankScore(final int score, final IConnectListener.OnSubmitRankScoreConnectListener listener) {
		ServerApi.loginWithGuestFallback(this, true, new IConnectListener.OnLoggedListener() {
			@Override
			public void onLogged() {
				challengeManager.submitRankScore(score, listener);
			}
		}, listener);
	}
    
	@Override
	public void getAllAwards(final DefaultJsonCallback listener) {
		if (!isLoggedIn()) {
			reportNotLoggedIn(listener);
		} else {
			ServerApi.drawRankReward(this, isShowProgress(), new IConnectListener.OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					if (listener != null) {
						ACAllAward rewardList = (ACAllAward) param;
						// Only the awards collection is serialized, not the ACAllAward wrapper.
						listener.onSuccess(JsonUtil.toJson(rewardList.awards));
					}
				}

				@Override
				public void onError(String error) {
					reportError(error, listener);
				}
			});
		}
	}

    @Override
	public void getChallengeList(Activity ctx, final boolean isShowChallenge, final DefaultJsonCallback listener, final String challengeId) {
		if (!checkEmbeddedUiUsable(isShowChallenge, ctx)) {
			return;
		}

		// As in getRankRewards, the progress flag is forced to true when the dialog will be shown.
		ServerApi.getChallengeList(this, isShowChallenge || isShowProgress(), new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				if (isShowChallenge) {
					List<ACChallengeHistory> beans = (List<ACChallengeHistory>) param;
					int challengeDefaultID = TextUtils.isEmpty(challengeId) ? 0 : Integer.parseInt(challengeId);
					DialogHelper.showChallengeRankDialog(DordeRexClient.this, challengeDefaultID, beans);
				}

				if (listener != null) {
					// The listener gets the full history list whether or not the dialog was shown.
					listener.onSuccess(JsonUtil.toJson((List<ACChallengeHistory>) param));
				}
			}

			@Override
			public void onError(String error) {
				if (listener != null) {
					reportError(error, listener);
				}

				if (isShowChallenge) {
					showToast(error);
				}
			}
		});
	}
    
    @Override
	public void sendChallengeInvite(final int uid, final int bet,
			final String message, final DefaultJsonCallback listener) {
		ServerApi.inviteChallenge(this, isShowProgress(), uid, bet, message, new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				ACChallengeInvite ret = (ACChallengeInvite) param;
				if (listener != null) {
					listener.onSuccess(JsonUtil.toJson(ret));
				}
			}

			@Override
			public void onError(String error) {
				reportError(error, listener);
			}
		});
	}
    
    @Override
	public void acceptChallenge(final int challengeId, final DefaultJsonCallback listener) {
		ServerApi.acceptChallenge(this, isShowProgress(), challengeId, new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				ACChallengeAccept ret = (ACChallengeAccept) param;
				if (listener != null) {
					String data = JsonUtil.toJson(ret);
					listener.onSuccess(data);
				}
			}

			@Override
			public void onError(String error) {
				reportError(error, listener);
			}
		});
	}
	
	@Override
	public void submitChallengeInvite(int challengeId, int credit,
			OnChallengeInviteSubmitConnectListener listener) {
		challengeManager.submitChallengeInvite(challengeId, credit, listener);
	}
	
	@Override
	public void submitChallengeInviteJson(int challengeId, int credit,
			DefaultJsonCallback listener) {
		challengeManager.submitChallengeResult(challengeId, credit, listener);
	}
    
	@Override
	public void submitCombatScore(final int score, final IConnectListener.ResultListener listener) {
		ServerApi.loginWithGuestFallback(this, true, new IConnectListener.OnLoggedListener() {
			@Override
			public void onLogged() {
				challengeManager.submitScore(score, listener);
			}
		}, listener);
	}
	
	@Override
	public void getChallengeIds(final DefaultJsonCallback listener) {
		if (getUserInfo().guest) {
            ChallengeResult.ChallengeIdList idList = new ChallengeResult.ChallengeIdList();
			listener.onSuccess(JsonUtil.toJsonString(idList));
		} else {
			ServerApi.getChallengeList(this, isShowProgress(), new IConnectListener.OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					List<ACChallengeHistory> challengeList = (List<ACChallengeHistory>) param;
					List<Integer> pendingIds = new ArrayList<Integer>();

					boolean hasNewChallenge = false;
					// The highest challenge id seen so far is kept in preferences, so the
					// new-challenge flag compares against earlier calls.
					int maxChallengeId = UserPrefs.getInt(context, "max_challenge_id", 0);

					if (challengeList != null) {
						for (int i = 0; i < challengeList.size(); i++) {
							// Only waiting challenges where the user is not the challenger count
							// as pending.
							if (challengeList.get(i).status == DordeRexSDK.STATUS_CHALLENGE_WAITING && !challengeList.get(i).challenger) {
								pendingIds.add( challengeList.get(i).challengeId);
							}

							// Example: stored max 10, list ids 9 (waiting, received) and 12
							// (waiting, sent). The pending list becomes [9], max becomes 12 and
							// hasNewChallenge is true.
							if(challengeList.get(i).challengeId > maxChallengeId) {
								hasNewChallenge = true;
								maxChallengeId = challengeList.get(i).challengeId;
							}
						}
					}
					// The new maximum is saved before the result is built. Ids seen in this call
					// therefore won't count as new on the next call.
					UserPrefs.putInt(context, "max_challenge_id", maxChallengeId);
                    ChallengeResult.ChallengeIdList idList = new ChallengeResult.ChallengeIdList();
                    idList.challenge_id_list = new int[pendingIds.size()];
					// The flag also needs at least one pending id. If only sent challenges are
					// new, it is false, and because the max is already saved those ids won't be
					// flagged later.
					idList.has_new_challenge = pendingIds.size() != 0 && hasNewChallenge;
					for (int i = 0; i < pendingIds.size(); i++) {
						idList.challenge_id_list[i] = pendingIds.get(i);
					}
					if (listener != null) {
						listener.onSuccess(JsonUtil.toJsonString(idList));
					}
				}

				@Override
				public void onError(String error) {
					if (listener != null) {
						reportError(error, listener);
					}
				}
			});
		}
	}

	@Override
	public void getCurrentRankReward(final int rank, final DefaultJsonCallback listener) {
		if (!isLoggedIn()) {
			reportNotLoggedIn(listener);
		} else {
			ServerApi.queryRankingReward(this, rank, isShowProgress(), new IConnectListener.OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					LCRankRewardList resp = (LCRankRewardList) param;
					if (listener != null) {
						CurrentRankReward curReward = CurrentRankReward.getCurrentRankReward(resp);
                        listener.onSuccess(JsonUtil.toJsonString(curReward));
					}
				}

				@Override
				public void onError(String error) {
					reportError(error, listener);
				}
			});
		}
	}
	
	@Override
	public void getBetterRankReward(final int rank, final OnGetRankingBetterRewardListener listener) {
		if (!isLoggedIn()) {
			reportNotLoggedIn(listener);
		} else {
			ServerApi.queryRankingReward(this, rank, isShowProgress(), new IConnectListener.OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					LCRankRewardList resp = (LCRankRewardList) param;
					if (listener != null) {
						boolean hasBetterRank = true;
						BetterRankReward betterReward = new BetterRankReward();
						// A nextRank of 0 means there is no better rank. The listener then gets
						// false and the JSON of an empty BetterRankReward.
						if (resp.nextRank == 0) {
							hasBetterRank = false;
						} else {
							betterReward = BetterRankReward.getBetterRankReward(resp);
						}
						listener.onSuccess(hasBetterRank, JsonUtil.toJsonString(betterReward));
					}
				}

				@Override
				public void onError(String error) {
					reportError(error, listener);
				}
			});
		}
	}
	
	@Override
	public void getChallengeInfo(final int challengeId, final DefaultJsonCallback listener) {
		// No login check; only the info part of the response is serialized.
		ServerApi.getChallengeRecord(this, challengeId, isShowProgress(), new OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				LCChallengeInfoGet rsp = (LCChallengeInfoGet) param;
				if (listener != null) {
					listener.onSuccess(JsonUtil.toJson(rsp.info));
				}
			}

			@Override
			public void onError(String error) {
				reportError(error, listener);
			}
		});
	}
	
	@Override
	public void getRecentChallenges(final DefaultJsonCallback listener) {
		if (getUserInfo().guest) {
			listener.onSuccess(JsonUtil.toJson(new LCChallengeInteract[] {}));
		} else {
			ServerApi.getPlayedList(this, isShowProgress(), new IConnectListener.OnConnectListener() {
				@Override
				public void onSuccess(Object param) {
					List<?> recordList = (List<?>) param;
					// A null record list produces no callback.
					if (recordList != null && listener != null) {
						String[] fromKeys = new String[] {"target", "name"};
						String[] toKeys = new String[] {"uid", "nickname"};
						String ret = JsonUtil.filterFields(recordList, fromKeys, toKeys, "gameName", "lastChallengeGame", "gameIcon");
						listener.onSuccess(ret);
					}
				}

				@Override
				public void onError(String error) {
					if (listener != null) {
						reportError(error, listener);
					}
				}
			});
		}
	}

	@Override
	public void getKeyValue(final String key, final OnGetKVListener listener) {
		if (!isLoggedIn()) {
			reportNotLoggedIn(listener);
		} else {
			new RpcCallTask(this, ApiMethod.GET_KV, key) {
				@Override
				public void onComplete(Object param) {
					RPCResponse response = (RPCResponse) param;
					if (response != null && response.success) {
						ACValue resp = (ACValue) parseResponse(response.payload, ACValue.class, listener);
						if (listener != null && resp != null) {
							listener.onSuccess(resp.value);
						}
					} else {
						// When the response is missing, nothing is reported here. The listener is
						// also passed to execute.
						if (response != null && listener != null) {
							reportErrorCode(response.code, response.text, listener);
						}
					}
				}
			}.execute(this, listener);
		}
	}
	
	@Override
	public void setKeyValue(final String key, final String newValue, final OnSetKVListener listener) {
		if (!isLoggedIn()) {
			reportNotLoggedIn(listener);
		} else {
			new RpcCallTask(this, ApiMethod.SET_KV, key, newValue) {
				@Override
				public void onComplete(Object param) {
					RPCResponse response = (RPCResponse) param;
					if (response != null && response.success) {
						ACValue resp = (ACValue) parseResponse(response.payload, ACValue.class, listener);
						if (listener != null && resp != null) {
							listener.onSuccess();
						}
					} else {
						if (response != null && listener != null) {
							reportErrorCode(response.code, response.text, listener);
						}
					}
				}
			}.execute(this, listener);
		}
	}

	@Override
	public void isFreeReviveUsed(final DefaultJsonCallback listener) {
		// Only guests with a non-zero uid may ask. Everyone else gets error 10011 at once, with no
		// request.
		if (!getUserInfo().guest || getUserInfo().uid == 0) {
			reportErrorCode(10011, "非游客身份不可用", listener);
			return;
		}
		new RpcCallTask(this, ApiMethod.IS_USED_FREE_REVIVE) {
			@Override
			public void onComplete(Object param) {
				RPCResponse response = (RPCResponse) param;
				if (response != null && response.success) {
					LCFreeReviveUsed resp = (LCFreeReviveUsed) parseResponse(response.payload, LCFreeReviveUsed.class, listener);
					if (listener != null && resp != null) {
						listener.onSuccess(JsonUtil.toJson(resp));
					}
				} else {
					if (response != null && listener != null) {
						reportErrorCode(response.code, response.text, listener);
					}
				}
			}
		}.execute(this, listener);
	}

	@Override
	public void markFreeReviveUsed(final DefaultJsonCallback listener) {
		new RpcCallTask(this, ApiMethod.USE_FREE_REVIVE) {
			@Override
			public void onComplete(Object param) {
				RPCResponse response = (RPCResponse) param;
				if (response != null && response.success) {
					LCMarkFreeReviveUsed resp = (LCMarkFreeReviveUsed) parseResponse(response.payload, LCMarkFreeReviveUsed.class, listener);
					if (listener != null && resp != null) {
						// Renames success to revive in the JSON given to the listener.
						listener.onSuccess(JsonUtil.filterFields(resp, new String[] {"success"}, new String[] {"revive"}));
					}
				} else {
					if (response != null && listener != null) {
						reportErrorCode(response.code, response.text, listener);
					}
				}
			}
		}.execute(this, listener);
	}

	@Override
	public void getRecommendedGames(int maxCount,
			final DefaultJsonCallback listener) {
		// Always asks the server to leave the current game out of the list.
		boolean excludeSelf = true;
		ServerApi.getRecommendGameList(this, isShowProgress(), maxCount, excludeSelf, new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				if (listener != null) {
					RecommendedGamesResp resp = (RecommendedGamesResp) param;

					String jsonStr = JsonUtil.filterFields(resp.games, "pkgName");
					listener.onSuccess(jsonStr);
				}
			}

			@Override
			public void onError(String error) {
				if (listener != null) {
					reportError(error, listener);
				}
			}
		});
	}

	@Override
	public void getAdConfig(String position, final DefaultJsonCallback listener) {
		ServerApi.getAd(this, position, new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				if (listener != null) {
					// Renames ad1 to platforms and ad2 to games.
					String[] fromKeys = new String[] {"ad1", "ad2"};
					String[] toKeys = new String[] {"platforms", "games"};
					String adJson = JsonUtil.filterFields(param, fromKeys, toKeys, "err");
					listener.onSuccess(adJson);
				}
			}

			@Override
			public void onError(String error) {
				if (listener != null) reportError(error, listener);
			}
		});
	}

	@Override
	public void getServerTime(final DefaultJsonCallback listener) {
		// The server time comes from the delay measurement. ms becomes delay and server becomes ts
		// in the JSON.
		ServerApi.measureNetDelay(this, new IConnectListener.OnConnectListener() {
			@Override
			public void onSuccess(Object param) {
				if (listener != null) {
					String delayJson = JsonUtil.filterFields(param, new String[] {"ms", "server"}, new String[] {"delay", "ts"}, "fixed");
					listener.onSuccess(delayJson);
				}
			}

			@Override
			public void onError(String error) {
				if (listener != null) reportError(error, listener);
			}
		});
	}

	private void saveCredit(int credit) {
        UserPrefs.setCredit(context, credit);
	}
	
	/**
	 * The check only applies when showUi is true. It then fails if isUseDefaultPage() is false or ctx
	 * is null. With showUi false it always passes.
	 */
	private boolean checkEmbeddedUiUsable(boolean showUi, Activity ctx) {
		// Fails only when a UI is requested and either the default page is disabled or no Activity
		// was given.
		if (showUi && (!isUseDefaultPage() || ctx == null)) {
			showToast("非法调用！");
			Logger.error("please set the useEmbeddedUI method is true before using");
			return false;
		}
		return true;
	}
}
