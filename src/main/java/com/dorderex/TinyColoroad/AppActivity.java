/*
 * Hosts the Cocos2d-x game on Android and lets its native code drive accounts, credits, rankings,
 * challenges, sharing, pushes, ads and Google Play purchases. The static currentActivity, set in
 * onCreate, is the activity every bridge method uses, and most bridge methods post their work with
 * runOnUiThread so SDK, ad and dialog calls happen on the UI thread whichever thread calls in. SDK
 * listeners registered in onCreate push SDK-side events to the CAEvent natives without being
 * asked. Each lifecycle override keeps the DordeRex SDK, AppLogger, Vungle, the rewarded video and
 * the billing helper in step with the activity. Every Purchase entry point shares one guard: no
 * finished setup shows a tip and restarts setup, a busy helper shows a tip, and only otherwise
 * does the billing call run.
 */
package com.dorderex.TinyColoroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorderex.TinyColoroad.util.BillingHelper;
import com.dorderex.TinyColoroad.util.IabException;
import com.dorderex.TinyColoroad.util.IabResult;
import com.dorderex.TinyColoroad.util.Inventory;
import com.dorderex.TinyColoroad.util.Purchase;
import com.dorderex.TinyColoroad.util.SkuDetails;
import com.dorderex.sdk.android.code.DordeRexSDK;
import com.dorderex.sdk.android.code.DordeRexSDK.OnShareListener;
import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.IConnectListener.DefaultJsonCallback;
import com.dorderex.sdk.android.code.base.IConnectListener.OnGetRankingBetterRewardListener;
import com.dorderex.sdk.android.code.util.FileUtil;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tianti.AppLogger;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Cocos2d-x activity. It forwards game requests to the DordeRex SDK, the ad networks and
 * in-app billing, and it reports results back through the static native methods at the bottom.
 * Async bridge methods take a callbackId and pass it back unchanged with a success flag, so the
 * game can match each reply to its request.
 */
public class AppActivity extends Cocos2dxActivity {
	static {
		// Runs once, when the class is first loaded and before any instance exists, so the
		// library's native code is linked before onCreate runs.
		System.loadLibrary("logger");
	}

	final int initFlag = 1;

	// ========== SDK Objects ==========//
	public static Activity currentActivity = null;
	/**
	 * Filled from DordeRexSDK.getInstance() in onCreate; every CA bridge method dereferences it,
	 * so none of them may be called before onCreate has run.
	 */
	private DordeRexSDK dordeRexSDK = null;
	/**
	 * Stays null until ADSInitAdmobBanner runs; the show and hide methods check for null, so
	 * calling them before init does nothing.
	 */
	private AdView bannerAdView = null;
	/**
	 * Replaced by a new InterstitialAd each time ADSInitAdmobInterstitial runs, including each
	 * retry after a failed load.
	 */
	private InterstitialAd interstitialAd = null;
	/**
	 * Null until ADSInitAdmobVideo runs; onPause, onResume and onDestroy check for null, so they
	 * work whether or not the game ever set up rewarded video.
	 */
	private RewardedVideoAd rewardedVideoAd = null;

	// ========== Parameters ==========//
	private String tempFileDir = "";
	// 是否中文语言
	private boolean isChinese = false;

	// ========== Billing class ==========//
	private BillingHelper billingHelper = null;
	// Owned consumables that a restore found, consumed one after another: billing runs one
	// operation at a time.
	private final List<Purchase> restoreConsumes = new ArrayList<Purchase>();
	// Registered in onCreate; null once a locale change has unregistered it.
	private BroadcastReceiver localeReceiver = null;

	// ========== First Resume Flag ==========//
	private boolean firstResume = false;
	/**
	 * Counts interstitial reloads scheduled after failed loads over the activity's life; it goes
	 * into the retry log lines and is never reset.
	 */
	private int retryCount = 0;

	// ========== Override Methods ========== //
	@Override
	protected void attachBaseContext(Context base) {
		// The base context has to be attached first, because MultiDex.install works on the context
		// just set here.
		super.attachBaseContext(base);
		// Done in attachBaseContext, ahead of onCreate, so classes stored in secondary dex files
		// can be loaded by the time onCreate refers to them.
		MultiDex.install(AppActivity.this);
	}

