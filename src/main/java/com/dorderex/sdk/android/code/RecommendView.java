/*
 * Shows a list of recommended games, each with an icon, a name and a button that opens the game or
 * its page. Games come from JSON cached in settings when present. Otherwise they are requested
 * from the server, shown, and cached for later loads. Each row checks whether the game's package
 * is installed to choose the button label, and both labels lead to DialogHelper.openUrlOrFallback.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.SoundPlayer;

import gated.nano.Gated;

import java.util.Arrays;
import java.util.List;

/**
 * List of recommended games.
 *
 */
class RecommendView extends BaseView {

    private ListView listView;
    private List<Gated.RecommendedGame2> games;
    /**
     * Set true once a server request has succeeded here. While it is true and no cache exists,
     * loadRecommendedGames does nothing.
     */
    private boolean loaded = false;

    public RecommendView(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected void setup(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Reuses the played-list layout, and the list is then stretched to fill its parent with
        // new RelativeLayout params.
        layoutInflater.inflate(R.layout.dorderex_sdk_view_played, this);

        listView = (ListView) findViewById(R.id.listView);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(layoutParams);
        setupListView(listView);
        // Loading starts as soon as the view is set up.
        loadRecommendedGames();
    }

    @Override
    public String getDefaultTitle() {
        return getStringRes(R.string.dorderex_sdk_recommend);
    }

    private void loadRecommendedGames() {
        // Asks the server only when nothing is cached and no request has succeeded yet, passing
        // false, 20 and true to getRecommendGameList.
        if (!loaded && TextUtils.isEmpty(settings.getRecommendGames())) {
            ServerApi.getRecommendGameList(host, false, 20, true,
                    new IConnectListener.OnConnectListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            loaded = true;
                            Gated.RecommendedGamesResp detail = (Gated.RecommendedGamesResp) obj;
                            // Shown first, then written to settings as JSON, so later loads take
                            // the cached branch and skip the server.
                            showGames(detail);
                            // Read from server and save to pref
                            settings.setRecommendGames(JsonUtil.toJson(detail));
                        }

                        @Override
                        public void onError(String msg) {
                            // Reset so that a later call may try the server again.
                            loaded = false;
                            host.showToast(msg);
                        }
                    });
        } else if (!TextUtils.isEmpty(settings.getRecommendGames())) {
            // Read from pref
            Gated.RecommendedGamesResp detail = (Gated.RecommendedGamesResp) JsonUtil.fromJson(
                    settings.getRecommendGames(), Gated.RecommendedGamesResp.class);
            // The cached JSON is parsed back into RecommendedGamesResp before display.
            showGames(detail);
        }
    }

    private void showGames(Gated.RecommendedGamesResp detail) {
        // Null games leaves any existing adapter in place. Otherwise every call sets a new
        // adapter.
        if (detail.games != null) {
            // Arrays.asList gives a fixed-size list backed by the response array.
            games = Arrays.asList(detail.games);
            listView.setAdapter(new RecommendAdapter());
        }
    }

    private class RecommendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == games ? 0 : games.size();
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
            RecommendViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.dorderex_sdk_view_recommend_list_items, viewGroup, false);
                viewHolder = new RecommendViewHolder();

                viewHolder.icon = (ImageView) view.findViewById(R.id.iv_game_icon);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_game_name);
                viewHolder.button = (Button) view.findViewById(R.id.btn_go);
                view.setTag(viewHolder);
            } else {
                viewHolder = (RecommendViewHolder) view.getTag();
            }
            final Gated.RecommendedGame2 game = games.get(position);
            // Icon
            imageLoader.displayImage(game.icon, viewHolder.icon, ImageLoader2.getGameIconOptions(getContext()));
            // Name
            viewHolder.nameView.setText(game.name);

            // Checked on every bind, so the label follows an install made while the list is open
            // once the row is redrawn.
            boolean isInstalled = DeviceUtil.isAppInstalled(getContext(), game.pkgName);

            bindButton(viewHolder, game, isInstalled);
            return view;
        }

        /**
         * Bind install/open button to logic
         *
         * @param isInstalled
         *            true if the game for the button is installed.
         */
        private void bindButton(RecommendViewHolder viewHolder, final Gated.RecommendedGame2 game,
                boolean isInstalled) {
            // Only the label depends on isInstalled; both states run the same click action.
            if (isInstalled) {
                viewHolder.button.setText(R.string.dorderex_sdk_recommend_open_app);
            } else {
                viewHolder.button.setText(R.string.dorderex_sdk_recommend_page_go);
            }
            viewHolder.button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_BTN);
                    // Opens by the game's gameid and pkgName after the button sound.
                    DialogHelper.openUrlOrFallback(getContext(), game.gameid, game.pkgName);
                }
            });
        }

        /**
         * Holds a row's subviews. It is stored in the row's tag so that rebinding skips the
         * lookups.
         */
        class RecommendViewHolder {
            ImageView icon;
            TextView nameView;
            Button button;
        }
    }

}
