/*
 * Shows a list of LCChallengeInteract entries and opens a player profile dialog when a row is
 * tapped. setChallenges stores the list in a field that the inner adapter reads directly. It
 * creates the adapter on the first call and only refreshes it afterwards. Tapping a row asks the
 * server for that player's profile by uid, then builds a dialog with avatar, name, gender, win
 * count and up to four game icons. The dialog's challenge button either opens DialogHelper's info
 * dialog or passes the uid to sendChallengeClick, depending on SdkConfig.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DensityUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.AnimatedDialog;
import com.dorderex.sdk.android.code.widget.CircleImageView;

import java.util.Arrays;
import java.util.List;

/**
 * List of challenge interactions with other players.
 *
 */
class PlayedView extends BaseView implements View.OnClickListener {

    /**
     * Created on the first setChallenges call and reused after that, so a non-null adapter means
     * the list already has data bound.
     */
    private ChallengeAdapter adapter;
    private ListView listView;
    /**
     * Read by ChallengeAdapter on every getCount and getView call. It stays null until
     * setChallenges runs, and getCount reports that as zero rows.
     */
    private List<Agentd.LCChallengeInteract> challenges;

    public PlayedView(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected void setup(Context context) {

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflates into this view itself, so the findViewById below searches the inflated layout.
        layoutInflater.inflate(R.layout.dorderex_sdk_view_played, this);

        // List view
        listView = (ListView) findViewById(R.id.listView);
        setupListView(listView);
        // Keeps the empty view hidden until data has been set, so it does not show during the
        // first load. setChallenges makes it visible again.
        hideEmptyView();
    }

    public void hideEmptyView() {
        // Relies on setupListView having given the list an empty view, since getEmptyView returns
        // only a view registered that way.
        listView.getEmptyView().setVisibility(INVISIBLE);
    }

    public void setChallenges(List<Agentd.LCChallengeInteract> challenges) {

        // Set before the adapter is attached or notified. The list's own empty-state check runs on
        // those calls, so it hides the empty view again when there are rows.
        listView.getEmptyView().setVisibility(VISIBLE);

        this.challenges = challenges;
        // The first call attaches a new adapter, and later calls only notify it. This is enough
        // because the adapter reads the challenges field rather than keeping its own copy.
        if (adapter == null) {
            adapter = new ChallengeAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Binds each challenge entry to a row. getItem returns null and getItemId returns 0, because
     * rows are read from challenges by position instead.
     */
    private class ChallengeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == challenges ? 0 : challenges.size();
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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ChallengeViewHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so the findViewById lookups run
            // only once per inflated row.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.dorderex_sdk_view_played_list_items, viewGroup, false);
                viewHolder = new ChallengeViewHolder();
                viewHolder.avatar = (CircleImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_user_name);
                viewHolder.sexView = (ImageView) view.findViewById(R.id.iv_sex);
                viewHolder.gameNameView = (TextView) view.findViewById(R.id.tv_game_name);
                viewHolder.gameIconView = (ImageView) view.findViewById(R.id.iv_game_icon);
                viewHolder.divider = view.findViewById(R.id.line);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ChallengeViewHolder) view.getTag();
            }
            // Captured as final so the click listener set below targets the player of this bind,
            // not the player the recycled view showed before.
            final Agentd.LCChallengeInteract interact = challenges.get(position);
            // Avatar
            imageLoader.displayImage(interact.avatar, viewHolder.avatar, displayOptions);
            // Name
            if (!TextUtils.isEmpty(interact.name)) {
                // A null or empty name falls back to the default name string in the else branch.
                viewHolder.nameView.setText(interact.name);
            } else {
                viewHolder.nameView.setText(R.string.dorderex_sdk_default_name);
            }
            // Gender
            setGenderIcon(interact.gender, viewHolder.sexView);
            // Game name
            viewHolder.gameNameView.setText(interact.gameName);
            // Game icon
            imageLoader.displayImage(interact.gameIcon, viewHolder.gameIconView,
                    ImageLoader2.getGameIconOptions(getContext()));
            // Divider
            if (position == getCount() - 1) {
                viewHolder.divider.setVisibility(INVISIBLE);
            } else {
                viewHolder.divider.setVisibility(VISIBLE);
            }
            // A new listener is set on every bind, replacing the one left from the row's previous
            // position.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    challengeUser(interact.target);
                }
            });
            return view;
        }

        /**
         * Returns early when SdkActivity reports a double click, so a fast second tap does not
         * start a second profile request. Otherwise the profile is fetched, and either shown as a
         * dialog or its error message is toasted.
         */
        private void challengeUser(int uid) {
            if (((SdkActivity) getContext()).isDoubleClick()) {
                return;
            }
            ServerApi.queryUserMessages(host, uid, true, new IConnectListener.OnConnectListener() {
                @Override
                public void onSuccess(Object obj) {
                    // The result is cast to LCUserProfile, and the dialog is built only once the
                    // response arrives.
                    showChallengeDialog((Agentd.LCUserProfile) obj);
                }

                @Override
                public void onError(String msg) {
                    ToastUtil.showCAToast(getContext(), msg);
                }
            });
        }

        /**
         * Builds the dialog view from the profile and wires its two buttons. Both buttons play a
         * sound and dismiss the dialog before doing anything else.
         */
        private void showChallengeDialog(final Agentd.LCUserProfile profile) {
            View dialogView = createDialogView(profile);
            ImageButton close = (ImageButton) dialogView.findViewById(R.id.ibtn_close);
            RelativeLayout challenge = (RelativeLayout) dialogView.findViewById(R.id.btn_challenge);
            final AnimatedDialog dialog = new AnimatedDialog(host);
            dialog.setContentView(dialogView);
            dialog.useDefaultDialogSize(R.id.layout_dialog);
            close.setOnClickListener(new OnClickListener() { // Close button
                        @Override
                        public void onClick(View view) {
                            dialog.playSound(SoundPlayer.SOUND_CLOSE);
                            dialog.dismiss();
                        }
                    });

            challenge.setOnClickListener(new OnClickListener() { // Challenge button
                        @Override
                        public void onClick(View view) {
                            dialog.playSound(SoundPlayer.SOUND_BTN);
                            dialog.dismiss();
                            // With the default page enabled, DialogHelper shows an info dialog for
                            // this profile, passing -1 and null as its last two arguments.
                            // Otherwise the uid goes to sendChallengeClick.
                            if (SdkConfig.getInstance().isUseDefaultPage()) {
                                DialogHelper.showInfoDialog(host, profile.uid, profile.name,
                                        profile.avatar, profile.gender, -1, null);
                            } else {
                                sendChallengeClick(profile.uid);
                            }
                        }
                    });
            dialog.show();
            ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_OPEN);
        }

        /**
         * Inflated with a null parent because the view becomes dialog content, so the root's
         * layout params are not applied at this point.
         */
        private View createDialogView(final Agentd.LCUserProfile profile) {
            View dialogView = LayoutInflater.from(getContext()).inflate(
                    R.layout.dorderex_sdk_view_lbs_detail_dialog, null);
            ImageView avatar = (ImageView) dialogView.findViewById(R.id.iv_avatar);
            TextView name = (TextView) dialogView.findViewById(R.id.tv_name);
            TextView win = (TextView) dialogView.findViewById(R.id.tv_win);
            ImageView sex = (ImageView) dialogView.findViewById(R.id.iv_sex);
            RelativeLayout challenge = (RelativeLayout) dialogView.findViewById(R.id.btn_challenge);
            LinearLayout layoutGames = (LinearLayout) dialogView.findViewById(R.id.layout_games);

            // applyFeatureState may leave the challenge button disabled, and the enabled check
            // below reads that result.
            DialogHelper.applyFeatureState(challenge, 1);

            // For a disabled button, the first child is cast to TextView, greyed out, and laid out
            // 188dp wide, centred in the button.
            if (!challenge.isEnabled()) {
                TextView textView = ((TextView) challenge.getChildAt(0));
                textView.setTextColor(getResources().getColor(R.color.dorderex_sdk_btn_disable));

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        DensityUtil.dp2px(getContext(), 188.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                ((TextView) challenge.getChildAt(0)).setLayoutParams(layoutParams);
            }

            if (!TextUtils.isEmpty(profile.name)) {
                name.setText(profile.name);
            } else {
                name.setText(R.string.dorderex_sdk_default_name);
            }
            setGenderIcon(profile.gender, sex);
            // Label and win count are joined by one space: a label L and won 12 give "L 12".
            win.setText(String.format("%s %s", getContext()
                    .getString(R.string.dorderex_sdk_challenge_win), profile.won));
            imageLoader.displayImage(profile.avatar, avatar, displayOptions);
            // Arrays.asList wraps profile.games as a fixed-size list backed by the array.
            addGameIcons(Arrays.asList(profile.games), layoutGames);
            return dialogView;
        }

        /**
         * Add game icons to the layout.
         */
        private void addGameIcons(List<Agentd.ACGameRefer> games, LinearLayout layoutGames) {
            // An empty list adds no icons, leaving the games layout as inflated.
            if (games == null || games.size() == 0) {
                return;
            }
            // Caps icons at four: 6 games show the first 4, and 2 games show both.
            int size = games.size() < 4 ? games.size() : 4;
            for (int i = 0; i < size; i++) {
                ImageView gameIcon = new ImageView(getContext());
                int gameHeight = getResources().getDimensionPixelOffset(
                        R.dimen.dorderex_sdk_lbs_detail_game_height);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gameHeight,
                        gameHeight);
                // Only icons after the first get the left margin, so spacing appears between icons
                // but not before the first one.
                if (i != 0) {
                    layoutParams.leftMargin = getResources().getDimensionPixelOffset(
                            R.dimen.dorderex_sdk_lbs_detail_game_margin);
                }
                gameIcon.setLayoutParams(layoutParams);
                // Captured per iteration so each icon opens its own game through openUrlOrFallback
                // with its gameId and pkgName.
                final Agentd.ACGameRefer gameRef = games.get(i);
                imageLoader.displayImage(gameRef.icon, gameIcon, ImageLoader2.getGameIconOptions(getContext()));
                gameIcon.setOnClickListener(new OnClickListener() { // Game icon
                            @Override
                            public void onClick(View view) {
                                DialogHelper.openUrlOrFallback(getContext(), gameRef.gameId,
                                        gameRef.pkgName);
                            }
                        });
                layoutGames.addView(gameIcon);
            }
        }

        /**
         * Holds a row's subviews. It is stored in the row's tag so that rebinding skips the
         * lookups.
         */
        class ChallengeViewHolder {
            CircleImageView avatar;
            TextView nameView;
            ImageView sexView;
            TextView gameNameView;
            ImageView gameIconView;
            View divider;
        }
    }

}
