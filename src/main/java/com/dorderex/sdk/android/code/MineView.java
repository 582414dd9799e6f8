/*
 * Runs the profile editing screen for the signed-in user. Nickname edits, gender choices and a
 * picked avatar are tracked in nicknameChanged, genderChanged and avatarPath. hasChanges combines
 * these three, and updateButtons uses the result to swap the logout button for the done button.
 * Done either hands a pending avatar to the host activity or calls saveProfile, which checks the
 * nickname, sends only the changed fields, refreshes the user info and then rebinds the screen
 * through resetState. The needsReset flag lets exactly one resetState call be skipped.
 * confirmDiscard offers to save before pending edits are thrown away.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.NicknameFilter;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.TextValidator;
import com.dorderex.sdk.android.code.util.ToastUtil;

class MineView extends BaseView implements View.OnClickListener {
    private EditText nicknameView;
    private RadioGroup genderGroup;
    private View passwordLayout;
    private ImageView avatarView;
    private TextView accountView;
    private Button logoutButton;
    private Button doneButton;

    /**
     * Applied while the user types. noFilters swaps in briefly so that the stored nickname from
     * the server is set without passing through NicknameFilter.
     */
    private InputFilter[] editFilters;
    private InputFilter[] noFilters;
    /**
     * Uses the same coding as UserInfo.gender: 2 when the rb_man button is checked, 1 otherwise.
     */
    private int gender;

    private boolean nicknameChanged = false;
    private boolean genderChanged = false;
    private String avatarPath;
    /**
     * When false, the next resetState only sets it back to true and leaves fields and flags alone,
     * so one reset can be skipped without losing edits in progress.
     */
    private boolean needsReset = true;

    /**
     * Held only while the save prompt from confirmDiscard is open, so that a successful upload can
     * close it.
     */
    private LoginDialog confirmDialog;

    public MineView(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    protected void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_mine, this);
        avatarView = (ImageView) findViewById(R.id.iv_avatar);
        nicknameView = (EditText) findViewById(R.id.et_nickname);
        accountView = (TextView) findViewById(R.id.tv_username);
        genderGroup = (RadioGroup) findViewById(R.id.rg_sex);
        passwordLayout = findViewById(R.id.layout_password);
        logoutButton = (Button) findViewById(R.id.btn_logout);
        doneButton = (Button) findViewById(R.id.btn_done);

        passwordLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_BTN);
                // For example, checking rb_man gives 2. If the stored gender is also 2,
                // genderChanged becomes false.
                gender = checkedId == R.id.rb_man ? 2 : 1;
                // Recomputed on each check rather than only set, so picking the original gender
                // again clears the change.
                genderChanged = gender != getUserInfo().gender;
                // Passing false does not force the logout button back. updateButtons still keeps
                // done visible while a nickname or avatar change is pending.
                updateButtons(gender != getUserInfo().gender);
            }
        });

        initNicknameInput();
        // Must come after the views and nickname filters are set up, since binding writes into
        // them.
        resetState();
    }

    @Override
    public String getDefaultTitle() {
        return getStringRes(R.string.dorderex_sdk_mine);
    }

    private void initNicknameInput() {

        editFilters = new InputFilter[] {
            new NicknameFilter(getContext())
        };
        noFilters = new InputFilter[0];

        nicknameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text and text equal to the stored nickname both count as unchanged.
                // Clearing the field therefore does not mark the nickname as edited.
                if (TextUtils.isEmpty(s) || s.toString().equals(getUserInfo().nickname)) {
                    nicknameChanged = false;
                    updateButtons(false);
                } else {
                    nicknameChanged = true;
                    updateButtons(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void resetState() {
        // Normal path: drop all pending edits, rebind from the current user info and show the
        // logout button.
        if (needsReset) {
            genderChanged = false;
            nicknameChanged = false;
            // An empty string means no avatar is pending, and hasChanges tests for exactly that.
            avatarPath = "";
            // Guests get their flags cleared, but the fields are not refilled from user info.
            if (!getUserInfo().guest) {
                bindUserInfo();
            }
            updateButtons(false);
        } else {
            needsReset = true;
        }
    }

    public void setNeedsReset(boolean needs) {
        needsReset = needs;
    }

    private void bindUserInfo() {
        UserInfo info = getUserInfo();
        imageLoader.displayImage(info.avatar, avatarView, displayOptions);

        // setText also fires the text watcher. Because the new text equals the stored nickname,
        // nicknameChanged stays false.
        nicknameView.setFilters(noFilters);
        nicknameView.setText(info.nickname);
        nicknameView.setFilters(editFilters);

        accountView.setText(info.accountName);

        // Set before checking a button because setChecked may fire the checked-change listener,
        // which recomputes gender from the checked button. Stored gender 2 checks the first child;
        // any other value checks the second.
        gender = info.gender;
        if (info.gender == 2) {
            ((RadioButton) genderGroup.getChildAt(0)).setChecked(true);
        } else {
            ((RadioButton) genderGroup.getChildAt(1)).setChecked(true);
        }

        setSecurityVisible(false);

        // Defaults to 1 when the key is absent. A value of 1 hides the icon but keeps its space; 2
        // shows the sina small drawable, and any other value shows the facebook small drawable.
        int loginPlatform = UserPrefs.getInt(getContext(), "login_platform", 1);
        if (loginPlatform != 1) {
            findViewById(R.id.iv_sina).setVisibility(VISIBLE);
            if (loginPlatform == 2) {
                ((ImageView) findViewById(R.id.iv_sina)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dorderex_sdk_icon_sina_small));
            } else {
                ((ImageView) findViewById(R.id.iv_sina)).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dorderex_sdk_icon_facebook_small));
            }
        } else {
            findViewById(R.id.iv_sina).setVisibility(INVISIBLE);
        }
    }

    /**
     * When hidden, the label keeps its space (INVISIBLE) while the password row takes none (GONE).
     */
    private void setSecurityVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.tv_security).setVisibility(VISIBLE);
            findViewById(R.id.layout_password).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.tv_security).setVisibility(INVISIBLE);
            findViewById(R.id.layout_password).setVisibility(GONE);
        }
    }

    /**
     * true always shows done. false restores logout only when hasChanges is false. For example,
     * after picking an avatar and then reverting the nickname, done stays visible.
     */
    private void updateButtons(boolean changed) {
        if (changed) {
            logoutButton.setVisibility(GONE);
            doneButton.setVisibility(VISIBLE);
        } else if (!hasChanges()) {
            logoutButton.setVisibility(VISIBLE);
            doneButton.setVisibility(GONE);
        }
    }

    /**
     * Empty or null URLs are ignored. A valid one is kept as the pending avatar for the next save.
     */
    public void setAvatarUrl(String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            avatarPath = avatarUrl;
            imageLoader.displayImage(avatarUrl, avatarView, displayOptions);
            updateButtons(true);
        }
    }

    @Override
    public void onClick(View v) {
        ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_BTN);

        if (v == passwordLayout) {
        }

        if (v == avatarView) {
            ((HomeActivity) getContext()).prepareTempImage();
        }

        if (v == logoutButton) {
            showLogoutDialog();
        }

        if (v == doneButton) {
            onDoneClicked();
        }
    }

    private void showLogoutDialog() {
        LoginDialog dialog = new LoginDialog(host);
        dialog.setMessage(getResources().getString(R.string.dorderex_sdk_logout_tip));
        dialog.setCancelText(getResources().getString(R.string.dorderex_sdk_cancel));
        dialog.setConfirmText(getResources().getString(R.string.dorderex_sdk_mine_page_logout));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        dialog.show();
    }

    private void logout() {
        ((HomeActivity) getContext()).setTouchEnabled(false);
        ((HomeActivity) getContext()).setLoading(false);
        // After the logout call succeeds, user info is refreshed. finishLogout runs on every
        // outcome, so touch and loading state are always restored; errors also show a toast.
        DialogHelper.logout(host, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object result) {
                ServerApi.refreshUserInfo(host, false, new IConnectListener.OnConnectListener() {
                    @Override
                    public void onSuccess(Object result) {
                        finishLogout();
                    }

                    @Override
                    public void onError(String error) {
                        finishLogout();
                        ToastUtil.showCAToast(getContext(), error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                finishLogout();
                ToastUtil.showCAToast(getContext(), error);
            }
        });
    }

    private void finishLogout() {
        ((HomeActivity) getContext()).setTouchEnabled(true);
        ((HomeActivity) getContext()).setLoading(true);
        // Forced to true so that a prior setNeedsReset(false) cannot make the reset below skip
        // clearing the old user's edits.
        needsReset = true;
        resetState();
        ((HomeActivity) getContext()).selectTab(HomeActivity.TAB_HOME);
        ((HomeActivity) getContext()).setEmailBadge(false);
        ((HomeActivity) getContext()).setBubbleVisible(false);
    }

    private void onDoneClicked() {
        // A pending avatar goes to the host activity for upload. Otherwise the profile is saved
        // with empty thumbnail URLs and no original image.
        if (!TextUtils.isEmpty(avatarPath)) {
            // 如果有头像要修改,优先上传头像
            ((HomeActivity) getContext()).uploadImage(avatarPath, true);
        } else {
            saveProfile("", "", null);
        }
    }

    /**
     * 保存用户修改后的信息
     *
     * @param thumb 用户头像URL
     * @param thumbHd 用户头像HD URL
     * @param thumbOriginal 用户头像原始图
     */
    public void saveProfile(String thumb, String thumbHd, byte[] thumbOriginal) {
        // Empty and character checks run only when the nickname is being sent. Returning here
        // sends nothing and leaves the edits pending.
        if (nicknameChanged) {
            if (TextUtils.isEmpty(nicknameView.getText())) {
                ToastUtil.showCAToast(getContext(), getContext().getString(R.string.dorderex_sdk_nickname_empty));
                return;
            }
            // 判断昵称中是否有非法字符
            if (!TextValidator.isValid(nicknameView.getText().toString())) {
                ToastUtil.showCAToast(getContext(), getContext().getString(R.string.dorderex_sdk_illegal_character));
                return;
            }
        }

        // 未修改的字段填空字符串
        String nickname = nicknameChanged ? nicknameView.getText().toString() : "";
        // 0 stands for an unchanged gender. For example, genderChanged with rb_man checked sends
        // 2.
        int sex = genderChanged ? gender : 0;

        // Always empty on this path, so the stored password is never overwritten after a save from
        // here.
        String password = "";
        uploadProfile(thumb, thumbHd, thumbOriginal, nickname, sex, password);
    }

    /**
     * 向服务器提交修改后的个人信息
     *
     * @param thumb 用户头像URL
     * @param thumbHd 用户头像HD URL
     * @param thumbOriginal 用户头像原始图
     * @param nickname 用户昵称
     * @param gender 用户性别
     * @param password 不用设置
     */
    private void uploadProfile(String thumb, String thumbHd, byte[] thumbOriginal, final String nickname, int gender,
                               final String password) {
        ((HomeActivity) getContext()).setLoading(false);
        // Update first, then refresh, so that resetState rebinds from and compares against the
        // saved values. An error at either step keeps the pending edits.
        ServerApi.updateUserInfo(host, thumb, thumbHd, thumbOriginal, nickname, gender, password, new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object result) {
                ServerApi.refreshUserInfo(host, false, new IConnectListener.OnConnectListener() {
                    @Override
                    public void onSuccess(Object object) {
                        ToastUtil.showCustomToast(getContext(), R.layout.dorderex_sdk_view_custom_toast);
                        // Forced so the reset always clears flags and rebinds, even after
                        // setNeedsReset(false).
                        needsReset = true;
                        resetState();
                        if (!TextUtils.isEmpty(password)) {
                            UserPrefs.putString(getContext(), "password", password);
                        }
                        // The save prompt stayed open while saving; it is closed 1000 ms later and
                        // the reference dropped so a later save does not touch it.
                        if (confirmDialog != null) {
                            confirmDialog.dismissDelayed(1000L);
                            confirmDialog = null;
                        }
                        ((HomeActivity) getContext()).setLoading(true);
                    }

                    @Override
                    public void onError(String error) {
                        ToastUtil.showCAToast(getContext(), error);
                        ((HomeActivity) getContext()).setLoading(true);
                    }
                });
            }

            @Override
            public void onError(String error) {
                ToastUtil.showCAToast(getContext(), error);
                ((HomeActivity) getContext()).setLoading(true);
            }
        });
    }

    /**
     * Shows a save prompt only when edits are pending and returns whether there were any, so the
     * caller knows whether the dismiss callback will follow. Confirm keeps the dialog open while
     * onDoneClicked saves, and cancel does not dismiss it.
     */
    public boolean confirmDiscard(LoginDialog.DismissCallback callback) {


        if (hasChanges()) {
            confirmDialog = new LoginDialog(host);
            confirmDialog.setMessage(getResources().getString(R.string.dorderex_sdk_save_changes));
            confirmDialog.setConfirmText(getResources().getString(R.string.dorderex_sdk_save));
            confirmDialog.setCancelText(getResources().getString(R.string.dorderex_sdk_no));
            confirmDialog.setConfirmKeepsOpen(true);
            confirmDialog.setConfirmDismiss(false);
            confirmDialog.setCancelDismiss(false);
            confirmDialog.setCloseDismiss(true);
            confirmDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDoneClicked();
                }
            });
            confirmDialog.setDismissCallback(callback);
            confirmDialog.show();
        }

        return hasChanges();
    }

    public boolean hasChanges() {
        // A non-empty avatarPath counts as a change even if the nickname and gender are unchanged.
        return nicknameChanged || genderChanged || !TextUtils.isEmpty(avatarPath);
    }
}
