/*
 * Drives the shake screen. It asks the server whether shake rewards exist, shows either the reward
 * panel or the no-reward text, and starts or stops the given detector to match. While searching it
 * animates a phone icon, then slides in either a found user's card or a no-user message. A coin
 * amount set from outside is shown in a dialog once the user card has faded in, and then cleared.
 * The shaking flag controls the looping phone animation: startSearch sets it, the result and stop
 * paths clear it, and loopCellphoneAnim repeats only while it is set.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.util.ViewAnimator;

class ShakeView extends BaseView implements View.OnClickListener {
  /**
   * Sentinels for pendingCoins. NO_PENDING means no dialog, REWARD_TIP_CODE shows tip text instead
   * of an amount, and any other value is shown as a coin count.
   */
  public static final int NO_PENDING = -1;

  public static final int REWARD_TIP_CODE = -2;
  private boolean shaking;
  private View userLayout;
  private TextView noUserText;
  private ImageView gameIcon;
  private TextView gameDesc;
  private TextView receiveText;
  private RelativeLayout challengeButton;
  private int pendingCoins;
  private LoginDialog rewardDialog;

  public ShakeView(SdkContext host) {
    super(host);
    shaking = false;
    pendingCoins = NO_PENDING;
  }

  @Override
  protected void setup(Context context) {
    LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_shake, this);

    userLayout = findViewById(R.id.layout_user);
    noUserText = (TextView) findViewById(R.id.tv_no_user);
    gameIcon = (ImageView) findViewById(R.id.iv_game_icon);
    gameDesc = (TextView) findViewById(R.id.tv_game_desc);
    receiveText = (TextView) findViewById(R.id.tv_receive);
    challengeButton = (RelativeLayout) findViewById(R.id.btn_challenge);
    challengeButton.setOnClickListener(this);
    DialogHelper.applyFeatureState(challengeButton, 1);

    // Initially only the game info is shown; INVISIBLE keeps the user card's layout space while it
    // is hidden.
    receiveText.setVisibility(GONE);
    noUserText.setVisibility(GONE);
    userLayout.setVisibility(INVISIBLE);

    // The host app's icon is preferred, with the default user drawable as a fallback when it is
    // unavailable.
    Drawable gameIconDrawable = DeviceUtil.getAppIcon(getContext());
    if (gameIconDrawable != null) {
      ImageLoader2.displayDrawable(getContext(), gameIconDrawable, gameIcon);
    } else {
      imageLoader.displayImage("drawable://" + R.drawable.dorderex_sdk_home_icon_default_user,
          gameIcon,
          displayOptions);
    }
  }

  public void shake(final ShakeDetector detector) {
    // Both panels stay hidden while the request is pending; setRewardVisible makes one of them
    // visible again.
    findViewById(R.id.tv_no_reward).setVisibility(View.GONE);
    findViewById(R.id.layout_shake).setVisibility(View.GONE);
    ServerApi.hasShakeReward(host, new IConnectListener.OnConnectListener() {
      @Override
      public void onSuccess(Object result) {
        ((LBSActivity) getContext()).hideLoadingIfDone();
        Agentd.LCHasShakeReward lcHasShakeReward = (Agentd.LCHasShakeReward) result;
        setRewardVisible(lcHasShakeReward.gameReward);
        setReceiveVisible(lcHasShakeReward.rewardMax);
        setDesc(lcHasShakeReward.description);
        settings.setGameDesc(lcHasShakeReward.description);
        // The detector runs only while a game reward is offered.
        if (detector != null) {
          if (!lcHasShakeReward.gameReward) {
            detector.stop();
          } else {
            detector.start();
          }
        }
        settings.setGameReward(lcHasShakeReward.gameReward);
        settings.setHasShakeReward(lcHasShakeReward.hasReward);
        settings.setMaxReward(lcHasShakeReward.rewardMax);
        // Success records true here, and the error path records false.
        settings.setShake(true);
      }

      @Override
      public void onError(String error) {
        ((LBSActivity) getContext()).hideLoadingIfDone();
        setRewardVisible(false);
        if (detector != null) {
          detector.stop();
        }
        settings.setShake(false);
        ToastUtil.showCAToast(getContext(), error);
      }
    });
  }

  public void setRewardVisible(boolean visible) {
    if (visible) {
      findViewById(R.id.tv_no_reward).setVisibility(View.GONE);
      findViewById(R.id.layout_shake).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.tv_no_reward).setVisibility(View.VISIBLE);
      findViewById(R.id.layout_shake).setVisibility(View.GONE);
    }
  }

  public void showShakeResult(final Agentd.LCShake shake) {
    // Passing false ends the search loop at its next animation end. The card content stays
    // invisible until the slide finishes and bindUser fills it in.
    resetShake(false);
    findViewById(R.id.tv_shake).setVisibility(GONE);
    noUserText.setVisibility(GONE);
    findViewById(R.id.layout_user_content).setVisibility(INVISIBLE);

    ViewAnimator.slideUpIn(userLayout, new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        bindUser(shake);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    userLayout.setVisibility(VISIBLE);

    userLayout.setOnClickListener(this);
    // Replaces the plain click listener set in setup: it plays the click sound, then opens this
    // result's target.
    challengeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ShakeView.this.onClick(v);
        openTarget(shake);
      }
    });
  }

  private void openTarget(Agentd.LCShake shake) {
    // With the default page, an info dialog is built from the shake data; otherwise only the
    // target is forwarded.
    if (SdkConfig.getInstance().isUseDefaultPage()) {
      DialogHelper.showInfoDialog(host,
          shake.target,
          shake.nickname,
          shake.icon,
          shake.gender,
          -1,
          null);
    } else {
      sendChallengeClick(shake.target);
    }
  }

  private void bindUser(final Agentd.LCShake shake) {
    View userContent = findViewById(R.id.layout_user_content);
    ImageView user = (ImageView) findViewById(R.id.iv_user);
    TextView userName = (TextView) findViewById(R.id.tv_user);
    ImageView sex = (ImageView) findViewById(R.id.iv_sex);
    TextView distance = (TextView) findViewById(R.id.tv_distance);
    String noName = getContext().getString(R.string.dorderex_sdk_default_name);
    userName.setText((TextUtils.isEmpty(shake.nickname) ? noName : shake.nickname));
    // The distance is shown with an "m" suffix, so 120 becomes "120m".
    distance.setText(shake.distance + "m");
    imageLoader.displayImage(shake.icon, user, displayOptions);
    setGenderIcon(shake.gender, sex);
    ViewAnimator.fadeInWithListener(userContent, new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The coin dialog waits until the card has finished fading in.
        showCoinDialog();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  public void setPendingCoins(int numCoins) {
    this.pendingCoins = numCoins;
  }

  private void showCoinDialog() {
    // Guarded so that each setPendingCoins call produces at most one dialog.
    if (pendingCoins == NO_PENDING) return;
    rewardDialog = new LoginDialog(host);
    rewardDialog.showSingleButton();
    rewardDialog.setConfirmText(getResources().getString(R.string.dorderex_sdk_ok));
    if (pendingCoins == REWARD_TIP_CODE) {
      rewardDialog.setMessage(getResources().getString(R.string.dorderex_sdk_shake_reward_tip));
    } else {
      rewardDialog.setCoinsEnabled(true);
      rewardDialog.showCoinGuestCredit(
          getResources().getString(R.string.dorderex_get_ca_coin),
          pendingCoins);
    }
    rewardDialog.show();

    // Cleared so that later results do not show the same reward again.
    pendingCoins = NO_PENDING;
  }

  public void showNoUser() {
    resetShake(false);
    findViewById(R.id.tv_shake).setVisibility(GONE);
    ViewAnimator.slideUpFadeIn(noUserText);
    noUserText.setVisibility(VISIBLE);
    userLayout.setVisibility(INVISIBLE);
  }

  public void startSearch() {
    // The flag is set to true before the animation starts so that the loop's end handler keeps
    // repeating it. Any earlier reward dialog is dismissed.
    resetShake(true);
    noUserText.setVisibility(GONE);
    userLayout.setVisibility(INVISIBLE);
    findViewById(R.id.tv_shake).setVisibility(VISIBLE);
    ((TextView) findViewById(R.id.tv_shake)).setText(R.string.dorderex_sdk_searching);
    if (rewardDialog != null) {
      rewardDialog.dismiss();
    }
    animateSearchIcon();
  }

  public void setReceiveVisible(boolean visible) {
    if (visible) {
      receiveText.setVisibility(View.VISIBLE);
    } else {
      receiveText.setVisibility(View.GONE);
    }
  }

  public void setIconRes(int res) {
    imageLoader.displayImage("drawable://" + res, gameIcon);
  }

  public void setIconUrl(String url) {
    imageLoader.displayImage(url, gameIcon);
  }

  public void setDesc(String desc) {
    // An empty description keeps the previous text.
    if (!TextUtils.isEmpty(desc)) {
      gameDesc.setText(desc);
    }
  }

  private void animateSearchIcon() {
    // The wiggle plays the shake sound as it starts, then hands off to the looping two-frame
    // animation.
    ViewAnimator.wiggle(findViewById(R.id.iv_cellphone), new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        SdkActivity sdkActivity = ((SdkActivity) getContext());
        sdkActivity.playSound(SoundPlayer.SOUND_SHAKE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        loopCellphoneAnim();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  public void stopShake() {
    resetShake(false);
  }

  /**
   * Clears and hides both phone frames and sets the flag that decides whether the loop continues.
   */
  private void resetShake(boolean shake) {
    findViewById(R.id.iv_cellphone1).clearAnimation();
    findViewById(R.id.iv_cellphone1).setVisibility(GONE);
    findViewById(R.id.iv_cellphone2).clearAnimation();
    findViewById(R.id.iv_cellphone2).setVisibility(GONE);
    shaking = shake;
  }

  @Override
  public void onClick(View v) {
    // Every click routed here, including clicks on the user card and the challenge button, records
    // event SOUND_BTN.
    SdkActivity sdkActivity = ((SdkActivity) getContext());
    sdkActivity.playSound(SoundPlayer.SOUND_BTN);
  }

  public boolean isShaking() {
    return shaking;
  }

  public void loopCellphoneAnim() {
    ViewAnimator.fadeInThenSwap(
        findViewById(R.id.iv_cellphone1),
        findViewById(R.id.iv_cellphone2),
        new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Calling stopShake mid-animation lets the current run finish, and the loop stops at
            // its end.
            if (shaking) {
              loopCellphoneAnim();
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });
  }
}
