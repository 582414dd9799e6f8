/*
 * A ranking dialog that sizes its body to the screen, shows the user's credit and switches title
 * and sections by mode. A countdown started by startCountDown shows the time left and, when it
 * ends, fetches rankings and rewards into onRankDataLoaded. That method picks last-week or ranking
 * mode from the data, lets a subclass fill the list through onRankDataReady, shows the dialog,
 * refreshes the challenge badge and may open a daily reward dialog. A static sInstance holds the
 * newest dialog, and dismiss cancels the countdown and clears that reference.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.CountdownHelper;
import com.dorderex.sdk.android.code.util.DensityUtil;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.AnimatedDialog;
import com.dorderex.sdk.android.code.widget.ResizeView;

import java.util.List;

/**
 * 排行榜
 */
class RankDialog extends AnimatedDialog implements View.OnClickListener, ResizeView.OnResizeListener {
  /**
   * Modes are read by updateModeViews: MODE_DEFAULT changes nothing there, and the negative modes
   * set the title and show or hide sections.
   */
  public static final int MODE_DEFAULT = 0;
  public static final int MODE_LAST_WEEK = -1;
  public static final int MODE_RANKING = -2;
  public static final int MODE_CHALLENGE_BOX = -3;

  protected Context context;

  protected TextView titleText;
  protected View closeButton;
  private RelativeLayout dialogBody;
  private ResizeView resizeView;
  protected ImageButton helpButton;
  protected Button newOpponentButton;
  protected ListView listView;
  protected TextView timeText;
  protected TextView totalText;
  private View challengeTotalLayout;
  protected ImageListAdapter adapter;
  private CountdownHelper countDownTimer;
  protected int mode = MODE_DEFAULT;
  /**
   * Each constructor call overwrites this and its own dismiss clears it, so getInstance returns the
   * most recently built dialog until that one is dismissed.
   */
  private static RankDialog sInstance;
  /**
   * Filled by the last successful refreshChallengeBadge and passed on when the challenge badge is
   * clicked; null until then.
   */
  private List<Agentd.ACChallengeHistory> challenges;

  public RankDialog(SdkContext sdkContext) {
    this(sdkContext, MODE_DEFAULT);
  }

  public RankDialog(SdkContext sdkContext, int mode) {
    super(sdkContext, R.style.CASDK_Rank_Anim);
    // Assigned before initViews runs, so getInstance already returns this dialog while its views
    // are being built.
    sInstance = this;
    this.context = sdkContext.getActivity();
    this.mode = mode;
    // initViews and updateModeViews read the context and mode fields, so both must be assigned
    // before this call.
    initViews(context);
  }

  private void initViews(Context context) {
    setContentView(LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_default_list_dialog, null));
    resizeView = findViewById(R.id.parent);
    dialogBody = findViewById(R.id.layout_dialog_body);

    titleText = findViewById(R.id.tv_title);
    closeButton = findViewById(R.id.ibtn_close);
    helpButton = findViewById(R.id.ibtn_help);
    listView = findViewById(R.id.listView);
    timeText = findViewById(R.id.tv_time);
    totalText = findViewById(R.id.tv_total);
    challengeTotalLayout = findViewById(R.id.layout_challenge_total);
    newOpponentButton = findViewById(R.id.btn_get_new_opponent);
    // Layout changes come back through onResize, which recomputes the body size.
    resizeView.setCallBack(this);

    closeButton.setOnClickListener(this);
    helpButton.setOnClickListener(this);
    newOpponentButton.setOnClickListener(this);
    challengeTotalLayout.setOnClickListener(this);