	/**
	 * Order matters here: super first, then currentActivity, because the receiver registration at
	 * the end and every later bridge call go through currentActivity. Setup failure of billing is
	 * only logged; the Purchase methods detect it later with isSetupDone.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Detect Chinese language
		super.onCreate(savedInstanceState);
		// Must be set before anything that posts to currentActivity or registers on it, including
		// the locale receiver below.
		currentActivity = this;
		Locale locale = getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		// getLanguage has no region, so both a mainland and a Taiwan locale give "zh" and set the
		// flag. Each message in this class that comes in two languages is chosen from this flag,
		// which is read only here; a locale change finishes the activity, so the value never goes
		// stale in a running instance.
		isChinese = lang.contains("zh");

		AppLogger.setDebugLog(Log.DEBUG, 0);
		AppLogger.init(this, null, null);

		// Initialize DordeRexSDK object.
		dordeRexSDK = DordeRexSDK.getInstance();
		// Listeners
		dordeRexSDK.setOnHomeCloseListener(new DordeRexSDK.OnHomeCloseListener() {
			@Override
			public void onClose() {
				// Forwarded straight to native code on the thread the SDK calls back on; no
				// runOnUiThread hop is made for these event listeners.
				CAEventCloseUserCenter();
			}
		});
		dordeRexSDK.setOnLoginStateChangedListener(new DordeRexSDK.OnLoginStateChangedListener() {
			@Override
			public void onChanged(int state) {
				// The login state integer is passed through unchanged; its meaning is the SDK's.
				CAEventLoginStateChanged(state);
			}
		});
		dordeRexSDK.setOnCoinChangedListener(new DordeRexSDK.OnCoinChangedListener() {

			@Override
			public void onChanged(int newPoint) {
				// Passes the new credit amount, not a delta, as the SDK reports it.
				CAEventCreditChanged(newPoint);
			}
		});
		dordeRexSDK.setOnClickChallengeButtonListener(new DordeRexSDK.OnClickChallengeButtonListener() {

			@Override
			public void onClick(final int battleId) {
				CAEventCloseLBSByChallenge(battleId);
			}
		});
		dordeRexSDK.setOnShakeFindUserListener(new DordeRexSDK.OnShakeFindUserListener() {

			@Override
			public void onFind(String data) {
				CAEventShakeFindUser(data);
			}
		});
		dordeRexSDK.setOnDefaultPageAcceptedChallengeListener(new DordeRexSDK.OnDefaultPageAcceptedChallengeListener() {

			@Override
			public void onAccepted(final String data) {
				CAEventDefaultPageAcceptedChallenge(data);
			}
		});
		dordeRexSDK.setOnDefaultPageInvitedChallengeListener(new DordeRexSDK.OnDefaultPageInvitedChallengeListener() {

			@Override
			public void onInvited(final String data) {
				CAEventDefaultPageInvitedChallenge(data);
			}
		});

		// Maps a push's target page to CAEventReceivePush. pageName must be non-null because
		// equals is called on it.
		dordeRexSDK.setOpenPageListener(new DordeRexSDK.OpenPageListener() {
			@Override
			public void open(String pageName, String pageParam) {
				// "top" always forwards an empty parameter; "challenge" and "tag" forward
				// pageParam as given. Any other name, for example "shop", is only printed and the
				// game is not told.
				if (pageName.equals("top")) {
					CAEventReceivePush(pageName, "");
				} else if (pageName.equals("challenge")) {
					CAEventReceivePush(pageName, pageParam);
				} else if (pageName.equals("tag")) {
					CAEventReceivePush(pageName, pageParam);
				} else {
					System.out.println("推送消息通知错误");
				}
			}
		});

		// Call DordeRexSDK's onCreate listener function.
		dordeRexSDK.onCreate();
		// Create cache directory.
		CACreateDir("dordeRexGame");

		// Initialize in billing supports.
		billingHelper = new BillingHelper(this, getString(R.string.google_purchase_key));
		// Verbose billing logs are turned on before setup so the setup steps themselves are
		// logged.
		billingHelper.enableDebugLogging(true);
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			public void onSetupFinished(IabResult result) {
				// A failed setup is only logged; isSetupDone stays false, and the first Purchase
				// call after that shows a tip and runs PurchaseInit to try again.
				if (!result.isSuccess()) {
					Log.d("TinyColoroad", "Problem setting up In-app Billing: " + result);
				}
			}
		});
		
		//监听语言变化
		BroadcastReceiver br = new BroadcastReceiver() { 
          
			@Override 
			public void onReceive(Context context, Intent intent) {
				// On a system language change the SDK is exited, the receiver unregisters itself
				// and clears localeReceiver so onDestroy does not unregister it a second time, and
				// the activity finishes; the next launch reads the new locale into isChinese.
				if(intent.getAction().equals("android.intent.action.LOCALE_CHANGED")){
					dordeRexSDK.exit();
					currentActivity.unregisterReceiver(this);
					localeReceiver = null;
					currentActivity.finish();
				}  
			} 
		}; 
          
		// Only ACTION_LOCALE_CHANGED is in the filter, so the action check inside onReceive always
		// matches what the system delivers here.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		currentActivity.registerReceiver(br, filter);
		// Kept so onDestroy can unregister the receiver if no locale change has already done so.
		localeReceiver = br;
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // Back is consumed on both press and release, so the engine never sees it; every other key
	    // goes to the Cocos2d-x handling in super.
	    int keyCode = event.getKeyCode();  
		boolean handled = false;  
		  
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Only the first key-down opens the exit dialog; a held key sends ACTION_DOWN with a
			// growing repeat count, and this check stops it from stacking dialogs.
			if (event.getAction() == KeyEvent.ACTION_DOWN  
					&& event.getRepeatCount() == 0) { 
				exitGame();
			}  
			handled = true;  
		}else{
			handled = super.dispatchKeyEvent(event);
		}  
		return handled; 
	}
	
	/**
	 * Static access for callers without an instance, typically native code; it returns null until
	 * the first onCreate and the latest created activity after that.
	 */
	public static Object getIntance(){
		return currentActivity;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The SDK and AppLogger are started and stopped in pairs with the activity, onStart here
		// matching onStop below.
		dordeRexSDK.onStart();
		AppLogger.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		dordeRexSDK.onStop();
		AppLogger.onEnd();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// vunglePub is a field set when the object is built, so this call is made even if
		// ADSInitVungle never ran.
		vunglePub.onPause();
		
		if (rewardedVideoAd != null) {
			rewardedVideoAd.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The tracker attaches once per activity instance. runOnUiThread from onResume, which
		// already runs on the UI thread, runs the Runnable at once rather than posting it.
		if (!firstResume) {
			firstResume = true;
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// DordeRexSDK
					com.dorderex.sdk.lifecycle.ActivityTracker.getInstance().attach(currentActivity);
				}
			});
		}
		
		vunglePub.onResume();
		
		// Paired with pause in onPause; the null check skips it until ADSInitAdmobVideo has
		// created the ad.
		if (rewardedVideoAd != null) {
			rewardedVideoAd.resume();
		}
	}

	/**
	 * Tears down in order: SDK and tracker, Vungle listeners, rewarded video, billing, then the
	 * locale receiver, with super last. Billing is disposed only when setup finished; a failing
	 * dispose shows an error dialog. billingHelper is set to null afterwards, so a later Purchase
	 * call builds a new helper through PurchaseInit.
	 */
	@Override
	public void onDestroy() {		
		// Call DordeRexSDK's destroy listener function.
		dordeRexSDK.onDestroy();
		com.dorderex.sdk.lifecycle.ActivityTracker.getInstance().detach();
		// Vungle
		vunglePub.clearEventListeners();
		// Admob
		if (rewardedVideoAd != null) {
			rewardedVideoAd.destroy();
		}
		// Dispose of billing.
		if (billingHelper != null && billingHelper.isSetupDone()) {
			try {
				billingHelper.dispose();
			} catch (IabException e) {
				e.printStackTrace();
				tipGooglePlayError();
			}
		}
		billingHelper = null;
		// Null once the locale receiver has unregistered itself, which is why the check is needed
		// here.
		if (localeReceiver != null) {
			unregisterReceiver(localeReceiver);
		}
		// Finish!
		super.onDestroy();
	}

	/**
	 * Both handlers get every result: SSO sign-in and the billing purchase flow, which PurchaseBuy
	 * starts with request code 10001. super runs last so Cocos2d-x still sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SSO
		dordeRexSDK.onSSOActivityResult(requestCode, resultCode, data);
		// In-app Billing
		billingHelper.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//================== Divider Line ==================//

	// 0.创建缓存目录
	public void CACreateDir(String cacheDir) {
		// The directory path returned by FileUtil is stored without a trailing slash;
		// CAGetWriteFilePath adds one.
		this.tempFileDir = FileUtil.createTempFileDir(cacheDir);
	}

	// 1.获取缓存目录
	public String CAGetWriteFilePath() {
		// For a stored directory "/d/dordeRexGame" this returns "/d/dordeRexGame/", ready for the
		// game to append a file name.
		return this.tempFileDir + "/";
	}

	// 2.获取版本信息
	public String CAVersionSting() {
		return this.dordeRexSDK.getVersionString();
	}

	// 3.如果游戏启动的引导页面显示完成，调用本接口
	public void CAOnGameLoaded() {
		dordeRexSDK.onGameLoaded();
	}

	// 4.显示首页
	public void CAShowUserCenter() {
		// Showing and hiding SDK pages touches views, so these calls are posted to the UI thread
		// even when the game calls from another thread.
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.showMain(currentActivity);
			}
		});
	}

	// 5.隐藏首页
	public void CAHideUserCenter() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.hideMain();
			}
		});
	}

	// 6.判断是否游客单点登录
	public boolean CAIsGuestLoggin() {
		return dordeRexSDK.isGuestSession();
	}

	// 7.判断是否实名制登录
	public boolean CAIsAccountLoggin() {
		return dordeRexSDK.isAccountSession();
	}

	// 8.退出登录
	public void CALogout() {
		dordeRexSDK.cleanSession();
	}

	// 9.显示登录界面
	public void CAShowLoginLayer() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.showLogin(currentActivity);
			}
		});
	}

	// 10.隐藏登录界面
	public void CAHideLoginLayer() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.hideLogin();
			}
		});
	}

	// 11.显示注册界面
	public void CAShowRegisterLayer() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.showRegister(currentActivity);
			}
		});
	}

	// 12.隐藏注册界面
	public void CAHideRegisterLayer() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.hideRegister();
			}
		});
	}

	// 13.显示排行列表
	public void CAShowRankList() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The list is requested and both listener methods are empty, so the game gets no
				// reply; CAAsyncRankList is the form that reports the data back.
				dordeRexSDK.asyncGetRankList(new IConnectListener.OnGetRankListConnectListener() {
					public void onSuccess(boolean isOpened, String jsonParam) {

					}

					public void onError(String error) {

					}
				});
			}
		});
	}

	// 14.隐藏排行列表，暂时没用
	public void CAHideRankList() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	// 15.显示挑战盒子
	public void CAShowChallengeBox() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Like CAShowRankList, the result is dropped; CAAsyncGetChallengeRecordList is the
				// form that returns the same challenge list to the game.
				dordeRexSDK.asyncGetChallengeList(new IConnectListener.DefaultJsonCallback() {
					public void onSuccess(String json) {

					}

					public void onError(String error) {

					}
				});
			}
		});
	}

	// 16.隐藏挑战盒子
	public void CAHideChallengeBox() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {

			}
		});
	}

	// 17.获取我的个人信息
	public String CAGetMyUserDetailInfo() {
		return this.dordeRexSDK.getSelfUserProfile();
	}

	// 18.获取其他用户的信息
	public void CAAsyncOtherUserInfo(final int callbackId, final int userId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// On success the third native argument is the user profile JSON; on failure the
				// same slot carries the error text.
				dordeRexSDK.asyncGetOtherUserProfile(userId, new DefaultJsonCallback() {
					@Override
					public void onError(String error) {
						CAAsyncOtherUserInfoCallBack(callbackId, false, error);
					}

					@Override
					public void onSuccess(String json) {
						CAAsyncOtherUserInfoCallBack(callbackId, true, json);
					}
				});
			}
		});
	}

	// 19.获取用户当前金币的数额
	public int CAGetCurrentCredit() {
		return dordeRexSDK.getCurCredit();
	}

	// 20.金币消耗
	public void CAAsyncConsumeCredit(final int callbackId, final int money, final String tag) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// money and tag go to the SDK as given; the SDK, not this method, decides whether
				// the balance is enough, and its answer returns through the callback.
				dordeRexSDK.asyncConsumeCredit(money, tag, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncConsumeCreditCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncConsumeCreditCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 21.异步送kv值
	public void CAAsyncSetUserKV(final int callbackId, final String key, final String value) {
		// Key and value are printed to standard output before the request is posted.
		System.out.println("设置自定义数据" + key + ":" + value);
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncSetKV(key, value, new IConnectListener.OnSetKVListener() {
					@Override
					public void onSuccess() {
						System.out.println("成功");
						// The listener's success has no payload, so an empty string fills the
						// third argument.
						CAAsyncSetUserKVCallback(callbackId, true, "");
					}

					@Override
					public void onError(String error) {
						System.out.println("失败" + error);
						CAAsyncSetUserKVCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 22.异步取kv值
	public void CAAsyncGetUserKV(final int callbackId, final String key) {
		System.out.println("获取自定义数据" + key);
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetKV(key, new IConnectListener.OnGetKVListener() {
					@Override
					public void onSuccess(String value) {
						System.out.println("成功" + value);
						// On success the third argument is the stored value, on failure the error
						// text, so the success flag decides how the game reads it.
						CAAsyncGetUserKVCallback(callbackId, true, value);
					}

					@Override
					public void onError(String error) {
						System.out.println("失败" + error);
						CAAsyncGetUserKVCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 23.异步检查是否使用免费复活
	public void CAAsyncIsUsedFreeRevive(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Same callback pattern as the others: callbackId is passed back unchanged, with
				// JSON on success and error text on failure.
				dordeRexSDK.asyncIsUsedFreeRevive(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncIsUsedFreeReviveCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncIsUsedFreeReviveCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 24.标记免费复活已使用
	public void CAAsyncMarkFreeReviveUsed(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncMarkFreeReviveUsed(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncMarkFreeReviveUsedCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncMarkFreeReviveUsedCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 25.异步刷新用户简略信息
	public void CAAsyncRefreshUserBrief(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncRefreshUserBrief(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncRefreshUserBriefCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncRefreshUserBriefCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 26.判断是否打开了排行榜
	public boolean CAIsRankingOpened() {
		return dordeRexSDK.isRankOpened();
	}

	// 27.异步获取排行榜
	public void CAAsyncRankList(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetRankList(new IConnectListener.OnGetRankListConnectListener() {

					@Override
					public void onSuccess(boolean isQualified, String jsonData) {
						// isQualified comes from the SDK's success; on error it is always reported
						// as false, so the game must look at the success flag first.
						CAAsyncRankListCallback(callbackId, true, isQualified, jsonData);
					}

					@Override
					public void onError(String error) {
						CAAsyncRankListCallback(callbackId, false, false, error);
					}
				});
			}
		});
	}

	// 28.判断是否有未提取的排行奖励
	public boolean CAHasUnclaimeRankingReward() {
		return dordeRexSDK.hasUnclaimedRankingReward();
	}

	// 29.获取排行普通奖励
	public void CAAsyncDrawRankReward(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.drawRankReward(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncDrawRankRewardCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncDrawRankRewardCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 30.获取排行炫耀奖励
	public void CAAsyncGetRankingAward(final int callbackId, final int rank) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetRankingReward(rank, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetRankingAwardCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetRankingAwardCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 31.获取排行更佳炫耀奖励
	public void CAAsyncGetRankingBetterAward(final int callbackId, final int rank) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetRankingBetterReward(rank, new OnGetRankingBetterRewardListener() {
					@Override
					public void onSuccess(boolean hasBetterReward, String jsonData) {
						// hasBetterReward is forwarded on success and forced to false on error.
						CAAsyncGetRankingBetterAwardCallback(callbackId, true, hasBetterReward, jsonData);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetRankingBetterAwardCallback(callbackId, false, false, error);
					}
				});
			}
		});
	}

	// 32.领取奖励并取结算列表
	public void CAAsyncTakeAwardsAndGetRankingList(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncTakeAwardsAndGetRankingList(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncTakeAwardsAndGetRankingListCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncTakeAwardsAndGetRankingListCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 33.获取挑战记录列表
	public void CAAsyncGetChallengeRecordList(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetChallengeList(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetChallengeRecordListCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetChallengeRecordListCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 34.发出挑战
	public void CAAsyncIntiveChallenge(final int callbackId, final int totalPoint, final String tag,
			final int receiver) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The SDK takes the receiver first, while the bridge takes it last: arguments
				// (totalPoint, tag, receiver) are passed as (receiver, totalPoint, tag).
				dordeRexSDK.asyncInviteChallenge(receiver, totalPoint, tag, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncIntiveChallengeCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncIntiveChallengeCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 35.接受挑战
	public void CAAsyncAcceptChallenge(final int callbackId, final int battleId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncAcceptChallenge(battleId, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncAcceptChallengeCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncAcceptChallengeCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 36.提交得分
	public void CAAsyncSubmitScore(final int callbackId, final int score) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncSubmitCombatScore(score, new IConnectListener.ResultListener() {
					@Override
					public void onSuccess(int isSuccess, String jsonData) {
						// The SDK's integer result goes into the last native argument; an error
						// sends 0 there along with the error text.
						CAAsyncSubmitScoreCallback(callbackId, true, jsonData, isSuccess);
					}

					@Override
					public void onError(String error) {
						CAAsyncSubmitScoreCallback(callbackId, false, error, 0);
					}
				});
			}
		});
	}

	// 37.获取用户当前状态
	public int CAGetUserBattleStatus() {
		return dordeRexSDK.getCurCombatState();
	}

	// 38.获取比赛回放
	public void CAAsyncGetChallengeRecord(final int callbackId, final int recordId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetChallengeRecord(recordId, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetChallengeRecordCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetChallengeRecordCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 39.推荐对手
	public void CAAsyncGetRecommendedTargets(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetRecommendedTargets(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetRecommendedTargetsCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetRecommendedTargetsCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 40.显示LBS界面
	public void CAShowLBSLayer(final int battleId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// battleId is forwarded as given to the LBS page.
				dordeRexSDK.showLBS(currentActivity, battleId);
			}
		});
	}

	// 41.隐藏LBS界面
	public void CAHideLBSLayer() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.hideLBS();
			}
		});
	}

	// 42.分享到各平台
	public void CAShareToSocial(final int callbackId, final String filePath, final String content, final String title) {
		System.out.println("分享内容：imagePath:" + filePath + "分享文字:" + content + "分享标题:" + title);
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The SDK's order is (title, content, filePath), the reverse of the bridge's
				// (filePath, content, title).
				dordeRexSDK.shareToSocial(currentActivity, title, content, filePath, new OnShareListener() {

					@Override
					public void onSuccess() {
						System.out.println("分享成功了啊");
						CAShareToSocialResult(callbackId, true);
					}

					@Override
					public void onFailed(String errMsg) {
						System.out.println("分享错误了啊：" + errMsg);
						CAShareToSocialResult(callbackId, false);
					}

					@Override
					public void onCancel() {
						System.out.println("分享取消了啊");
						// A cancel is reported exactly like a failure, so the game sees only false
						// and cannot tell the two apart.
						CAShareToSocialResult(callbackId, false);
					}
				});
			}
		});
	}

	// 43.分享到单一平台
	public void CAShareToOneSocial(final int callbackId, final String platform, final String title,
			final String content, final String filePath) {
		System.out.println("分享平台：Platform:" + platform + "分享内容：imagePath:" + filePath + "分享文字:" + content + "分享标题:" + title);
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Unlike CAShareToSocial, the bridge and SDK argument orders match here: platform,
				// title, content, filePath.
				dordeRexSDK.shareToOneSocial(currentActivity, platform, title, content, filePath,
						new OnShareListener() {

							@Override
							public void onSuccess() {
								System.out.println("分享成功了啊");
								CAShareToOneSocialCallback(callbackId, true);
							}

							@Override
							public void onFailed(String errMsg) {
								System.out.println("分享错误了啊：" + errMsg);
								CAShareToOneSocialCallback(callbackId, false);
							}

							@Override
							public void onCancel() {
								System.out.println("分享取消了啊");
								CAShareToOneSocialCallback(callbackId, false);
							}
						});
			}
		});
	}

	// 44.直接分享图片
	public void CASharePicture(final int callbackId, final String platform, final String filePath) {
		System.out.println("分享平台：Platform:" + platform + "分享内容：imagePath:" + filePath);
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Shares only the image at filePath to one platform; failure and cancel both reach
				// the game as false.
				dordeRexSDK.sharePicture(currentActivity, platform, filePath, new OnShareListener() {

					@Override
					public void onSuccess() {
						System.out.println("分享成功了啊");
						CASharePictureCallback(callbackId, true);
					}

					@Override
					public void onFailed(String errMsg) {
						System.out.println("分享错误了啊：" + errMsg);
						CASharePictureCallback(callbackId, false);
					}

					@Override
					public void onCancel() {
						System.out.println("分享取消了啊");
						CASharePictureCallback(callbackId, false);
					}
				});
			}
		});
	}

	// 45.是否安装了社交应用
	public boolean CAIsSocialAppInstall(String platform) {
		return dordeRexSDK.isSocialAppInstall(platform);
	}

	// 46.获取应用被分享的链接
	public String CAGetAppURL() {
		return dordeRexSDK.getAppURL();
	}

	// 47.是否开启设备推送功能
	public boolean CAIsDevicePushOpened() {
		return dordeRexSDK.isDevicePushOpened();
	}

	// 48.设置设备推送开关
	public void CASetDevicePushOnOff(boolean isOpen) {
		System.out.println("设置推送开关");
		// Only stores the switch in the SDK; no reply goes back to the game.
		dordeRexSDK.setDevicePushOnOff(isOpen);
	}

	// 49.清除所有已推送未打开的消息
	public void CACleanAllPush() {
		System.out.println("清除所有本地推送");
		dordeRexSDK.cleanAllPush();
	}

	// 50.延时推送
	public void CADelayPush(String tag, String title, String sendTime) {
		System.out.println("延时推送");
		// tag, title and sendTime are passed through as strings; the time format is whatever the
		// SDK's delayPush accepts.
		dordeRexSDK.delayPush(tag, title, sendTime);
	}

	// 51.定期推送
	public void CARepeatedPush(String tag, String title, final int dayOfMonth,
			final int weekday, final boolean isDaily, String time) {
		System.out.println("定期推送");
		// dayOfMonth, weekday and isDaily are handed to the SDK together; which of them applies is
		// the SDK's rule.
		dordeRexSDK.repeatedPush(tag, title, dayOfMonth, weekday, isDaily, time);
	}

	// 52.取消推送
	public void CACancelPush(String tag) {
		System.out.println("取消推送");
		// tag names which scheduled push to cancel, so it should match the tag given to
		// CADelayPush or CARepeatedPush.
		dordeRexSDK.cancelPush(tag);
	}

	// 53.获取推荐游戏列表
	public void CAAsyncGetRecommendGameList(final int callbackId, final int pageNumber) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// pageNumber goes to the SDK as given, for paging through the recommended list.
				dordeRexSDK.asyncGetRecommendGameList(pageNumber, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetRecommendGameListCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetRecommendGameListCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 54.展示推荐游戏
	public void CAShowRecommendGame() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.showRecommendGame(currentActivity);
			}
		});
	}

	// 55.异步获取广告（getAD）
	public void CAAsyncGetAD(final int callbackId, final String tag) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncGetAd(tag, new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetADCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetADCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 56.获取设备ID
	public String CAGetDeviceID() {
		return dordeRexSDK.getDeviceID();
	}

	// 57.获取语言设置
	public String CAGetLanguage() {
		return dordeRexSDK.getLangSettings();
	}

	// 58.获取远程的当前时间
	public void CAAsyncGetRemoteTime(final int callbackId) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The remote time returns as JSON in the callback; there is no synchronous form.
				dordeRexSDK.asyncGetRemoteTime(new DefaultJsonCallback() {
					@Override
					public void onSuccess(String json) {
						CAAsyncGetRemoteTimeCallback(callbackId, true, json);
					}

					@Override
					public void onError(String error) {
						CAAsyncGetRemoteTimeCallback(callbackId, false, error);
					}
				});
			}
		});
	}

	// 59.获取时区设置
	public int CAGetTimeZone() {
		return dordeRexSDK.getTimeZoneSettings();
	}

	// 60.异步加载外链图片
	public void CAAsyncLoadURLImage(final int callbackId, final String url) {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				dordeRexSDK.asyncLoadURIImage(url, new DordeRexSDK.OnImageLoadingListener() {

					@Override
					public void onLoadingComplete(boolean isSuccess, String filePath, String imageUrl) {
						// On failure filePath holds the error JSON; imageUrl is always the URL.
						CAAsyncLoadURLImageCallback(callbackId, isSuccess, filePath, imageUrl);
					}
				});
			}
		});
	}
	
	// ================== Divider Line ================== //

	// 1.评价游戏
	public void EvaluationGame() {
		// Try the store app first, then the store web page
		Intent marketIntent=new Intent(Intent.ACTION_VIEW); //Market
		marketIntent.setData(Uri.parse("market://details?id="+getPackageName()));
		// resolveActivity is checked first because startActivity on an intent that nothing can
		// handle throws ActivityNotFoundException.
		if(marketIntent.resolveActivity(getPackageManager()) != null){
			startActivity(marketIntent);
		}else{
			marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
			if(marketIntent.resolveActivity(getPackageManager()) != null){
				startActivity(marketIntent);
			}
			else
			{
				// Reached only when neither a store app nor a browser resolves the intent; the
				// user gets a toast and nothing is started.
				String noStoreMessage = isChinese ? "找不到应用商店或浏览器，去哪里评价呢？" : "Can not open store or browser?";
				showMsgToast(noStoreMessage);
			}
		}
	}

	// 2.直接进入游戏，不需要游戏列表
	public void CAGotoGame(final int gameId) {
		// Called on the caller's thread, unlike the page-showing methods, which post to the UI
		// thread.
		dordeRexSDK.gotoGame(gameId);
	}
	
	// 3.初始化Admob Banner广告
	public void ADSInitAdmobBanner() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Initilaize Admob Admob Banner
				AppActivity.this.bannerAdView = new AdView(currentActivity);
				// SMART_BANNER lets the ad take the screen width.
				AppActivity.this.bannerAdView.setAdSize(AdSize.SMART_BANNER);
				AppActivity.this.bannerAdView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));

				// Register call back listener.
				AdListener listener = new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
					}
					

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
					}
					
					@Override
					public void onAdOpened() {
						super.onAdOpened();
					}
					
					@Override
	                public void onAdLoaded() {
						super.onAdLoaded();
						// Of all the listener methods only a successful load reports to the game,
						// as the "ReceiveAdmobBanner" event.
						ADSEventBack("ReceiveAdmobBanner");
	                }
				};
				AppActivity.this.bannerAdView.setAdListener(listener);

				AppActivity.this.bannerAdView.loadAd(new AdRequest.Builder().build());

				// Shows Admob Banner
				FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// Pinned to the bottom-left of the content, on top of the game view; the view is
				// added at once and stays visible until ADSAdmobHideBanner runs.
				bannerLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
				currentActivity.addContentView(AppActivity.this.bannerAdView, bannerLayoutParams);
			}
		});
	}
	
	// 4.显示Admob Banner广告
	public void ADSAdmobShowBanner() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (AppActivity.this.bannerAdView != null) {
					// Shows Admob Banner
					AppActivity.this.bannerAdView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	// 5.隐藏Admob Banner广告
	public void ADSAdmobHideBanner() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (AppActivity.this.bannerAdView != null) {
					// GONE rather than INVISIBLE, so the hidden banner takes no layout space.
					AppActivity.this.bannerAdView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	// 6.初始化Admob 插屏广告
	public void ADSInitAdmobInterstitial() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Initilaize Admob Admob Interstitial
				AppActivity.this.interstitialAd = new InterstitialAd(currentActivity);
				AppActivity.this.interstitialAd.setAdUnitId(getString(R.string.admob_image_ad_unit_id));

				// The first ad is requested right after the object is built; addTestDevice tells
				// AdMob to serve test ads to that one registered device.
				AppActivity.this.interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("A818A26940133A87CD89788A5A7AF545")
						.build());

				AdListener listener = new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						// Set true once an ad is loaded; ADSIsAdmobInterstitialReady returns this
						// flag for the game to poll before showing.
						interstitialReady = true;
						ADSEventBack("ReceiveAdmobInterstitial");
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
						// Closing uses up the ad, so the flag is cleared and the next ad is
						// requested at once, before the close event goes to the game.
						interstitialReady = false;
						AdRequest adRequest = new AdRequest.Builder().addTestDevice("A818A26940133A87CD89788A5A7AF545")
								.build();
						interstitialAd.loadAd(adRequest);

						ADSEventBack("CloseAdmobInterstitial");
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						System.out.println("初始化全屏广告失败");
						// The guard keeps at most one retry pending: a failure at 0 s schedules a
						// rebuild at 5 s, and any further failure before then only logs.
						if (!interstitialRetrying) {
							interstitialRetrying = true;
							// The Timer task runs on the Timer's own background thread;
							// ADSInitAdmobInterstitial posts its work back to the UI thread, so
							// the new ad is still built there.
							new java.util.Timer().schedule(new java.util.TimerTask() {
								@Override
								public void run() {
									// Cleared before the rebuild so that a failure of the new ad
									// can schedule its own retry.
									interstitialRetrying = false;
									retryCount++;
									System.out.println("再次初始化全屏广告:" + retryCount);
									ADSInitAdmobInterstitial();
								}
							}, 5000);
						} else {
							System.out.println("已经在倒计时初始化全屏广告了" + retryCount);
						}
					}
				};
				// Register call back listener
				AppActivity.this.interstitialAd.setAdListener(listener);
			}
		});
	}
	
	// Intersititial switches
	public boolean interstitialReady = false;
	/**
	 * interstitialReady is true between onAdLoaded and onAdClosed; interstitialRetrying is true
	 * only while a 5-second retry is pending.
	 */
	public boolean interstitialRetrying = false;
	
	// 7.Admob插屏广告是否准备好
	public boolean ADSIsAdmobInterstitialReady() {
		return interstitialReady;
	}
	
	// 8.显示Interstitial广告
	public void ADSAdmobShowInterstitial() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Showing before an ad has loaded, or before init, does nothing and sends no
				// event, so the game should check ADSIsAdmobInterstitialReady first.
				if (AppActivity.this.interstitialAd != null && AppActivity.this.interstitialAd.isLoaded()) {
					AppActivity.this.interstitialAd.show();
				}
			}
		});
	}
	
	// 9.初始化Admob影片广告
	public void ADSInitAdmobVideo() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// MobileAds hands out one rewarded video instance per context; the listener is
				// attached before the first load request.
				rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(currentActivity);

				RewardedVideoAdListener videoAdListener = new RewardedVideoAdListener() {
					@Override
					public void onRewardedVideoAdLoaded() {
						// Read by ADSIsAdmobVideoReady; requestRewardedVideo sets it back to
						// false.
						videoReady = true;
						ADSEventBack("ReceiveAdmobVedio");
					}

					@Override
					public void onRewardedVideoAdOpened() {

					}

					@Override
					public void onRewardedVideoStarted() {

					}

					@Override
					public void onRewardedVideoAdClosed() {
						// The next video is requested first, which clears videoReady, and then
						// "CompletedAdmobVedio" is sent on every close; onRewarded is empty, so
						// the event does not depend on a reward being earned.
						requestRewardedVideo();
						ADSEventBack("CompletedAdmobVedio");
					}

					@Override
					public void onRewarded(RewardItem reward) {

					}

					@Override
					public void onRewardedVideoAdLeftApplication() {

					}

					@Override
					public void onRewardedVideoAdFailedToLoad(int errorCode) {
						// Each failure schedules one reload after 5000 ms, with no guard as the
						// interstitial has, so repeated failures each get their own timer.
						new java.util.Timer().schedule(new java.util.TimerTask() {
							@Override
							public void run() {
								requestRewardedVideo();
							}
						}, 5000);
					}
				};
				// Register call back listener
				rewardedVideoAd.setRewardedVideoAdListener(videoAdListener);

				requestRewardedVideo();
			}
		});
	}
	
	/**
	 * Used both at init and after each close or failure. videoReady is cleared at once, on the
	 * caller's thread, so readiness reads false from this call until the next
	 * onRewardedVideoAdLoaded; the load itself is posted to the UI thread because the timer path
	 * calls this from a background thread.
	 */
	private void requestRewardedVideo() {
		// Reset the boolean vaule.
		videoReady = false;
		
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle extras = new Bundle();
				// The extras bundle reaches the AdMob adapter through addNetworkExtrasBundle,
				// keyed by AdMobAdapter.class.
				extras.putBoolean("_noRefresh", true);
				rewardedVideoAd.loadAd(getString(R.string.admob_vedio_ad_unit_id), new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.addTestDevice("A818A26940133A87CD89788A5A7AF545").build());
			}
		});
	}
	
	// Video switches
	public boolean videoReady = false;

	// 10.Admob影片广告是否准备好
	public boolean ADSIsAdmobVideoReady() {
		return videoReady;
	}
	
	// 11.Admob开始播放影片
	public void ADSAdmobPlayVideo() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Same guard as the interstitial: playing before a video has loaded does nothing
				// and no event is sent.
				if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
					rewardedVideoAd.show();
				}
			}
		});
	}
	
	// Vungle Listener
    final EventListener vungleListener  = new EventListener(){

		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
	        // Only a fully watched video reports "CompletedVungleVedio"; the watched and duration
	        // times are not used.
	        if(isCompletedView){
	        	ADSEventBack("CompletedVungleVedio");
	        }
		}

		@Override
		public void onAdStart() {
		
		}

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
			
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			// Only the change to playable is reported, as "ReadyVungleVedio"; becoming unplayable
			// sends nothing.
			if(isAdPlayable)ADSEventBack("ReadyVungleVedio");
		}

		@Override
		public void onAdUnavailable(String reason) {
			
		}

    };
    
    // Vungle Pub
    final VunglePub vunglePub = VunglePub.getInstance();
	
    // 12.初始化Vungle插屏广告
	public void ADSInitVungle() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Register Listener
     			String appId = getString(R.string.vungle_vedio_ad_unit_id);
     			// init comes first, then the listener and the orientation setting, all on the UI
     			// thread.
     			vunglePub.init(currentActivity,appId);
     			vunglePub.setEventListeners(vungleListener);
     			vunglePub.getGlobalAdConfig().setOrientation(Orientation.autoRotate);
			}
		});
	}

	// 13.判断Vungle插屏广告是否准备就绪
	public boolean ADSIsVunleVedioReady() {
		// Asks Vungle directly each time instead of a cached flag, unlike the two AdMob ready
		// checks.
		return vunglePub.isAdPlayable();
	}
	
	// 14.播放Vungle插屏
	public void ADSVunglePlayVedio() {
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
               // No playability check is made here; the game is expected to call
               // ADSIsVunleVedioReady first.
               vunglePub.playAd();
			}
		});
	}
    
	// ================== Divider Line ================== //
	// Check if network is available.
	public boolean isNetworkAvailable() {
		boolean ret= false;
		// Goes through the application context, so the check does not depend on the activity's own
		// context.
		ConnectivityManager connectivityManager = (ConnectivityManager) currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivityManager != null)
		{
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if(info!=null && info.length>0)
			{
				// Returns true at the first network in CONNECTED state; with Wi-Fi down and mobile
				// data connected, the scan reaches mobile and returns true. An empty or null list
				// leaves ret false.
				for(int i=0;i<info.length;i++)
				{
					if(info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						ret=true;
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	// 1.Google Play 初始化
	public void PurchaseInit(){
		// If it's NULL.
		if(billingHelper == null)
		{
			// onDestroy sets the helper to null, so it is rebuilt with the same key here; setup
			// then starts on whichever helper is present, and a failure is only logged.
			billingHelper = new BillingHelper(this, getString(R.string.google_purchase_key));
		}
		
		// Initialize Google Play Services.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d("TinyColoroad", "Problem setting up In-app Billing: " + result);
				}
			}
		});
	}
	
	// 2.Google Play 购买商品 Id是商品ID
	public void PurchaseBuy(final String id){
		// When setup is not done the request is dropped: the user sees a tip and setup restarts,
		// and the game must call PurchaseBuy again for the purchase to happen.
		if(billingHelper==null || !billingHelper.isSetupDone())
		{
			tipGoogleServerNotReady();
			PurchaseInit();
		}
		else if(billingHelper.isAsyncInProgress())
		{
			tipGooglePlayIsBusy();
		}
		else
		{	
			System.out.println("启动购买流程");
			try {
				// 10001 is the request code the purchase activity answers with; onActivityResult
				// hands it to handleActivityResult, which completes this flow.
				billingHelper.launchPurchaseFlow(this, id, 10001, new BillingHelper.PurchaseFinishedListener() {
							public void onPurchaseFinished(IabResult result, final Purchase info) {
								System.out.println("购买流程完成");
								if (result.isSuccess()) {
									System.out.println("购买成功");
									// A consumable is consumed right away and its PurchaseResult
									// comes from the consume callback; anything else reports
									// success at once with the id the game asked for.
									if(QueryGoodsConsumable(info.getSku()))
									{
										PurchaseConsume(info,false);
									}
									else
									{
										PurchaseResult(true,false,id);
									}
								} else {
									// A failed purchase only shows a dialog holding the result
									// text; no PurchaseResult goes back to the game on this path.
									System.out.println("购买失败" + result);
									String title = isChinese ? "提示" : "Tip";
									String message = isChinese ? "交易失败!" : "Transaction is failed!";
									message += "\n[" + result + "]";
									showMessage(title, message);
								}
							}
						});
			} catch (IabException e) {
				e.printStackTrace();
				tipGooglePlayError();
			}
		}
	}
	
	// 3.Google Play 恢复购买的消耗类商品，非消耗类给Value为true
	public void PurchaseRestore(){
		if(billingHelper==null || !billingHelper.isSetupDone())
		{
			tipGoogleServerNotReady();
			PurchaseInit();
		}
		else if(billingHelper.isAsyncInProgress())
		{
			tipGooglePlayIsBusy();
		}
		else
		{
			showMsgToast(isChinese ? "开始恢复..." : "Start to restore...");
			final List<String> comsumedSKus;
			// Get skus
			String[] strings = getResources().getStringArray(R.array.Consume);
			comsumedSKus = new ArrayList<String>();
			for (int i = 0; i < strings.length; ++i) {
				comsumedSKus.add(strings[i]);
			}
			final List<String> permanentSKus;
			// Get skus
			strings = getResources().getStringArray(R.array.Permanent);
			permanentSKus = new ArrayList<String>();
			for (int i = 0; i < strings.length; ++i) {
				permanentSKus.add(strings[i]);
			}
			final List<String> subscribeSKus;
			// Get skus
			strings = getResources().getStringArray(R.array.Subscribe);
			subscribeSKus = new ArrayList<String>();
			for (int i = 0; i < strings.length; ++i) {
				subscribeSKus.add(strings[i]);
			}
			// The union of all three lists is queried in one request, and each list is then
			// checked on its own against the inventory.
			final List<String> allSKus = new ArrayList<String>();
			allSKus.addAll(comsumedSKus);
			allSKus.addAll(permanentSKus);
			allSKus.addAll(subscribeSKus);
			
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The first argument is false here and true in PurchaseQueryPrice, the
						// caller that reads SkuDetails from the result.
						billingHelper.queryInventoryAsync(false, allSKus, null, new BillingHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								// A failed query or an empty inventory ends with a toast and no
								// PurchaseResult call at all.
								if (result.isFailure()) {
									System.out.println("查询请求失败了咯");
									String msg = isChinese ? "恢复失败!" : "Failure to restore!";
									showMsgToast(msg);
									return;
								}
								System.out.println("查询请求成功");
								if (inv == null) {
									System.out.println("查询成功，然而并没有什么商品咯");
									String msg = isChinese ? "没有可恢复商品!" : "Nothing can be restored.!";
									showMsgToast(msg);
									return;
								}
								// Each owned permanent SKU gets one PurchaseResult(true, true,
								// sku); with Permanent = ["a", "b"] and only "b" owned, exactly
								// one call for "b" is made, and none when nothing is owned.
								for(int i = 0;i<permanentSKus.size();i++){
									if(inv.hasPurchase(permanentSKus.get(i))){
										System.out.println("恢复商品"+permanentSKus.get(i));
										PurchaseResult(true,true,permanentSKus.get(i));
									}	
								}
								for(int i = 0;i<subscribeSKus.size();i++){
									if(inv.hasPurchase(subscribeSKus.get(i))){
										System.out.println("恢复商品"+subscribeSKus.get(i));
										PurchaseResult(true,true,subscribeSKus.get(i));
									}
								}
								// An owned consumable was bought but never consumed. Each is
								// consumed now, one after another, and its PurchaseResult comes
								// from the consume callback with isRestore true.
								restoreConsumes.clear();
								for(int i = 0;i<comsumedSKus.size();i++){
									if(inv.hasPurchase(comsumedSKus.get(i))){
										System.out.println("尝试消耗异常的消耗类商品"+comsumedSKus.get(i));
										// Consume it.
										Purchase info = inv.getPurchase(comsumedSKus.get(i));
										restoreConsumes.add(info);
									}
								}
								// Starts the consume chain with the first item; each consume
								// callback takes the next. Owning c1 and c2 gives the list [c1,
								// c2]: c1 is removed and consumed, its callback removes and
								// consumes c2, and the empty list then ends the chain.
								if (!restoreConsumes.isEmpty()) {
									PurchaseConsume(restoreConsumes.remove(0), true);
								}
								// The toast is shown right after the first consume is started,
								// before any consume has finished.
								String msg = isChinese ? "恢复完成!" : "Complete the restore!";
								showMsgToast(msg);
							}
						});
					} catch (IabException e) {
						e.printStackTrace();
						tipGooglePlayError();
					}
				}
			});
		}
	}
	
	// 4.消耗内购商品，非恢复购买调用fales
	public void PurchaseConsume(final Purchase info,final boolean isRestore){
		// If the helper is not ready or busy when a restore chain reaches this guard, the chain
		// stops there and the remaining items wait in restoreConsumes until the next restore
		// clears them.
		if(billingHelper==null || !billingHelper.isSetupDone())
		{
			tipGoogleServerNotReady();
			PurchaseInit();
		}
		else if(billingHelper.isAsyncInProgress())
		{
			tipGooglePlayIsBusy();
		}
		else
		{
			currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						billingHelper.consumeAsync(info, new BillingHelper.ConsumeFinishedListener(){
							public void onConsumeFinished(Purchase purchase, IabResult result){
								// Success and failure both report with the SKU from the consumed
								// purchase, carrying the isRestore flag the call was made with.
								if(result.isSuccess()){
									System.out.println("消耗"+purchase.getSku()+"成功了");
									PurchaseResult(true,isRestore,purchase.getSku());
								}else{
									System.out.println("消耗"+purchase.getSku()+"失败了，卧槽");
									PurchaseResult(false,isRestore,purchase.getSku());
								}
								// Only restore consumes advance the list; a consume started from
								// PurchaseBuy passes false and never takes items from
								// restoreConsumes.
								if (isRestore && !restoreConsumes.isEmpty()) {
									PurchaseConsume(restoreConsumes.remove(0), true);
								}
							}
						});
					} catch (IabException e) {
						e.printStackTrace();
						tipGooglePlayError();
					}
				}
			});	
		}
	}
	
	// 5.判断该商品是否为消耗类 id为商品id
	public boolean QueryGoodsConsumable(String id){
		// A linear, case-sensitive scan of the Consume array: with Consume = ["x"], "x" gives true
		// and "X" gives false. id must be non-null since equals is called on it.
		boolean consumable = false;
		// Get skus
		String[] strings = getResources().getStringArray(R.array.Consume);
		System.out.println("商品数量:"+ strings.length);
		for (int i = 0; i < strings.length; ++i) {
			if (id.equals(strings[i])) {
				consumable = true;
				break;
			}
		}
		return consumable;
	}
	
	// 6.查询商品列表 json是商品列表
	public void PurchaseQueryPrice(final String json){
		if(billingHelper==null || !billingHelper.isSetupDone())
		{
			tipGoogleServerNotReady();
			PurchaseInit();
		}
		else if(billingHelper.isAsyncInProgress())
		{
			tipGooglePlayIsBusy();
		}
		else
		{
			try {
				System.out.println("查询商品:"+json);
				// The input must look like {"Items":["sku1","sku2"]}; a missing "Items" or a
				// non-string entry throws JSONException and the game gets an empty reply.
				final JSONObject jsonObj = new JSONObject(json);
				final JSONArray items = jsonObj.getJSONArray("Items");
				final ArrayList<String> productIds = new ArrayList<String>();
				for(int i=0;i<items.length();i++){
					productIds.add(items.getString(i));
				}
				
				currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Checked again on the UI thread because another billing call may have
						// started between posting and running; the game gets an empty reply rather
						// than none.
						if(billingHelper.isAsyncInProgress()){
							System.out.println("查询请求正在进行");
							PurchaseQueryCallback("");
							return;
						}
						try {
							billingHelper.queryInventoryAsync(true,productIds,null,new BillingHelper.QueryInventoryFinishedListener(){
								public void onQueryInventoryFinished(IabResult result, Inventory inv){
									if(result.isSuccess()){
										JSONObject productReply = new JSONObject();									
										JSONArray infoArray = new JSONArray();
										try {
											productReply.put("ProductInfo", infoArray);
											// Items are walked in request order and those the
											// inventory has no details for are skipped, so the
											// reply may hold fewer entries than asked for, down to
											// an empty ProductInfo array.
											for(int i=0;i<items.length();i++){								
												if(!inv.hasSkuDetails(items.getString(i))) {
													continue;
												}
												// Initialize.
												SkuDetails info = inv.getSkuDetails(items.getString(i));
												// Add detail informations.
												JSONObject infoObj = new JSONObject();
												infoObj.put("ID", info.getSku());
												// Prices come in micro-units: 990000 micros gives
												// 0.99. PriceString keeps the store's formatted text
												// with its currency.
												infoObj.put("Price",info.getPriceAmountMicros()/1000000.0);
												infoObj.put("PriceString",info.getPrice());
												infoArray.put(infoObj);
											}
											
											System.out.println("查询成功:"+productReply.toString());
											PurchaseQueryCallback(productReply.toString());
										} catch (JSONException e) {
											e.printStackTrace();
											System.out.println("查询请求回调");
											// Every failure path inside this query replies with an
											// empty string, so the game should treat "" as no
											// data.
											PurchaseQueryCallback("");
										}
									}else{
										System.out.println("查询商品列表失败:"+json);
										PurchaseQueryCallback("");
									}
								}
							});
						} catch (IabException e) {
							e.printStackTrace();
							tipGooglePlayError();
						}
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();			
				System.out.println("查询请求参数错误");
				PurchaseQueryCallback("");
			}
		}
	}
	
	
	//================== Divider Line ==================//
	// 退出游戏
	public void exitGame(){
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// English strings are the defaults and isChinese swaps all four texts, with the
				// app name taken from resources in both.
				String appName = getString(R.string.app_name);
				String title = "Tips";
				String msg = "Exit the " + appName + "?";
				String yes = "Yes";
				String no = "No";
				if (isChinese) {
					title = "提示";
					msg = "确定要离开" + appName + "吗？";
					yes = "是";
					no = "否";
				}
				// Alert dialog.
				new AlertDialog.Builder(AppActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(title)
						.setMessage(msg).setIcon(R.drawable.icon)
						.setPositiveButton(yes, new DialogInterface.OnClickListener() {
							// Yes logs the exit with AppLogger, finishes the activity and then
							// ends the process with status 0.
							public void onClick(DialogInterface dialog, int whichButton) {
								// Log
								AppLogger.onExit();
								// Exit
								currentActivity.finish();
								System.exit(0);
							}
						}).setNegativeButton(no, new DialogInterface.OnClickListener() {
							// No only dismisses the dialog and the game goes on running.
							public void onClick(DialogInterface dialog, int whichButton) {
								// Do nothing.
							}
						}).create().show();
			}
		});
	}
		
	// Google Play is not ready.
	public void tipGoogleServerNotReady() {
		// The three tip methods differ only in their text; each goes through showMessage, so any
		// thread may call them.
		String title = isChinese ? "提示" : "Tip";
		String info = isChinese ? "Google Play Services 未找到！请稍后再试。" : "Google Play Services is missing! Please try again later.";
		showMessage(title, info);
	}

	// Google Play is busy.
	public void tipGooglePlayIsBusy() {
		String title = isChinese ? "提示" : "Tip";
		String info = isChinese ? "Google Play Services 正忙！请稍后再试。" : "Google Play Services is busy! Please try again later.";
		showMessage(title, info);
	}

	// Google Play throws a error.
	public void tipGooglePlayError() {
		String title = isChinese ? "提示" : "Tip";
		String info = isChinese ? "Google Play Services 错误！请稍后再试。" : "Google Play Services encountered an error! Please try again later.";
		showMessage(title, info);
	}
	
	// Show messages
	public void showMessage(final String title, final String message){
		// Posted to the UI thread because these dialogs are often raised from billing and timer
		// callbacks; the null listener on the button just dismisses the dialog.
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Get confirm string.
				final String confirm = isChinese ? "确定" : "OK";
				new AlertDialog.Builder(currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(title)
						.setMessage(message).setPositiveButton(confirm, null).show();
			}
		});
	}
	
	// Message Toast 
	private Toast toast = null;    	
	/**
	 * One Toast is kept and reused, so a new message replaces the text of the one showing instead
	 * of queueing behind it; it is made with the application context and centred.
	 */
	public void showMsgToast(final String msg){ 
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (toast == null){
					toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0);
				} else{
					toast.setText(msg);
				}
				
				toast.show(); 
			}
		});
	}
	
	// ================== Divider Line ================== //
	
	public static native void CAEventLoginStateChanged(int loginState);
	
	/**
	 * The natives below are the game's side of the bridge, implemented in native code; each one is
	 * called from Java when an SDK, ad or billing event ends.
	 */
	public static native void CAEventCloseUserCenter();
		
	public static native void CAEventCreditChanged(int newCredit);
	
	public static native void CAEventReceivePush(String pageName, String pageParam);
	
	public static native void CAEventCloseLBSByChallenge(int battleId);
		
	public static native void CAEventShakeFindUser(String data);
	
	public static native void CAEventDefaultPageAcceptedChallenge(String data);
	
	public static native void CAEventDefaultPageInvitedChallenge(String data);
		
	/**
	 * functionId is the callbackId the game passed in; the string is the result JSON when
	 * isSuccess is true and the error text when false.
	 */
	public static native void CAAsyncOtherUserInfoCallBack(int functionId,boolean isSuccess,String jsonUserInfo);
	
	public static native void CAAsyncConsumeCreditCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncSetUserKVCallback(int functionId, boolean isSuccess, String error);
	
	public static native void CAAsyncGetUserKVCallback(int functionId, boolean isSuccess, String resultOrError);
	
	public static native void CAAsyncIsUsedFreeReviveCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncMarkFreeReviveUsedCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncRefreshUserBriefCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncRankListCallback(int functionId, boolean isSuccess,boolean isQualified, String jsonData);
	
	public static native void CAAsyncDrawRankRewardCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncGetRankingAwardCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncGetRankingBetterAwardCallback(int functionId, boolean isSuccess,boolean hasAward,String jsonError);
	
	public static native void CAAsyncTakeAwardsAndGetRankingListCallback(int functionId, boolean isSuccess,String jsonError);
	
	public static native void CAAsyncGetChallengeRecordListCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncIntiveChallengeCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncAcceptChallengeCallback(int functionId, boolean isSuccess, String jsonError);
	
	/**
	 * The last argument carries the integer from the SDK's ResultListener, and 0 when the request
	 * failed.
	 */
	public static native void CAAsyncSubmitScoreCallback(int functionId, boolean isSuccess, String jsonError,int isBetterThanReceiver);
	
	public static native void CAAsyncGetChallengeRecordCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAAsyncGetRecommendedTargetsCallback(int functionId, boolean isSuccess, String jsonError);
	
	public static native void CAShareToSocialResult(int functionId, boolean isSuccess);
	
	public static native void CAShareToOneSocialCallback(int functionId, boolean isSuccess);
	
	public static native void CASharePictureCallback(int functionId, boolean isSuccess);
	
	public static native void CAAsyncGetRecommendGameListCallback(int functionId, boolean isSuccess,String jsonError);
	
	public static native void CAAsyncGetADCallback(int functionId,boolean isSuccess,String jsonError);
	
	public static native void CAAsyncGetRemoteTimeCallback(int functionId, boolean isSuccess, String jsonError);
	
	/**
	 * On success filePath is the local image file; imageUrl is always the requested URL, so the
	 * game can match replies to images.
	 */
	public static native void CAAsyncLoadURLImageCallback(int functionId, boolean isSuccess,String filePath, String imageUrl);
	
	/**
	 * Ad events use fixed names: ReceiveAdmobBanner, ReceiveAdmobInterstitial,
	 * CloseAdmobInterstitial, ReceiveAdmobVedio, CompletedAdmobVedio, ReadyVungleVedio and
	 * CompletedVungleVedio.
	 */
	public static native void ADSEventBack(String eventName);
	
	/**
	 * Receives the ProductInfo JSON built in PurchaseQueryPrice, or an empty string on a bad
	 * request, a busy helper or a failed query.
	 */
	public static native void PurchaseQueryCallback(String json);
	
	/**
	 * id is the product the game asked for in a direct non-consumable buy, and the SKU from the
	 * purchase in restore and consume paths.
	 */
	public static native void PurchaseResult(boolean result,boolean isRestore,String id); //isRestore为true表示是恢复先前的购买
    
	// ================== Divider Line ================== //
}
