/*
 * Fills the ranking dialog with a list of rank items and highlights the user's own row.
 * onRankDataReady chooses between last week's ranks, with the user's weekly coin reward and the
 * current ranks saved for the new-opponent button, and the current ranks with a countdown to the
 * weekly reset. setRankItems finds the user's rank by uid, attaches the adapter and scrolls near
 * that row. The help button asks the server for ranking rewards at myRank and shows a rules
 * dialog; on error it still shows the dialog with an empty list.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.BaseDialog;
import com.dorderex.sdk.android.code.widget.CircleImageView;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 排行榜
 */
class RankListDialog extends RankDialog {
  /**
   * Placeholder text for any value that is missing or unknown.
   */
  private static final String UNKNOWN_VALUE = "?";
  private List<Agentd.RankItem> rankItems;
  /**
   * The user's 1-based rank, set only when an item's uid matches the user's; 0 until then.
   */
  private int myRank;
  /**
   * The user's coin reward from last week, shown in the user's own row in last-week mode.
   */
  private int myReward;
  /**
   * Set only on the last-week path; otherwise null when passed to showRankDialog.
   */
  private Agentd.ACRankList rankList;//排行列表的结构

  public RankListDialog(SdkContext sdkContext) {
    super(sdkContext, MODE_RANKING);
  }

  public RankListDialog(SdkContext sdkContext, int mode) {
    super(sdkContext, mode);
  }

  public void setRankItems(List<Agentd.RankItem> rankItems) {
    this.rankItems = rankItems;
    if (rankItems != null) {
      for (Agentd.RankItem item : this.rankItems) {
        // If several items match the uid, the last match sets myRank.
        if (item.uid == sdkContext.getUserInfo().uid) {
          myRank = item.rank;
        }
      }
    }

    // The list view keeps its first adapter; later calls only notify it, and it reads rankItems
    // and myRank from this dialog.
    setListAdapter(new RankAdapter(context));
    scrollToMyRank();
  }

  private void scrollToMyRank() {
    // Puts the row above the user's row at the top of the list: myRank 5 selects index 3, which is
    // rank 4. Nothing scrolls for rank 1, rank 0, or a rank beyond the list size.
    if (myRank - 2 >= 0 && rankItems != null && myRank <= rankItems.size()) {
      listView.setSelection(myRank - 2);
    }
  }

  @Override
  protected void onRankDataReady(Agentd.LCRewardsAndRankList list) {
    // 填充奖励字段
    if (!DeviceUtil.isEmpty(list.lastRanks)) {
      // The reward is set only when the first weekly reward has a PLATFORM_COIN entry; otherwise
      // myReward keeps its earlier value.
      if(!DeviceUtil.isEmpty(list.weeklyReward)
          && DeviceUtil.hasKey(list.weeklyReward[0].resources, DordeRexSDK.PLATFORM_COIN)){
        // The user's reward for the last-week row comes from the first weekly reward's PLATFORM_COIN
        // resource.
        myReward = list.weeklyReward[0].resources.get(DordeRexSDK.PLATFORM_COIN).intValue();
      }
      setRankItems(Arrays.asList(list.lastRanks));
      // Keeps the current ranks and time left, so the new-opponent button can open the current
      // ranking after last week's ranking is shown.
      rankList = new Agentd.ACRankList();
      rankList.timeToWeekly = list.timeToWeekly;
      rankList.ranks = list.ranks;
    } else {
     // Null ranks give a null list, which the adapter shows as zero rows.
     setRankItems(list.ranks == null ? null : Arrays.asList(list.ranks));
      // The countdown runs only in ranking mode; when it ends, RankDialog fetches the data again.
      startCountDown(list.timeToWeekly);
    }
  }

  @Override
  protected void onNewOpponentClick() {
    DialogHelper.showRankDialog(sdkContext, rankList);
  }

  @Override
  protected void onHelpClick() {
    // 帮助，拉取“赛季积分奖励”数据
    ServerApi.queryRankingReward(sdkContext, myRank, true, new IConnectListener.OnConnectListener() {
      @Override
      public void onSuccess(Object obj) {
        Agentd.LCRankRewardList list = (Agentd.LCRankRewardList) obj;
        showRankRule(list);
      }

      @Override
      public void onError(String errMsg) {
        ToastUtil.showCAToast(context, errMsg);
        // The fresh empty list has no next rank or reward time, so the rules dialog shows "?" in
        // those places.
        showRankRule(new Agentd.LCRankRewardList());
      }
    });
  }


  /**
   * 显示排名积分规则
   */
  private void showRankRule(final Agentd.LCRankRewardList list) {
    if (getContext() == null) {
      return;
    }
    //规则对话框
    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dorderex_sdk_view_rank_rule_dialog, null);
    // The rules layout has its own help button, which is hidden here.
    contentView.findViewById(R.id.ibtn_help).setVisibility(View.GONE);
    ((TextView) contentView.findViewById(R.id.tv_title)).setText(R.string.dorderex_sdk_rank_rule);
    fillRankRule(contentView, list);
    final BaseDialog dialog = new BaseDialog(sdkContext);
    dialog.setContentView(contentView);
    dialog.useDefaultDialogSize();