    resizeBody();
    // The badge starts hidden; only refreshChallengeBadge makes it visible, and only when the count
    // is above zero.
    findViewById(R.id.layout_total).setVisibility(View.INVISIBLE);
    DialogHelper.setEmptyHint(context, listView);
    updateCoinText();
    updateModeViews();
  }

  /**
   * 对话框动态适配
   */
  private void resizeBody() {
    // The body gets the width and height from wh[0] and wh[1] and is centred in the parent;
    // onResize repeats this when the layout changes.
    int[] wh = DensityUtil.getDialogSize(getContext());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wh[0], wh[1]);
    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    dialogBody.setLayoutParams(params);
  }

  protected void updateCoinText() {
    TextView coinText = findViewById(R.id.tv_coin);
    // Reads the credit from the current user info on each call, so calling it after a refresh
    // shows the new value.
    coinText.setText("" + sdkContext.getUserInfo().credit);
  }

  private void updateModeViews() {
    // Only these three modes change views here, and later calls never restore what an earlier call
    // hid. For example, the help button hidden for last week stays hidden after a switch to
    // ranking.
    if (mode == MODE_LAST_WEEK) {
      helpButton.setVisibility(View.GONE);
      setTitle(context.getString(R.string.dorderex_sdk_last_week_rank));
      findViewById(R.id.layout_last_week).setVisibility(View.VISIBLE);
      findViewById(R.id.layout_text).setVisibility(View.GONE);
    } else if (mode == MODE_RANKING) {
      setTitle(context.getString(R.string.dorderex_sdk_ranking));
      findViewById(R.id.layout_last_week).setVisibility(View.GONE);
      findViewById(R.id.layout_text).setVisibility(View.VISIBLE);
    } else if (mode == MODE_CHALLENGE_BOX) {
      hideFooter();
      setTitle(context.getString(R.string.dorderex_sdk_challenge_box));
    }
  }

  public void refreshChallengeBadge() {
    loadChallenges(new IConnectListener.OnConnectListener() {
      @Override
      public void onSuccess(Object obj) {
        // Counts challenges that are waiting and where the user is not the challenger. For
        // example, 3 such entries show "3", and 150 show "..." because any count above 99 is
        // shortened.
        List<Agentd.ACChallengeHistory> list = (List<Agentd.ACChallengeHistory>) obj;
        challenges = list;
        int count = 0;
        if (list != null) {
          for (int i = 0; i < list.size(); i++) {
            if (list.get(i).status == DordeRexSDK.STATUS_CHALLENGE_WAITING && !list.get(i).challenger) {
              count++;
            }
          }
        }
        if (count > 0) {
          totalText.setText(count > 99 ? "..." : "" + count);
          findViewById(R.id.layout_total).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.layout_total).setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void onError(String error) {
        findViewById(R.id.layout_total).setVisibility(View.INVISIBLE);
      }
    });
  }

  private void loadChallenges(IConnectListener.OnConnectListener listener) {
    // The request is sent only when applyFeatureState returns true for the badge layout; otherwise
    // the listener is never called and the badge keeps its current state.
    if (DialogHelper.applyFeatureState(challengeTotalLayout, 2)) {
      ServerApi.getChallengeList(sdkContext, false, listener);
    }
  }

  public void setTitle(String title) {
    titleText.setText(title);
  }

  protected void setListAdapter(ImageListAdapter adapter) {
    // Only the first adapter is kept. Later calls drop the argument and only notify the existing
    // adapter, so it must read its data from shared fields.
    if (this.adapter == null) {
      this.adapter = adapter;
      listView.setAdapter(adapter);
    } else {
      this.adapter.notifyDataSetChanged();
    }
  }

  protected void hideFooter() {
    findViewById(R.id.layout_footer).setVisibility(View.GONE);
    findViewById(R.id.view_footer).setVisibility(View.GONE);
  }

  public void startCountDown(long seconds) {
    // Seconds become milliseconds, for example 90 becomes 90000.
    countDownTimer = new CountdownHelper(seconds * 1000);
    countDownTimer.setTickListener(new CountdownHelper.TickListener() {
      @Override
      public void onTick(long millisUntilFinished) {
        // Ticks are shown in whole seconds: 61500 ms is passed as 61.
        timeText.setText(DeviceUtil.formatTime(millisUntilFinished / 1000));
      }
    });
    countDownTimer.setFinishListener(new CountdownHelper.FinishListener() {
      @Override
      public void onFinish() {
        // When the countdown ends, rankings are fetched again, and the result goes back through
        // onRankDataLoaded.
        fetchRewardsAndRank();
      }
    });
    countDownTimer.start();
  }

  //============================奖励添加======================================
  private void fetchRewardsAndRank(){
    ServerApi.getRankingAndReward(sdkContext, true, new IConnectListener.OnConnectListener() {
      @Override
      public void onSuccess(Object obj) {
        Agentd.LCRewardsAndRankList list = (Agentd.LCRewardsAndRankList) obj;
        onRankDataLoaded(list);
      }

      @Override
      public void onError(String error) {
        ToastUtil.showCAToast(context, error);
      }
    });
  }

  private void showDialog() {
    super.show();
  }

  /**
   * 排行榜加载完毕，默认实现为显示红包信息
   */
  public void onRankDataLoaded(Agentd.LCRewardsAndRankList list) {
    // Non-empty last-week ranks select last-week mode; otherwise ranking mode. updateModeViews
    // runs before onRankDataReady, so the subclass already sees the chosen mode.
    if (list.lastRanks != null && list.lastRanks.length > 0) {
      mode = MODE_LAST_WEEK;
    } else {
      mode = MODE_RANKING;
    }
    updateModeViews();
    onRankDataReady(list);
    showDialog();
    refreshChallengeBadge();
    // The daily award dialog opens only in ranking mode, and only for the first entry of a
    // non-empty dailyReward array.
    if ((list.lastRanks == null || list.lastRanks.length == 0)
        && list.dailyReward != null  && list.dailyReward.length > 0) {
      showAwardDialog(list.dailyReward[0]);
    }
  }

  /**
   * 排行榜就绪时的回调函数
   */
  protected void onRankDataReady(Agentd.LCRewardsAndRankList list) {}

  /**
   * 显示红包领取界面
   */
  private void showAwardDialog(Agentd.Award award) {
    // Returns without showing anything when the award's category is NO_AWARD or the context is
    // gone.
    if (getContext() == null || award.category == DordeRexSDK.NO_AWARD) {
      return;
    }
    AnimatedDialog dialog = new AnimatedDialog(sdkContext);
    View dialogView = buildAwardView(award);
    dialog.setContentView(dialogView);
    dialog.useDefaultDialogSize();
    ImageButton exit = dialogView.findViewById(R.id.ibtn_close);
    Button ok = dialogView.findViewById(R.id.btn_award);

    exit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playSound(SoundPlayer.SOUND_BTN);
        dialog.dismiss();
      }
    });
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        playSound(SoundPlayer.SOUND_BTN);
        dialog.dismiss();
      }
    });
    dialog.show();
    // Refreshes the credit text from user info after the award dialog opens.
    updateCoinText();
  }

  private View buildAwardView(Agentd.Award award) {
    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dorderex_sdk_view_receive_dialog, null);
    TextView rewardText = contentView.findViewById(R.id.tv_get_reward);
    TextView rankText = contentView.findViewById(R.id.tv_rank);
    TextView creditText = contentView.findViewById(R.id.tv_credit);
    // Without a PLATFORM_COIN resource the content block is hidden and the button shows the OK text
    // instead of a reward.
    if (DeviceUtil.hasKey(award.resources, DordeRexSDK.PLATFORM_COIN)) {
      rankText.setText("" + award.rank);
      creditText.setText("" + String.valueOf(award.resources.get(DordeRexSDK.PLATFORM_COIN)));
      if (award.category == DordeRexSDK.AWARD_DAILY) {
        rewardText.setText(R.string.dorderex_sdk_get_the_daily_reward_tip);
      } else {
        rewardText.setText(R.string.dorderex_sdk_get_the_weekly_reward_tip);
      }
    } else {
      contentView.findViewById(R.id.layout_content).setVisibility(View.GONE);
      ((Button) contentView.findViewById(R.id.btn_award)).setText(context.getString(R.string.dorderex_sdk_statement_ok));
      setNoRewardText(rewardText);
    }
    return (contentView);
  }

  /**
   * 没有奖励时处理，突出0
   */
  private void setNoRewardText(TextView view) {
    // Keeps the default extra spacing of 0 and sets line height to 1.3 times normal.
    view.setLineSpacing(0.0f, 1.3f);
    String noRewardText = context.getString(R.string.dorderex_sdk_statement_no_reward);
    final SpannableStringBuilder ssb = new SpannableStringBuilder(noRewardText);
    // Only the first "0" in the text gets the 72-pixel size; the rest of the text keeps the view's
    // size.
    AbsoluteSizeSpan zeroSize = new AbsoluteSizeSpan(72);
    ssb.setSpan(zeroSize, noRewardText.indexOf("0"), noRewardText.indexOf("0") + 1,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setText(ssb);
  }

  protected void refreshCredit() {
    // After the user info is refreshed, only the coin text is updated; errors are ignored.
    ServerApi.refreshSimpleUserInfo(sdkContext, false, new IConnectListener.OnConnectListener() {
      @Override
      public void onSuccess(Object obj) {
        updateCoinText();
      }

      @Override
      public void onError(String error) {

      }
    });
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    if (id == R.id.ibtn_close) {
      // dismiss cancels the countdown, so its finish fetches no rankings after the dialog closed.
      dismiss();
    } else if (id == R.id.ibtn_help) {
      onHelpClick();
    } else if (id == R.id.layout_challenge_total) {
      // Guests get a confirm dialog and this dialog stays open. Other users see the challenge list
      // with the cached challenges, and then this dialog closes.
      if (sdkContext.getUserInfo().guest) {
        DialogHelper.showConfirmDialog(sdkContext, sdkContext.getActivity());
      } else{
        DialogHelper.showDefaultChallengeRank(sdkContext, challenges);
        dismiss();
      }
    } else if (id == R.id.btn_get_new_opponent) {
      // Dismisses first and then calls the hook, so a subclass hook can open another dialog after
      // this one closes.
      dismiss();
      onNewOpponentClick();
    }
  }

  /**
   * Empty by default; a subclass overrides it to handle the help button.
   */
  protected void onHelpClick() {

  }

  /**
   * Empty by default; a subclass overrides it to handle the new-opponent button.
   */
  protected void onNewOpponentClick() {

  }

  @Override
  public void dismiss() {
    super.dismiss();
    // However the dialog closes, the countdown stops, so its finish fetches nothing for it.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    // An older dialog's dismiss leaves the newer one in place.
    if (sInstance == this) {
      sInstance = null;
    }
  }

  /**
   * Returns null when no dialog has been built yet or after the newest one was dismissed.
   */
  public static RankDialog getInstance() {
    return sInstance;
  }

  @Override
  public void onResize(boolean changed, int l, int t, int r, int b) {
    // Only a real size change makes the body size be recalculated.
    if(changed){
      resizeBody();
    }
  }
}
