/*
 * Hosts the SDK home screen: a radio-button tab bar drives a ViewPager over four page views (home,
 * email, recommend, mine) stored in pages at the TAB_* indexes. switchTab keeps currentTab, the
 * title, the version label and the pager in step. initContent must run createPages before the
 * pager adapter and the first tab selection, because most handlers index into pages. Leaving the
 * mine tab with edits, closing and finishing all go through runWithMinePrompt, which lets MineView
 * ask about unsaved changes before a PendingAction runs with sound muted. In test mode the version
 * label also shows account details and measures network delay through this activity's own connect
 * callbacks.
 */
package com.dorderex.sdk.android.code;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ViewAnimator;
import com.dorderex.sdk.android.code.widget.MessageDialog;

import gated.nano.Gated;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class HomeActivity extends SdkActivity implements IConnectListener.OnConnectListener {

    /**
     * The tab constants index both pages and tabGroup's children, so the layout's radio buttons
     * must appear in this same order: home, email, recommend, mine.
     */
    public static final int TAB_HOME = 0;
    private static final int TAB_EMAIL = 1;
    static final int TAB_RECOMMEND = 2;
    private static final int TAB_MINE = 3;

    /**
     * Each flag limits its popup to one showing per activity instance, even though the focus
     * callback and the public showCreditDialog can run many times.
     */
    private boolean guideShown = false;
    private boolean creditShown = false;

    private RadioGroup tabGroup;
    private ViewPager viewPager;
    private TextView versionText;
    private List<View> pages;

    /**
     * Kept only so onPause can dismiss the guide popup; it stays null when the intent does not ask
     * for the guide.
     */
    private LoginPopupWindow guidePopup;
    private int currentTab = TAB_HOME;

    static final String EXTRA_IS_SHOW = "is_show";
    static final String EXTRA_SHOW_TYPE = "show_type";
    static final String EXTRA_IS_MAIN = "is_main";
    static final String EXTRA_INDEX="index";

    /**
     * A deferred step handed to runWithMinePrompt, which runs it either at once or after the mine
     * page's discard prompt is dismissed.
     */
    interface PendingAction {
        void run();
    }

    @Override
    protected void initContent() {
        setContentView(R.layout.dorderex_sdk_activity_home);
        pages = new ArrayList<>();

        // EXTRA_INDEX must be 0 to 3, because it is used unchecked to index pages and the tab
        // buttons.
        currentTab = getIntent().getIntExtra(EXTRA_INDEX, TAB_HOME);
        bindViews();
        setupViews();
    }

    @Override
    protected String getPageName() {
        return getClass().getSimpleName();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        versionText = (TextView) this.findViewById(R.id.tv_version);
        closeButton = (RelativeLayout) findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabGroup = (RadioGroup) findViewById(R.id.rg_table_bar);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_dialog_body);
    }

    private void setupViews() {
        setupBackground();

        // 滞后显示金币提示框
        int  credit = getIntent().getIntExtra("credit", -1);
        // The default of -1 means no credit extra was passed, and showCreditDialog skips any
        // negative value.
        showCreditDialog(credit);

        // 加载版本号
        initVersionText();

        // 设置首页
        createPages();

        // The adapter must hold the pages before selectTab. selectTab runs before the
        // checked-change listener is attached, so this first selection calls neither switchTab nor
        // playSound, which is why the title is set directly.
        setupViewPager();
        selectTab(currentTab);
        titleView.setText(((BaseView) pages.get(currentTab)).getDefaultTitle());

        // 切换页面
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 我的页面有未保存的修改时先确认
                if (interceptMineTab(checkedId)) {
                    return;
                }

                // Home and recommend are open to everyone. Any other id falls to the else branch,
                // where guests are refused both email and mine.
                if (checkedId == R.id.rb_home) {
                    switchTab(TAB_HOME);
                } else if (checkedId == R.id.rb_recommend) {
                    switchTab(TAB_RECOMMEND);
                } else {
                    // 更多排除游客
                    if (getUserInfo().guest) {
                        DialogHelper.showConfirmDialog(HomeActivity.this, HomeActivity.this);
                        // 恢复当前选中页面
                        ((RadioButton) tabGroup.getChildAt(currentTab)).setChecked(true);
                        // The recheck above has already re-entered this listener for the previous
                        // tab. Returning skips playSound for the refused one.
                        return;
                    }

                    if (checkedId == R.id.rb_email) {
                        switchTab(TAB_EMAIL);
                    } else if (checkedId == R.id.rb_mine) {
                        switchTab(TAB_MINE);
                    }
                }
                // The sound plays only for selections not intercepted or refused above.
                playSound(SoundPlayer.SOUND_BTN);
            }
        });

        setupVersionClick();
    }


    /**
     * 提示弹框
     * @param credit
     */
    public void showCreditDialog(int credit) {
        // A negative credit means there is nothing to show, and once creditShown is set every
        // later call does nothing.
        if (credit < 0 || creditShown) {
            return;
        }
        LoginDialog dialog = new LoginDialog(this);
        dialog.showSingleButton();
        dialog.setConfirmText(getString(R.string.dorderex_sdk_confirm));
        dialog.showCredit(credit);
        dialog.show();
        creditShown = true;
    }

    /**
     * 处理背景
     */
    private void setupBackground() {
        // EXTRA_IS_MAIN picks a fade-in for the background. Otherwise any running animation is
        // cleared and the background is shown at once.
        if (getIntent().getBooleanExtra(EXTRA_IS_MAIN, false)) {
            fadeInBackground();
        } else {
            findViewById(R.id.background).clearAnimation();
            findViewById(R.id.background).setVisibility(View.VISIBLE);
        }
    }

    private void initVersionText() {
        // Hidden at start because switchTab makes it visible only on the mine tab.
        versionText.setVisibility(View.GONE);
        versionText.setText(String.format("v%s", AppConstants.versionName));
    }

    private void setupVersionClick() {
        // Outside test mode the label gets no listeners, so neither the info dialog nor the delay
        // measurement in onClick can be reached.
        if (!isTestMode()) {
            return;
        }

        // 测试模式，显示测试信息
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MessageDialog dialog = new MessageDialog(HomeActivity.this);
                dialog.hideGoneButton();
                dialog.setTitle("相关信息");
                UserInfo userInfo = getUserInfo();
                dialog.setContent(String.format("Game id:%s\n用户id:%s\n当前为:%s\n设备号:%s\n系统语言:%s\n时区:%s\n",
                        SdkConfig.getInstance().getGameNumber(),
                        userInfo.uid,
                        userInfo.guest ? "游客登录" : "账号登录",
                        DeviceUtil.getDeviceId(HomeActivity.this),
                        DeviceUtil.getSystemLanguage(),
                        DeviceUtil.getTimeZone()));
                dialog.show();
                // Returning false leaves the long press unconsumed, so lifting the finger also
                // delivers the click that starts a delay measurement in onClick.
                return false;
            }
        });
        versionText.setOnClickListener(this);
    }

    /**
     * Returns true when the user is leaving the mine tab while it has unsaved changes, which
     * aborts the switch. setNeedsReset(false) is set before mine is rechecked. That recheck
     * re-enters the listener with rb_mine, which this method lets through to switchTab(TAB_MINE)
     * and resetState. Example: on mine with edits, tapping home rechecks mine and shows the
     * prompt. Only after the prompt does the pending action check rb_home, with sound muted by
     * runCallback.
     */
    private boolean interceptMineTab(final int tabId) {
        MineView page = (MineView) pages.get(TAB_MINE);
        if (tabId == R.id.rb_mine || !page.hasChanges()) {
            return false;
        }
        page.setNeedsReset(false);
        ((RadioButton) tabGroup.getChildAt(TAB_MINE)).setChecked(true);
        runWithMinePrompt(new PendingAction() {
            @Override
            public void run() {
                ((RadioButton) tabGroup.findViewById(tabId)).setChecked(true);
            }
        });
        return true;
    }

    private void createPages() {
        // Adding in ascending index order keeps each page at its TAB_* position. refreshProfile
        // needs the home and email pages, so it runs last.
        pages.add(TAB_HOME, new HomeView(this));
        pages.add(TAB_EMAIL, new MessagePage(this));
        pages.add(TAB_RECOMMEND, new RecommendView(this));
        pages.add(TAB_MINE, new MineView(this));
        refreshProfile();
    }

    public void refreshProfile() {
        // A signed-in account needs a non-zero uid and guest false, so a uid of 0 takes the guest
        // layout even when guest is false. Only the signed-in path loads mails.
        UserInfo userInfo = getUserInfo();
        if (userInfo.uid != 0 && !userInfo.guest) {
            showUserProfile(userInfo);
        } else {
            showGuestProfile(userInfo);
        }
    }

    private void showGuestProfile(UserInfo userInfo) {
        HomeView page = (HomeView) pages.get(TAB_HOME);
        page.showLoginLayout();
        bindProfile(page, userInfo);
    }

    private void showUserProfile(UserInfo userInfo) {
        HomeView page = (HomeView) pages.get(TAB_HOME);
        page.showCommunityLayout();
        bindProfile(page, userInfo);
        ((MessagePage) pages.get(TAB_EMAIL)).loadMails();
    }

    private void bindProfile(HomeView page, UserInfo info) {
        if (info != null) {
            if (!TextUtils.isEmpty(info.nickname)) {
                page.setUserName(info.nickname);
            } else {
                page.setUserName(getString(R.string.dorderex_sdk_default_name));
            }
            page.setAvatar(info.avatar);
            page.setCoin(info.credit);
        } else {
            page.setUserName(getString(R.string.dorderex_sdk_default_name));
            page.setAvatar("drawable://" + R.drawable.dorderex_sdk_home_icon_default_user);
            page.setCoin(0);
        }
    }

    private void setupViewPager() {
        // The adapter must be set before setCurrentItem, or the pager has no item at currentTab to
        // show.
        viewPager.setAdapter(new ViewPagerAdapter(pages));
        viewPager.setCurrentItem(currentTab, false);
    }

    /**
     * Once the tab listener is attached, checking a button runs it and so switchTab. Before
     * setupViews attaches it, only the button state changes.
     */
    public void selectTab(int index) {
        ((RadioButton) tabGroup.getChildAt(index)).setChecked(true);
    }

    private void switchTab(int tab) {
        // The title and pager follow the chosen tab. The version label shows only on mine, home
        // refreshes the user's coins and avatar, and mine resets its state on entry.
        currentTab = tab;
        titleView.setText(((BaseView) pages.get(tab)).getDefaultTitle());

        switch (tab) {
            case TAB_HOME:
                versionText.setVisibility(View.GONE);
                // 首页，更新下用户金币和头像
                ((HomeView) pages.get(TAB_HOME)).refreshUser();
                break;
            case TAB_EMAIL:
                versionText.setVisibility(View.GONE);
                break;
            case TAB_RECOMMEND:
                versionText.setVisibility(View.GONE);
                break;
            case TAB_MINE:
                versionText.setVisibility(View.VISIBLE);
                ((MineView) pages.get(TAB_MINE)).resetState();
                break;
        }
        viewPager.setCurrentItem(tab, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 分享
        ShareManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onOtherResult(int requestCode, int resultCode, Intent data) {
        // LBSActivity's close button returns its pager index as lbs_index. That index picks which
        // home entry icon pulses, and it defaults to 0.
        HomeView page = (HomeView) pages.get(TAB_HOME);
        page.pulseEntryIcon(data.getIntExtra("lbs_index", 0));
    }

    @Override
    protected void onCreditUpdated() {
        // Rebinds name, avatar and coins from the current user info after a credit change.
        bindProfile((HomeView) pages.get(TAB_HOME), getUserInfo());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the guide popup from staying up over a paused window.
        if (guidePopup != null) {
            guidePopup.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waiting for focus defers the guide popup until the decor view it is anchored to is on
        // screen. guideShown stops later focus gains from showing it again.
        if (hasFocus) {
            showGuideIfNeeded();
        }
    }

    private void showGuideIfNeeded() {
        if (getIntent().getBooleanExtra(EXTRA_IS_SHOW, false) && !guideShown) {
            // EXTRA_SHOW_TYPE is passed unchanged to DialogHelper and is 0 when absent.
            int showType = getIntent().getIntExtra(EXTRA_SHOW_TYPE, 0);
            guidePopup = DialogHelper.showPopupWindowAt(this, getWindow().getDecorView(), showType, false);
            guideShown = true;
        }
    }

    @Override
    public void onClick(View v) {
        // The click sound plays for every click, before the id checks.
        playSound(SoundPlayer.SOUND_BTN);
        if (v.getId() == R.id.ibtn_close) {
            runWithMinePrompt(new PendingAction() {
                @Override
                public void run() {
                    // closeHome calls the overridden finish(), so it passes through
                    // runWithMinePrompt a second time.
                    closeHome();
                }
            });

        }
        if (v.getId() == R.id.tv_version) {
            // A disabled view gets no clicks, so taps are ignored until onSuccess or onError
            // re-enables the label. The text is reset to drop the previous delay.
            versionText.setEnabled(false);
            versionText.setText(String.format("v%s", AppConstants.versionName));
            ServerApi.measureNetDelay(this, this);
        }
    }

    public void closeHome() {
        // The background is cleared and hidden before finishing so it does not show during the
        // exit animation. overridePendingTransition must follow finish to apply to this exit.
        findViewById(R.id.background).clearAnimation();
        findViewById(R.id.background).setVisibility(View.GONE);
        finish();
        overridePendingTransition(0, R.anim.dorderex_sdk_home_out_anim);
        playSound(SoundPlayer.SOUND_CLOSE);
    }

    @Override
    protected void onUriSelected(String uri) {
        ((MineView) pages.get(TAB_MINE)).setAvatarUrl(uri);
    }

    @Override
    protected void onImageSaved(String avatarPath) {
        ((MineView) pages.get(TAB_MINE)).saveProfile(avatarPath, "", null);
    }

    @Override
    protected void onImageBytesReady(String ext, byte[] content) {
        ((MineView) pages.get(TAB_MINE)).saveProfile("", ext, content);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The position is read before super. The button is rechecked with volume 0 so the
        // listener's click sound stays silent, then volume is set back to 1.
        int position = viewPager.getCurrentItem();
        super.onConfigurationChanged(newConfig);
        SoundPlayer.getInstance(this).setVolume(0);
        ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
        SoundPlayer.getInstance(this).setVolume(1);
    }

    public void setEmailBadge(boolean hasNew) {
        // The plain selector is the default, and hasNew swaps in the new-mail selector. Either one
        // becomes the top compound drawable of the email button.
        Drawable drawable = getResources().getDrawable(R.drawable.dorderex_sdk_tab_email_selector);
        if (hasNew) {
            drawable = getResources().getDrawable(R.drawable.dorderex_sdk_tab_new_mail_selector);
        }
        RadioButton button = (RadioButton) findViewById(R.id.rb_email);
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public void setBubbleVisible(boolean shown) {
        // Showing plays a bounce on the bubble text. Hiding clears that animation and hides both
        // bubble views.
        if (shown) {
            findViewById(R.id.view_bubble).setVisibility(View.VISIBLE);
            ViewAnimator.bounceIn(findViewById(R.id.tv_bubble));
        } else {
            findViewById(R.id.view_bubble).setVisibility(View.GONE);
            findViewById(R.id.tv_bubble).clearAnimation();
            findViewById(R.id.tv_bubble).setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // Every finish, including the one from closeHome, first lets the mine page prompt about
        // unsaved edits. The real finish runs only inside the PendingAction.
        runWithMinePrompt(new PendingAction() {
            @Override
            public void run() {
                HomeActivity.super.finish();
            }
        });
    }

    private void runWithMinePrompt(final PendingAction action) {
        // When confirmDiscard returns false, the action runs at once. Otherwise it runs only from
        // the dismiss callback, after the mine page's state is reset.
        MineView page = (MineView) pages.get(TAB_MINE);
        if (!page.confirmDiscard(new LoginDialog.DismissCallback() {
            @Override
            public void onDismiss() {
                ((MineView) pages.get(TAB_MINE)).resetState();
                runCallback(action);
            }
        })) {
            runCallback(action);
        }
    }

    private void runCallback(PendingAction action) {
        if (action == null) {
            return;
        }
        // Sound is muted while the action runs, so tab rechecks or clicks it causes make no sound.
        // Volume is then set to 1, not to any earlier level.
        SoundPlayer.getInstance(this).setVolume(0);
        action.run();
        SoundPlayer.getInstance(this).setVolume(1);
    }

    @Override
    public void onError(String msg) {
        // A failed delay measurement only re-enables the label, which keeps the plain version
        // text.
        versionText.setEnabled(true);
    }

    @Override
    public void onSuccess(Object result) {
        // Only NetDelayResp results update the label. Example: ms 0 shows "(<1ms)" after the
        // version, and ms 35 shows "(35ms)".
        if (result instanceof Gated.NetDelayResp) {
            versionText.setEnabled(true);
            int ms = ((Gated.NetDelayResp) result).ms;
            if (ms < 1) {
                versionText.setText(String.format("v%s(<1ms)", AppConstants.versionName));
            } else {
                versionText.setText(String.format("v%s(%sms)", AppConstants.versionName, ms));
            }
        }
    }

    /**
     * true hides the touch-blocking view. false shows it and removes its click listener.
     */
    public void setTouchEnabled(boolean enabled) {
        if (enabled) {
            this.findViewById(R.id.touch).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.touch).setVisibility(View.VISIBLE);
            this.findViewById(R.id.touch).setOnClickListener(null);
        }
    }
}