    contentView.findViewById(R.id.ibtn_close).
        setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Passes the click to the dialog's own handler before closing it.
            dialog.onClick(v);
            dialog.dismiss();
          }
        });

    dialog.show();
  }

  private void fillRankRule(View dialogView, Agentd.LCRankRewardList list) {
    ((TextView) dialogView.findViewById(R.id.tv_rank)).setText("" + myRank);
    final TextView dailyText = dialogView.findViewById(R.id.tv_daily_reward);
    final TextView weeklyText = dialogView.findViewById(R.id.tv_weekly_reward);
    if (DeviceUtil.hasKey(list.dailyReward, DordeRexSDK.PLATFORM_COIN)) {
      dailyText.setText("" + String.valueOf(list.dailyReward.get(DordeRexSDK.PLATFORM_COIN)));
    }
    if (DeviceUtil.hasKey(list.weeklyReward, DordeRexSDK.PLATFORM_COIN)) {
      weeklyText.setText("" + String.valueOf(list.weeklyReward.get(DordeRexSDK.PLATFORM_COIN)));
    }
    final TextView rankDescText = dialogView.findViewById(R.id.tv_rank_desc);
    // Rank 1 gets the top-rank text. Other ranks get the format text filled with the next rank, or
    // with "?" when nextRank is 0.
    if (myRank != 1) {
      final String descFormat = context.getString(R.string.dorderex_sdk_rank_reward_desc);
      if (list.nextRank != 0) {
        rankDescText.setText(String.format(descFormat, list.nextRank));
      } else {
        rankDescText.setText(String.format(descFormat, UNKNOWN_VALUE));
      }
    } else {
      rankDescText.setText(R.string.dorderex_sdk_rank_top);
    }

    final TextView rewardCreditText = dialogView.findViewById(R.id.tv_reward_credit);
    if (myRank != 1) {
      // Needs both a PLATFORM_COIN reward and a known next rank; otherwise "?" is shown.
      if (DeviceUtil.hasKey(list.nextDailyReward, DordeRexSDK.PLATFORM_COIN) && list.nextRank != 0) {
        rewardCreditText.setText("" + String.valueOf(list.nextDailyReward.get(DordeRexSDK.PLATFORM_COIN)));
      } else {
        rewardCreditText.setText(UNKNOWN_VALUE);
      }
    } else {
      rewardCreditText.setVisibility(View.GONE);
    }
    fillRewardTime(dialogView, list);
  }

  private void fillRewardTime(View dialogView, Agentd.LCRankRewardList list) {
    // 排名规则
    if (list.rewardTime == 0) {
      fillRuleTexts(dialogView, UNKNOWN_VALUE, UNKNOWN_VALUE, UNKNOWN_VALUE);
    } else {
      // Day and hour are padded to two digits, for example day 5 and hour 9 become "05:09". The
      // weekday index picks a name from the weeks array, and rules 2 and 3 both show that name.
      int day = DeviceUtil.getDay(list.rewardTime);
      int hour = DeviceUtil.getHour(list.rewardTime);
      int week = DeviceUtil.getWeekDay(list.rewardTime);
      String[] weekArray = getContext().getResources().getStringArray(R.array.dorderex_sdk_weeks);
      DecimalFormat format = new DecimalFormat("00");
      fillRuleTexts(dialogView, String.format("%s:%s", format.format(day), format.format(hour)), weekArray[week], weekArray[week]);
    }
  }

  private void fillRuleTexts(View dialogView, String time1, String time2, String time3) {
    final TextView textView1 = dialogView.findViewById(R.id.tv_rank_rules_1);
    textView1.setText(String.format(getContext().getResources().getString(R.string.dorderex_sdk_rank_rules_1), time1));
    final TextView textView2 = dialogView.findViewById(R.id.tv_rank_rules_2);
    textView2.setText(String.format(getContext().getResources().getString(R.string.dorderex_sdk_rank_rules_2), time2));
    final TextView textView3 = dialogView.findViewById(R.id.tv_rank_rules_3);
    textView3.setText(String.format(getContext().getResources().getString(R.string.dorderex_sdk_rank_rules_3), time3));
  }

  //===========================排行榜Adapter=================================
  private class RankAdapter extends ImageListAdapter {
    public RankAdapter(Context context) {
      super(context);
    }

    @Override
    public int getCount() {
      // Row count comes straight from rankItems, so a null list shows no rows.
      return rankItems == null ? 0 : rankItems.size();
    }

    @Override
    public Object getItem(int position) {
      // getItem and getItemId return placeholders; getView reads rankItems by position.
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Recycled rows reuse the holder from their tag, so every field below must be set again for
      // the new position.
      if (convertView == null) {
        convertView = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_rank_list_items, parent, false);
        holder = new ViewHolder();
        holder.rankIcon = convertView.findViewById(R.id.iv_rank);
        holder.rankText = convertView.findViewById(R.id.tv_rank);
        holder.avatarView = convertView.findViewById(R.id.iv_avatar);
        holder.nameText = convertView.findViewById(R.id.tv_user_name);
        holder.sexIcon = convertView.findViewById(R.id.iv_sex);
        holder.scoreText = convertView.findViewById(R.id.tv_score);
        holder.challengeButton = convertView.findViewById(R.id.btn_challenge);
        holder.divider = convertView.findViewById(R.id.line);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      final Agentd.RankItem item = rankItems.get(position);
      imageLoader.displayImage(item.avatar, holder.avatarView, displayOptions);
      if (!TextUtils.isEmpty(item.name)) {
        holder.nameText.setText(item.name);
      } else {
        holder.nameText.setText(R.string.dorderex_sdk_default_name);
      }
      setGenderIcon(item.gender, holder.sexIcon);
      setRankIcon(item, holder);
      holder.scoreText.setText(String.format("%s:%s", context.getString(R.string.dorderex_sdk_score), item.score));
      // The divider is hidden on the last row, on the user's row and on the row above it. For
      // example, myRank 5 hides positions 3 and 4.
      if (position == getCount() - 1 || myRank - 2 == position || myRank - 1 == position) {
        holder.divider.setVisibility(View.INVISIBLE);
      } else {
        holder.divider.setVisibility(View.VISIBLE);
      }
      // Both branches of updateSelfRow set the background and button visibility, so a recycled row
      // never keeps the highlight from another position.
      updateSelfRow(position, convertView, holder);

      // Runs after updateSelfRow, so whatever this sets on the challenge button comes last.
      DialogHelper.applyFeatureState(holder.challengeButton, 0);
      holder.challengeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          playSound(SoundPlayer.SOUND_BTN);
          // Guests get an option dialog, and its click closes this ranking dialog. Other users get
          // the opponent's info dialog, which closes this dialog when the challenge is done.
          if (sdkContext.getUserInfo().guest) {
            DialogHelper.showOptionDialog(sdkContext, sdkContext.getActivity(), new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dismiss();
              }
            });
          } else {
            DialogHelper.showInfoDialog(sdkContext, item.uid, item.name, item.avatar, item.gender, item.score,
                new InviteChallengeDialog.ChallengeCallback() {
                  @Override
                  public void onDone() {
                    dismiss();
                  }
                });
          }
        }
      });
      return convertView;
    }

    private void setRankIcon(Agentd.RankItem item, ViewHolder holder) {
      // Ranks above 3 show as text; ranks 1 to 3 show as medal icons instead.
      if (item.rank > 3) {
        holder.rankIcon.setVisibility(View.INVISIBLE);
        holder.rankText.setVisibility(View.VISIBLE);
        holder.rankText.setText("" + item.rank);
      } else {
        holder.rankIcon.setVisibility(View.VISIBLE);
        holder.rankText.setVisibility(View.INVISIBLE);
        switch (item.rank) {
          case 1:
            holder.rankIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.dorderex_sdk_icon_ranking_first));
            break;
          case 2:
            holder.rankIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.dorderex_sdk_icon_ranking_second));
            break;
          case 3:
            holder.rankIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.dorderex_sdk_icon_ranking_third));
            break;
        }
      }
    }

    private void updateSelfRow(int position, View row, ViewHolder holder) {
      // 命中自己
      if ((position + 1) == myRank) {
        holder.challengeButton.setVisibility(View.GONE);
        row.setBackgroundResource(R.color.dorderex_sdk_lbs_list_pressed);

        // In last-week mode the user's row also shows the reward and the "me" label in place of
        // the name.
        if (mode == MODE_LAST_WEEK) {
          row.findViewById(R.id.layout_reward).setVisibility(View.VISIBLE);
          ((TextView) row.findViewById(R.id.tv_reward)).setText("" + myReward);
          holder.nameText.setText(R.string.dorderex_sdk_me);
        }
      } else {
        // In last-week mode other rows hide both the reward and the challenge button; in ranking
        // mode they show the button.
        if (mode == MODE_LAST_WEEK) {
          row.findViewById(R.id.layout_reward).setVisibility(View.INVISIBLE);
          holder.challengeButton.setVisibility(View.GONE);
        } else {
          holder.challengeButton.setVisibility(View.VISIBLE);
        }
        row.setBackgroundResource(android.R.color.white);
      }
    }

    /**
     * Caches a row's child views so recycled rows are not looked up again.
     */
    private class ViewHolder {
      CircleImageView avatarView;
      TextView nameText;
      ImageView rankIcon;
      TextView rankText;
      ImageView sexIcon;
      TextView scoreText;
      Button challengeButton;
      View divider;
    }
  }
}
