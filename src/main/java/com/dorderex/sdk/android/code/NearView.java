/*
 * Shows two views of nearby players: a list of users found nearby, and a horizontal strip of users
 * from past challenges with arrow buttons to scroll it. Tapping a row or a strip item fetches that
 * user's profile and opens a dialog showing their name, gender, wins, up to four game icons and a
 * challenge button. showNearUsers swaps the list data into a lazily created adapter.
 * showPlayedGames rebuilds the strip: it computes spacing, sizes each item's margins, measures one
 * item and decides whether the arrows are needed. The arrows scroll by one item plus spacing,
 * using the width cached by measureItem.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd.ACGameRefer;
import agentd.nano.Agentd.LCChallengeInteract;
import agentd.nano.Agentd.LCUserProfile;
import agentd.nano.Agentd.UserNearFound;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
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

class NearView extends BaseView implements View.OnClickListener {
    private ListView nearList;
    private HorizontalScrollView playedScroll;
    private LinearLayout playedContainer;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * itemWidth and itemHeight are measured once and then cached. itemSpacing and edgePadding are
     * recomputed on each showPlayedGames call and read by createPlayedItem and the arrow
     * scrolling.
     */
    private int itemWidth;
    private int itemHeight;
    private int itemSpacing;
    private int edgePadding;

    /**
     * Read directly by NearAdapter, so replacing this reference and notifying the adapter is
     * enough to refresh the list.
     */
    private List<UserNearFound> nearUsers;
    private NearAdapter adapter;

    public NearView(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_near, this);
        nearList = (ListView) findViewById(R.id.lv_near);
        playedScroll = (HorizontalScrollView) findViewById(R.id.isv_played);
        playedContainer = (LinearLayout) findViewById(R.id.container);
        leftArrow = (ImageView) findViewById(R.id.btn_played_left);
        rightArrow = (ImageView) findViewById(R.id.btn_played_right);

        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);

        setupListView(nearList);
        resetList();
    }

    public void resetList() {
        // Hidden until data arrives, so the list's empty message does not show while nothing has
        // been loaded yet.
        nearList.getEmptyView().setVisibility(INVISIBLE);
        showNoGames();
    }

    public void showNearUsers(List<UserNearFound> users) {
        nearList.getEmptyView().setVisibility(VISIBLE);
        nearUsers = users;
        // The adapter is created on the first call. Later calls only notify it, because it reads
        // nearUsers itself.
        if (adapter == null) {
            adapter = new NearAdapter();
            nearList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void showPlayedGames(List<LCChallengeInteract> games) {

        // 前后间距
        itemSpacing = DensityUtil.dip2px(getContext(), 27.4f);
        // Half the gap, minus the default padding that already insets the strip. For example, a
        // spacing of 54 px and padding of 16 px give 27 − 16 = 11 px. The result is negative when
        // the padding exceeds half the spacing.
        edgePadding = itemSpacing / 2 - getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_default_padding);
        // Clears the previous strip before rebuilding, since items are appended below.
        playedContainer.removeAllViews();

        if (games != null && games.size() > 0) {
            leftArrow.setVisibility(VISIBLE);
            rightArrow.setVisibility(VISIBLE);
            findViewById(R.id.tv_nothing).setVisibility(GONE);
            for (int i = 0; i < games.size(); i++) {
                View item = createPlayedItem(games.get(i), i, games.size());
                playedContainer.addView(item);
            }
            // Must run after the items are added, because it measures the first child.
            measureItem();
            // Compares the strip's full width with the scroll viewport minus padding on both
            // sides. For example, 3 items 100 px wide with spacing 54 and edge 11 give 300 + 108 +
            // 22 = 430. Against a 400 px view, 430 > 400 − 32 = 368, so the container wraps its
            // content, aligns left and keeps the arrows.
            if (itemWidth * games.size() + itemSpacing * (games.size() - 1) + edgePadding * 2
                    > playedScroll.getWidth() - getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_default_padding) * 2) {
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) playedContainer.getLayoutParams();
                param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                param.gravity = Gravity.LEFT;
                playedContainer.setLayoutParams(param);
            } else {
                leftArrow.setVisibility(GONE);
                rightArrow.setVisibility(GONE);
            }
        } else {
            showNoGames();
        }
    }

    private void measureItem() {
        // Measured only once. Later strips reuse the cached size even if their items would measure
        // differently.
        if (itemWidth == 0 && itemHeight == 0) {
            // UNSPECIFIED specs let the child report its natural size, since it may not have been
            // laid out yet.
            int width = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            playedContainer.getChildAt(0).measure(width, height);
            itemHeight = playedContainer.getChildAt(0).getMeasuredHeight();
            itemWidth = playedContainer.getChildAt(0).getMeasuredWidth();
        }
    }

    private View createPlayedItem(final LCChallengeInteract interact, int position, int listSize) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.dorderex_sdk_view_near_played_items, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_lbs_circular_height), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The first item gets edgePadding on the left, every item except the last gets itemSpacing
        // on the right, and the last gets edgePadding on the right. A single item is both first
        // and last, so it gets only the right edge padding.
        if (position != listSize - 1) {
            params.rightMargin = itemSpacing;
            if (position == 0) {
                params.leftMargin = edgePadding;
            }
        } else {
            params.rightMargin = edgePadding;
        }
        item.setLayoutParams(params);

        CircleImageView avatar = (CircleImageView) item.findViewById(R.id.iv_user);
        TextView name = (TextView) item.findViewById(R.id.tv_name);

        imageLoader.displayImage(interact.avatar, avatar, displayOptions);
        name.setText(TextUtils.isEmpty(interact.name) ? getContext().getString(R.string.dorderex_sdk_default_name) : interact.name);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The challenge target's id, not the position, selects whose profile is fetched.
                loadUserProfile(interact.target);
            }
        });
        return item;
    }

    private void showNoGames() {
        findViewById(R.id.tv_nothing).setVisibility(VISIBLE);
        leftArrow.setVisibility(GONE);
        rightArrow.setVisibility(GONE);
    }

    private String formatWithin(String distance) {
        // Fills the localized dorderex_sdk_within pattern with a bucket label such as "500m".
        return String.format(getContext().getString(R.string.dorderex_sdk_within), distance);
    }

    private void loadUserProfile(final int targetId) {
        // A repeated quick tap is dropped without starting a second request.
        if (!((SdkActivity) getContext()).isDoubleClick()) {
            ServerApi.queryUserMessages(host, targetId, true, new IConnectListener.OnConnectListener() {

                @Override
                public void onSuccess(Object result) {
                    LCUserProfile profile = (LCUserProfile) result;
                    showProfileDialog(profile);
                }

                @Override
                public void onError(String error) {
                    ToastUtil.showCAToast(getContext(), error);
                }
            });
        }
    }

    private void showProfileDialog(final LCUserProfile profile) {
        View content = createProfileView(profile);
        ImageButton close = (ImageButton) content.findViewById(R.id.ibtn_close);
        RelativeLayout challenge = (RelativeLayout) content.findViewById(R.id.btn_challenge);
        final AnimatedDialog dialog = new AnimatedDialog(host);
        dialog.setContentView(content);
        // Sizes the dialog to the layout_dialog element of the inflated content.
        dialog.useDefaultDialogSize(R.id.layout_dialog);

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.playSound(SoundPlayer.SOUND_CLOSE);
                dialog.dismiss();
            }
        });

        challenge.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.playSound(SoundPlayer.SOUND_BTN);
                dialog.dismiss();
                // With the embedded pages, the info dialog shows instead of sending a challenge.
                if (host.isUseDefaultPage()) {
                    DialogHelper.showInfoDialog(host, profile.uid, profile.name, profile.avatar, profile.gender, -1, null);
                } else {
                    sendChallengeClick(profile.uid);
                }
            }
        });

        dialog.show();
        ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_OPEN);
    }

    private View createProfileView(LCUserProfile profile) {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dorderex_sdk_view_lbs_detail_dialog, null);
        ImageView avatar = (ImageView) content.findViewById(R.id.iv_avatar);
        TextView name = (TextView) content.findViewById(R.id.tv_name);
        TextView winCount = (TextView) content.findViewById(R.id.tv_win);
        ImageView sex = (ImageView) content.findViewById(R.id.iv_sex);
        RelativeLayout challenge = (RelativeLayout) content.findViewById(R.id.btn_challenge);
        LinearLayout games = (LinearLayout) content.findViewById(R.id.layout_games);

        // The challenge button may be disabled by the feature state. In that case its label is
        // greyed out and re-centred at a fixed width of 188 dp.
        DialogHelper.applyFeatureState(challenge, 1);

        if (!challenge.isEnabled()) {
            ((TextView) challenge.getChildAt(0)).setTextColor(getResources().getColor(R.color.dorderex_sdk_btn_disable));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtil.dip2px(getContext(), 188.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            ((TextView) challenge.getChildAt(0)).setLayoutParams(params);
        }

        if (!TextUtils.isEmpty(profile.name)) {
            name.setText(profile.name);
        } else {
            name.setText(R.string.dorderex_sdk_default_name);
        }

        setGenderIcon(profile.gender, sex);
        winCount.setText(String.format("%s %s", getContext().getString(R.string.dorderex_sdk_challenge_win), profile.won));
        imageLoader.displayImage(profile.avatar, avatar, displayOptions);

        // The games array is wrapped as a list and passed through, so addGameIcons caps it.
        addGameIcons(Arrays.asList(profile.games), games);

        return content;
    }

    private void addGameIcons(List<ACGameRefer> gameList, LinearLayout container) {
        if (gameList == null || gameList.size() == 0) {
            return;
        }
        // Shows at most 4 icons; for example, 6 games give icons for the first 4 only.
        int count = gameList.size() < 4 ? gameList.size() : 4;
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            int iconHeight = getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_lbs_detail_game_height);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconHeight, iconHeight);
            // Only icons after the first get a left margin, so the row starts flush.
            if (i != 0) {
                params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_lbs_detail_game_margin);
            }
            imageView.setLayoutParams(params);

            final ACGameRefer game = gameList.get(i);
            imageLoader.displayImage(game.icon, imageView, ImageLoader2.getIconOptions(getContext()));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the game by id, with its package name passed for the fallback.
                    DialogHelper.openUrlOrFallback(getContext(), game.gameId, game.pkgName);
                }
            });
            container.addView(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_BTN);

        int id = v.getId();
        // Each arrow moves by one item plus one gap. For example, with width 100 and spacing 54,
        // scrollX 120 moves left to 0 (clamped) or right to 274. HorizontalScrollView clamps the
        // right side itself.
        if (id == R.id.btn_played_left) {
            float x = playedScroll.getScrollX();
            playedScroll.scrollTo(x - (itemWidth + itemSpacing) < 0 ? 0 : (int) x - (itemWidth + itemSpacing), 0);
        }

        if (id == R.id.btn_played_right) {
            float x = playedScroll.getScrollX();
            playedScroll.scrollTo((int) (x + (itemWidth + itemSpacing)), 0);
        }
    }

    private class NearAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Gives zero rows before any data has been set.
            return nearUsers == null ? 0 : nearUsers.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up through the adapter, because getView reads nearUsers
            // directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NearItemHolder holder;
            // Standard row recycling: a new row is inflated with a holder stored as its tag; a
            // recycled row reuses the holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dorderex_sdk_view_find_near_items, parent, false);
                holder = new NearItemHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_user_name);
                holder.sexView = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.distanceView = (TextView) convertView.findViewById(R.id.tv_distance);
                holder.gameNameView = (TextView) convertView.findViewById(R.id.tv_game_name);
                holder.gameIconView = (ImageView) convertView.findViewById(R.id.iv_game_icon);
                holder.dividerView = convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (NearItemHolder) convertView.getTag();
            }

            final UserNearFound near = nearUsers.get(position);

            imageLoader.displayImage(near.icon, holder.avatarView, displayOptions);
            if (!TextUtils.isEmpty(near.nickname)) {
                holder.nameView.setText(near.nickname);
            } else {
                holder.nameView.setText(R.string.dorderex_sdk_default_name);
            }
            setGenderIcon(near.gender, holder.sexView);
            holder.distanceView.setText(formatDistance(near.distance));
            holder.gameNameView.setText(near.recentGameName);
            imageLoader.displayImage(near.recentGameIcon, holder.gameIconView, ImageLoader2.getIconOptions(getContext()));
            // The last row hides its divider. Other rows must show it again, since recycled rows
            // may arrive hidden.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(INVISIBLE);
            } else {
                holder.dividerView.setVisibility(VISIBLE);
            }
            // Reassigned on every bind so that a recycled row opens the user it currently shows.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadUserProfile(near.uid);
                }
            });
            return convertView;
        }

        /**
         * Distances up to 100 print exactly, with an "m" suffix; larger ones fall into "within"
         * buckets. For example, 750 gives formatWithin("1km"), and 12000 gives "10km" followed by
         * the away text. Negative values take the first branch.
         */
        private String formatDistance(int distance) {
            String result = "";
            if (distance <= 100) {
                result = distance + "m";
            } else if (distance <= 500) {
                result = formatWithin("500m");
            } else if (distance <= 1000) {
                result = formatWithin("1km");
            } else if (distance <= 2000) {
                result = formatWithin("2km");
            } else if (distance <= 3000) {
                result = formatWithin("3km");
            } else if (distance <= 5000) {
                result = formatWithin("5km");
            } else if (distance <= 10000) {
                result = formatWithin("10km");
            } else if (distance > 10000) {
                result = "10km" + getContext().getString(R.string.dorderex_sdk_away);
            }
            return result;
        }

        /**
         * Holds a row's child views so recycled rows skip repeated findViewById calls.
         */
        class NearItemHolder {
            CircleImageView avatarView;
            TextView nameView;
            ImageView sexView;
            TextView distanceView;
            TextView gameNameView;
            ImageView gameIconView;
            View dividerView;
        }
    }
}
