/*
 * Runs the location screen with three tabs (played list, nearby users, shake) in a ViewPager, and
 * each tab loads once a location attempt ends. startLocating reuses a cached fix less than a
 * minute old or asks LocationRequester for one, and both paths end in switchTab for the current
 * tab. nearState and bossState stop loads from repeating; the nearby request also fills the played
 * tab, so it advances both. showLoading and hideLoadingIfDone share one indicator across tabs.
 * updateShakeVisibility starts ShakeDetector for the shake tab, and shake results go back to the
 * game as a broadcast.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.Logger;
import com.dorderex.sdk.android.code.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBSActivity extends SdkActivity implements LocationRequester.LocationCallback,
        ShakeDetector.ShakeListener {

    private static final int TAB_BOSS = 0;
    private static final int TAB_NEAR = 1;
    /**
     * TAB_SHAKE is 2, the last tab and the upper bound when clamping the start index.
     */
    private static final int TAB_SHAKE = TAB_NEAR + 1;

    /**
     * STATE_LOADING is 10000, STATE_SUCCESS 10010 and STATE_IDLE 10086.
     */
    protected static final int STATE_LOADING = 10000;
    protected static final int STATE_SUCCESS = STATE_LOADING + 10;
    protected static final int STATE_IDLE = STATE_SUCCESS + 76;

    private RadioGroup tabGroup;
    private ViewPager viewPager;

    private List<View> pages;
    private ShakeDetector shakeHelper;
    private LocationRequester locationHelper;

    private ImageView progressView;
    private boolean fromHome;
    /**
     * Zero in either coordinate means no usable location. loadNearby then skips its request, and
     * startLocating ignores a cached fix with a zero coordinate.
     */
    private double latitude = 0;
    private double longitude = 0;
    private int currentTab;
    /**
     * nearState guards the findNearUsers request and bossState guards the getPlayedList request;
     * both start idle.
     */
    private int nearState = STATE_IDLE;
    private int bossState = STATE_IDLE;

    @Override
    protected void initContent() {
        // index从1开始，限制在标签范围内
        int index = getIntent().getIntExtra("index", DordeRexSDK.BOSS_PAGE_NUM) - 1;
        currentTab = index < TAB_BOSS ? TAB_BOSS : (index > TAB_SHAKE ? TAB_SHAKE : index);
        // fromHome must be read before bindViews, whose setupBackground uses it.
        fromHome = getIntent().getBooleanExtra("isHome", false);

        pages = new ArrayList<>();
        setContentView(R.layout.dorderex_sdk_activity_lbs);

        // The shake detector must exist before startLocating, because switchTab stops it on every
        // call.
        shakeHelper = new ShakeDetector(this);
        shakeHelper.setListener(this);

        // The pager and tabs must be ready before startLocating, which calls switchTab at once
        // when a cached location is used.
        bindViews();
        setupTabs();
        startLocating();
    }

    @Override
    protected String getPageName() {
        return getClass().getSimpleName();
    }

    private void bindViews() {

        closeButton = (RelativeLayout) findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);
        backButton = (RelativeLayout) findViewById(R.id.ibtn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.dorderex_sdk_lbs_title);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabGroup = (RadioGroup) findViewById(R.id.rg_table_bar);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_dialog_body);
        progressView = (ImageView) findViewById(R.id.ProgressBar);

        // Uses backButton, so it must run after that is bound.
        setupBackground();
    }

    private void setupBackground() {
        // Coming from the home screen, the background stays invisible and the back button is
        // hidden. Otherwise the background fades in.
        if (fromHome) {
            findViewById(R.id.background).setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            fadeInBackground();
        }
    }

    private void setupTabs() {
        createPages();

        // The start tab is checked before the listener is attached, so this does not call
        // switchTab; the first load comes from startLocating.
        setupPager();
        ((RadioButton) tabGroup.getChildAt(currentTab)).setChecked(true);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checks are separate ifs, but at most one id matches, so each change runs one
                // switchTab.
                playSound(SoundPlayer.SOUND_BTN);
                if (checkedId == R.id.rb_boss) {
                    switchTab(TAB_BOSS);
                }
                if (checkedId == R.id.rb_near) {
                    switchTab(TAB_NEAR);
                }
                if (checkedId == R.id.rb_shake) {
                    switchTab(TAB_SHAKE);
                }
            }
        });
    }

    private void createPages() {
        // Each page is added at its TAB_* index in ascending order, so pages.get(tab) and the
        // pager position agree.
        pages.add(TAB_BOSS, new PlayedView(this));
        pages.add(TAB_NEAR, new NearView(this));
        pages.add(TAB_SHAKE, new ShakeView(this));
    }

    private void setupPager() {
        viewPager.setAdapter(new ViewPagerAdapter(pages));
        viewPager.setCurrentItem(currentTab, false);
    }

    private void switchTab(int tab) {
        // Stopping the detector on every switch keeps shakes from counting off the shake tab.
        // loadShake may start it again through updateShakeVisibility.
        shakeHelper.stop();
        viewPager.setCurrentItem(tab, false);
        currentTab = tab;
        // Shows the loading indicator for the new tab; each load path calls hideLoadingIfDone() to
        // hide it again.
        showLoading();
        switch (tab) {
            case TAB_BOSS:
                loadBoss();
                break;
            case TAB_NEAR:
                loadNearby();
                break;
            case TAB_SHAKE:
                loadShake();
                break;
        }
    }

    private void startLocating() {
        locationHelper = LocationRequester.create(this);
        locationHelper.setCallback(this);
        // A cached fix is used when it is younger than 60000 ms and both coordinates are non-zero.
        // Example: a fix stored 30 s ago loads the tab at once, while one stored 90 s ago triggers
        // a new request.
        if (System.currentTimeMillis() - sdk.getLbsTime() < 60000 && sdk.getLbsLatitude() != 0 && sdk.getLbsLongitude() != 0) {
            latitude = sdk.getLbsLatitude();
            longitude = sdk.getLbsLongitude();

            switchTab(currentTab);
        } else {
            Logger.info("LBS-->发起定位请求");
            // The indicator stays up while locating, because on the near tab hideLoadingIfDone
            // waits for the location request to finish.
            showLoading();
            locationHelper.requestLocation();
        }
    }

    @Override
    public void onLocation(double latitude, double longitude, String address) {
        // The fix and its time are stored on sdk so a return within a minute can skip locating.
        // switchTab then reloads the current tab with the new coordinates.
        hideLoadingIfDone();
        sdk.setLbsLatitude(latitude);
        sdk.setLbsLongitude(longitude);
        sdk.setLbsTime(System.currentTimeMillis());
        this.latitude = latitude;
        this.longitude = longitude;
        switchTab(currentTab);
    }

    @Override
    public void onLocationError(String msg) {
        // Loading still goes on: the played list needs no coordinates, and loadNearby sees zero
        // coordinates and shows empty lists when the location request is in error.
        hideLoadingIfDone();
        showToast(msg);
        switchTab(currentTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 33 reruns startLocating, which again reuses a fresh cached fix or asks for
        // a new one.
        if (requestCode == 33) {
            startLocating();
        }
    }

    private void loadNearby() {
        // Requests only when no nearby request has run or the last one failed, and a location
        // exists. After a success, revisiting the tab does not reload. When getState() is
        // STATE_ERROR, the lists are cleared with null.
        if (nearState != STATE_IDLE || latitude == 0 || longitude == 0) {
            hideLoadingIfDone();
            if (locationHelper.getState() == LocationRequester.STATE_ERROR) {
                ((NearView) pages.get(TAB_NEAR)).showNearUsers(null);
                ((NearView) pages.get(TAB_NEAR)).showPlayedGames(null);
            }
            return;
        }

        ((NearView) pages.get(TAB_NEAR)).resetList();
        nearState = STATE_LOADING;

        // The nearby response also carries the played histories, so an idle played tab is marked
        // loading here and filled on success. This keeps loadBoss from sending its own request in
        // the meantime.
        if (bossState == STATE_IDLE) {
            ((PlayedView) pages.get(TAB_BOSS)).hideEmptyView();
            bossState = STATE_LOADING;
        }

        ServerApi.findNearUsers(this, latitude, longitude, new IConnectListener.OnConnectListener() {
            @Override
            public void onError(String msg) {
                // On failure the nearby state returns to idle so revisiting the tab retries. The
                // played state returns to idle too, unless its own request already succeeded.
                nearState = STATE_IDLE;
                if (bossState != STATE_SUCCESS) {
                    bossState = STATE_IDLE;
                }
                hideLoadingIfDone();
                showToast(msg);
                ((NearView) pages.get(TAB_NEAR)).showNearUsers(null);
                ((NearView) pages.get(TAB_NEAR)).showPlayedGames(null);
            }

            @Override
            public void onSuccess(Object result) {
                nearState = STATE_SUCCESS;
                // One nearby success counts as loaded for both tabs, so neither loadBoss nor
                // loadNearby requests again until onConfigurationChanged resets the states.
                bossState = STATE_SUCCESS;
                hideLoadingIfDone();
                Agentd.LCFindNearAndInteractHistory nearResult = (Agentd.LCFindNearAndInteractHistory) result;
                // A null result only ends the loading state and leaves the lists as they were.
                if (nearResult != null) {
                    ((NearView) pages.get(TAB_NEAR)).showNearUsers(Arrays.asList(nearResult.targets));
                    ((NearView) pages.get(TAB_NEAR)).showPlayedGames(Arrays.asList(nearResult.histories));
                    ((PlayedView) pages.get(TAB_BOSS)).setChallenges(Arrays.asList(nearResult.histories));
                }
            }
        });
    }

    private void loadShake() {
        // When sdk.isShake() is false, the detector is passed to the page's shake(). Otherwise the
        // indicator is hidden, a running shake animation resumes, and the reward, receive and
        // description views are refreshed from sdk.
        ShakeView page = (ShakeView) pages.get(TAB_SHAKE);
        if (!sdk.isShake()) {
            page.shake(shakeHelper);
        } else {
            hideLoadingIfDone();
            if (page.isShaking()) {
                page.loopCellphoneAnim();
            }
            page.setRewardVisible(updateShakeVisibility());
            page.setReceiveVisible(sdk.isMaxReward());
            page.setDesc(sdk.getGameDesc());
        }
    }

    private void loadBoss() {
        // Any state but idle means a request is pending or done, possibly the nearby one, so only
        // the indicator is updated.
        if (bossState != STATE_IDLE) {
            hideLoadingIfDone();
            return;
        }

        ((PlayedView) pages.get(TAB_BOSS)).hideEmptyView();
        bossState = STATE_LOADING;
        ServerApi.getPlayedList(this, false, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object bean) {
                bossState = STATE_SUCCESS;
                hideLoadingIfDone();
                ((PlayedView) pages.get(TAB_BOSS)).setChallenges((List) bean);
            }

            @Override
            public void onError(String msg) {
                bossState = STATE_IDLE;
                hideLoadingIfDone();
                showToast(msg);
                ((PlayedView) pages.get(TAB_BOSS)).setChallenges(null);
            }
        });
    }

    /**
     * Returns whether the game allows rewards. It starts the detector only if that holds, the
     * shake tab is on screen and the page is not shaking. The null check covers calls after
     * onDestroy cleared the detector.
     */
    private boolean updateShakeVisibility() {
        boolean isReward = sdk.isGameReward();
        if (shakeHelper != null && isReward && viewPager.getCurrentItem() == TAB_SHAKE
                && !((ShakeView) pages.get(TAB_SHAKE)).isShaking()) {
            shakeHelper.start();
        }
        return isReward;
    }

    @Override
    public void onShake() {
        ShakeView page = (ShakeView) pages.get(TAB_SHAKE);
        page.startSearch();
        performShake(page);
    }

    private void performShake(final ShakeView page) {
        // Returns early once onDestroy has cleared the detector. Stopping it before the request
        // keeps more shakes from sending more requests, and updateShakeVisibility restarts it in
        // both callbacks.
        if (shakeHelper == null) {
            return;
        }
        shakeHelper.stop();
        ServerApi.shake(this, latitude, longitude, new IConnectListener.OnShakeConnectListener() {
            @Override
            public void onError(String msg) {
                page.stopShake();
                page.showNoUser();
                updateShakeVisibility();
                showToast(msg);
            }

            @Override
            public void onSuccess(Agentd.LCShake res) {
                // resStr stays empty unless a reward came back. A reward with no resource map is
                // sent as "{}".
                String resStr = "";
                if (res.found) {
                    // 找到了用户
                    if (res.reward) {
                        if (res.sendDownResource == null) {
                            resStr = "{}";
                        } else {
                            resStr = JsonUtil.toJson(res.sendDownResource);
                        }

                        // Checking containsKey first keeps get() from unboxing null into the int.
                        // With 50 under PLATFORM_COIN and a stored credit of 200, 250 is saved.
                        // Without that key the page gets REWARD_TIP_CODE.
                        if (res.sendDownResource != null && res.sendDownResource.containsKey(DordeRexSDK.PLATFORM_COIN)) {
                            int coins = res.sendDownResource.get(DordeRexSDK.PLATFORM_COIN);
                            page.setPendingCoins(coins); // 更新页面
                            UserPrefs.setCredit(LBSActivity.this, coins + getUserInfo().credit); // 保存新的金币
                        } else {
                            page.setPendingCoins(ShakeView.REWARD_TIP_CODE);
                        }
                        Logger.debug("ShakeReward", "res==" + resStr);
                    }
                    // Every found user is broadcast, with an empty string when there was no
                    // reward.
                    page.showShakeResult(res);
                    broadcastResult(resStr);
                } else {
                    page.showNoUser();
                }
                updateShakeVisibility();
                page.setReceiveVisible(res.rewardMax);
                // The max-reward flag is stored on sdk so loadShake can restore the receive view
                // later.
                sdk.setMaxReward(res.rewardMax);
            }
        });
    }

    private void broadcastResult(String msg) {
        // The result string is sent to the game under the "res" key with ACTION_FIND_USER.
        GameMessageReceiver.SdkMessage record = new GameMessageReceiver.SdkMessage();

        Map<String, Object> data = new HashMap<>();
        data.put("res", msg);

        record.action = GameMessageReceiver.ACTION_FIND_USER;
        record.extras = data;
        GameMessageReceiver.sendMessage(this, record);
    }

    public void showLoading() {
        // The near tab uses the animated progress image, whose drawable must be an
        // AnimationDrawable for the cast. Other tabs use the bar view.
        progressView.clearAnimation();

        if (currentTab == TAB_NEAR) {
            findViewById(R.id.bar).setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) progressView.getDrawable()).start();
        } else {
            progressView.setVisibility(View.GONE);
            findViewById(R.id.bar).setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingIfDone() {
        // Hides the indicator only when the current tab's own request is not loading. The near tab
        // also waits while getState() is LocationRequester.STATE_LOADING.
        switch (currentTab) {
            case TAB_BOSS:
                if (bossState != STATE_LOADING) {
                    hideLoading();
                }
                break;
            case TAB_NEAR:
                if (nearState != STATE_LOADING && locationHelper.getState() != LocationRequester.STATE_LOADING) {
                    hideLoading();
                }
                break;
            case TAB_SHAKE:
                hideLoading();
                break;
        }
    }

    private void hideLoading() {
        // Hides both indicators, whichever one was shown.
        progressView.clearAnimation();
        progressView.setVisibility(View.GONE);
        findViewById(R.id.bar).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back plays the click sound and hands over to HomeActivity.
        if (id == R.id.ibtn_back) {
            playSound(SoundPlayer.SOUND_BTN);
            hideLoadingIfDone();
            openPageAndFinish(HomeActivity.class);
            startActivity(new Intent(this, HomeActivity.class));
        }
        if (id == R.id.ibtn_close) {
            // The pager index is returned as lbs_index, and HomeActivity.onOtherResult reads it to
            // pick which home entry icon pulses.
            returnResult(0, new Intent(this, HomeActivity.class).putExtra("lbs_index", viewPager.getCurrentItem()));
            finishWithAnimation();
            playSound(SoundPlayer.SOUND_CLOSE);
        }
    }

    private void finishWithAnimation() {
        hideLoadingIfDone();
        finish();
        // Only screens opened from home get the per-tab exit animation.
        if (fromHome) {
            overridePendingTransition(0, exitAnimRes());
        }
    }

    private int exitAnimRes() {
        // Picks the exit animation for the visible tab and orientation; a position outside the
        // three tabs keeps the default. Example: the near tab in landscape uses the near landscape
        // out animation.
        int position = viewPager.getCurrentItem();
        int exitAnim = R.anim.dorderex_sdk_default_anim;
        switch (position) {
            case TAB_BOSS:
                exitAnim = getOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                        R.anim.dorderex_sdk_boss_out_anim : R.anim.dorderex_sdk_boss_land_out_anim;
                break;
            case TAB_NEAR:
                exitAnim = getOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                        R.anim.dorderex_sdk_near_out_anim : R.anim.dorderex_sdk_near_land_out_anim;
                break;
            case TAB_SHAKE:
                exitAnim = getOrientation() == Configuration.ORIENTATION_PORTRAIT ?
                        R.anim.dorderex_sdk_shake_out_anim : R.anim.dorderex_sdk_shake_land_out_anim;
                break;
        }
        return exitAnim;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming rechecks whether the detector should run, and onPause stops it every time.
        updateShakeVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shakeHelper.stop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The position is read before super. Both states are reset to idle so the next loadBoss or
        // loadNearby requests again. The button is rechecked with volume 0 so no click sound
        // plays, then volume is set to 1.
        int position = viewPager.getCurrentItem();
        nearState = STATE_IDLE;
        bossState = STATE_IDLE;
        super.onConfigurationChanged(newConfig);
        SoundPlayer.getInstance(this).setVolume(0);
        ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
        SoundPlayer.getInstance(this).setVolume(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing shakeHelper makes updateShakeVisibility and performShake skip work for
        // callbacks that arrive after destroy.
        locationHelper.stop();
        shakeHelper.stop();
        shakeHelper = null;
    }
}
