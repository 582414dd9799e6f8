/*
 * Collects a nickname, a gender and optionally an avatar to finish registering the account passed
 * in through the intent extras. The complete button first runs readNickname's local length checks,
 * then ServerApi.verifyNickname. A valid result either opens the identity dialog, whose onVerify
 * stores the name and id, or goes straight to submitRegistration. With an avatar, registration
 * waits for the upload callbacks onImageSaved or onImageBytesReady; without one, it calls
 * registerAccount directly. A successful login through accountRequester broadcasts the
 * registration-complete action, and finish returns the avatar path to ChooseAvatarActivity.
 */
package com.dorderex.sdk.android.code;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.util.DensityUtil;
import com.dorderex.sdk.android.code.util.NicknameInputFilter;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.CircleImageView;

import gated.nano.Gated;

public class PerfectInformationActivity extends SdkActivity implements IdentityVerifyDialog.OnVerifySubmitListener {

    /**
     * These are values of the platform extra. An absent extra reads as MODE_EXISTING, which hides
     * the background view and shows the back button.
     */
    public static final int MODE_NEW = 0;
    public static final int MODE_EXISTING = 1;

    private CircleImageView avatarView;
    private EditText nicknameEdit;
    private RadioGroup sexGroup;
    private Button completeButton;

    private LoginHelper accountRequester;
    private int platform;
    private int sex;
    private String account;
    private String password;
    private String nickname;
    private boolean identityVerify;
    private String avatarPath;

    /**
     * Gender code sent on registration: 2 for rb_man and 1 for rb_woman, as the checked button shows.
     */
    private int gender = 0x01;
    /**
     * identityName and identityId are filled by onVerify and stay empty when no verification ran.
     */
    private String identityName = "";
    private String identityId = "";

    @Override
    protected void initContent() {
        setContentView(R.layout.dorderex_sdk_activity_perfect_information);
        readIntentExtras();
        initViews();

        // The helper is created after initViews and carries only a success listener, so each
        // successful login after registration broadcasts the completion action.
        accountRequester = new LoginHelper(this);
        accountRequester.setLoginListener(new LoginHelper.LoginSuccessListener() {
            @Override
            public void onLoginSuccess() {
                notifyRegistrationComplete();
            }
        });
    }

    @Override
    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

    private void readIntentExtras() {
        // Absent extras fall back to MODE_EXISTING, sex 1 and no identity step. Absent strings
        // come back null, which the later TextUtils.isEmpty checks accept.
        platform = getIntent().getIntExtra("platform", PerfectInformationActivity.MODE_EXISTING);
        avatarPath = getIntent().getStringExtra("avatar");
        account = getIntent().getStringExtra("account");
        password = getIntent().getStringExtra("password");
        sex = getIntent().getIntExtra("sex", 1);
        nickname = getIntent().getStringExtra("nickname");
        identityVerify = getIntent().getBooleanExtra("identity_verify", false);
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.layout_dialog_body);
        closeButton = (RelativeLayout) findViewById(R.id.ibtn_close);
        backButton = (RelativeLayout) findViewById(R.id.ibtn_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.dorderex_sdk_perfect_information);
        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        nicknameEdit = (EditText) findViewById(R.id.et_user_name);
        sexGroup = (RadioGroup) findViewById(R.id.rg_sex);
        completeButton = (Button) findViewById(R.id.btn_complete);
        // Only MODE_EXISTING changes the background and back button; any other platform value
        // keeps what the layout sets.
        if (platform == MODE_EXISTING) {
            findViewById(R.id.background).setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.VISIBLE);
        }

        // When identity verification is required, the button reads as a next step, because the
        // identity dialog follows the nickname check.
        if (identityVerify) {
            completeButton.setText(R.string.dorderex_sdk_next_step);
        }

        initListeners();
        adjustLayoutForLandscape();
    }

    private void initListeners() {
        closeButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        ((RadioButton) sexGroup.getChildAt(sex)).setChecked(true);
        // If the preselected button is rb_man, gender becomes 2. Any other checked button gives 1.
        gender = sexGroup.getCheckedRadioButtonId() == R.id.rb_man ? 2 : 1;
        // sex is used as a child index of sexGroup, so the default 1 checks the second button. The
        // listener is attached after that check, so gender is taken from the preselection above
        // and then follows the user's picks.
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                playSound(SoundPlayer.SOUND_BTN);
                // A checked id that is neither rb_man nor rb_woman leaves gender unchanged.
                if (checkedId == R.id.rb_man) {
                    gender = 2;
                }
                if (checkedId == R.id.rb_woman) {
                    gender = 1;
                }
            }
        });

        // The avatar from the extras is displayed only when a path was passed; otherwise the view
        // is left as it is.
        if (!TextUtils.isEmpty(avatarPath)) {
            getImageLoader().displayImage(avatarPath, avatarView, imageOptions);
        }

        if (!TextUtils.isEmpty(nickname)) {
            // The nickname is set before initNicknameInput adds its watcher, so prefilling does
            // not change the complete button's enabled state. The cursor goes to the end of the
            // trimmed text.
            nicknameEdit.setText(nickname.trim());
            nicknameEdit.setSelection(nickname.trim().length());
        }
        initNicknameInput();
    }

    private void initNicknameInput() {
        // setFilters replaces the whole filter array, so NicknameInputFilter becomes the field's
        // only filter.
        nicknameEdit.setFilters(new InputFilter[]{new NicknameInputFilter(this)});
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The button tracks only whether the field is empty. The 2 to 16 length rule is
                // enforced later by readNickname.
                if (TextUtils.isEmpty(charSequence)) {
                    completeButton.setEnabled(false);
                } else {
                    completeButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void adjustLayoutForLandscape() {
        if (isHighDensityLandscape()) {
            // On high-density landscape, the nickname row gets a fixed width centered under the
            // avatar with a 5 dp top margin. The sex group gets a fixed width centered under that
            // row with a 10 dp margin. New params replace any rules the layout gave these views.
            int nicknameWidth = getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_land_login_button_width);
            RelativeLayout.LayoutParams nicknameParams = new RelativeLayout.LayoutParams(nicknameWidth, RelativeLayout.LayoutParams
                    .WRAP_CONTENT);
            nicknameParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            nicknameParams.addRule(RelativeLayout.BELOW, R.id.iv_avatar);
            nicknameParams.topMargin = DensityUtil.dp2px(this, 5f);
            findViewById(R.id.rl_nickname).setLayoutParams(nicknameParams);

            int sexWidth = getResources().getDimensionPixelOffset(R.dimen.dorderex_sdk_registered_sex_width);
            RelativeLayout.LayoutParams sexParams = new RelativeLayout.LayoutParams(sexWidth, RelativeLayout.LayoutParams
                    .WRAP_CONTENT);
            sexParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            sexParams.addRule(RelativeLayout.BELOW, R.id.rl_nickname);
            sexParams.topMargin = DensityUtil.dp2px(this, 10f);
            sexGroup.setLayoutParams(sexParams);
        }
    }

    @Override
    public void onClick(View view) {
        // Every click plays the button sound before it is dispatched.
        playSound(SoundPlayer.SOUND_BTN);
        int id = view.getId();
        // The checks are separate ifs, but a view has a single id, so at most one branch runs per
        // click.
        if (id == R.id.ibtn_back) {
            finish();
        }
        if (id == R.id.iv_avatar) {
            prepareTempImage();
        }
        if (id == R.id.btn_complete) {
            verifyNickname();
        }
        if (id == R.id.ibtn_close) {
            // Close calls super.finish directly, skipping this class's finish override. No avatar
            // result is returned before the completion action is broadcast.
            super.finish();
            notifyRegistrationComplete();
        }
    }

    @Override
    public void finish() {
        // Back and any other finish() return the current avatar path to ChooseAvatarActivity with
        // request code REQUEST_PERFECT_INFO.
        Intent intent = new Intent(PerfectInformationActivity.this, ChooseAvatarActivity.class);
        intent.putExtra("avatar", avatarPath);
        returnResult(ChooseAvatarActivity.REQUEST_PERFECT_INFO, intent);
        super.finish();
    }

    private void verifyNickname() {
        // An empty return means readNickname has already shown a toast, so the server check is
        // skipped.
        String nickname = readNickname();
        if (!TextUtils.isEmpty(nickname)) {
            // The server check runs only when readNickname passed its local checks. A response
            // with valid false shows the invalid-character message.
            ServerApi.verifyNickname(this, nickname, new IConnectListener.OnConnectListener() {
                @Override
                public void onSuccess(Object object) {
                    Gated.NicknameVerifyResp res = (Gated.NicknameVerifyResp) object;
                    if (res.valid) {
                        proceedAfterVerify();
                    } else {
                        showToast(getString(R.string.dorderex_sdk_illegal_character));
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    showError(errorMsg);
                }
            });
        }
    }

    private String readNickname() {
        // Length is checked on the untrimmed text, and the trimmed text is returned. For example,
        // " ab " has length 4, passes, and comes back as "ab".
        String nickname = nicknameEdit.getText().toString();
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.showCAToast(PerfectInformationActivity.this, getString(R.string
                    .dorderex_sdk_nickname_empty));
            return "";
        }
        // The non-short-circuit | evaluates both comparisons and gives the same result as ||. A
        // 20-character name formats the maximum text with 16 into the template, and a 1-character
        // name formats the minimum text with 2.
        if (nickname.length() > 16 | nickname.length() < 2) {
            String message = getString(R.string.dorderex_sdk_nickname_maximum);
            int size = 16;
            if (nickname.length() < 2) {
                message = getString(R.string.dorderex_sdk_nickname_minimum);
                size = 2;
            }
            ToastUtil.showCAToast(PerfectInformationActivity.this, String.format(getString(R.string
                    .dorderex_sdk_nickname_too_long), message, size));
            return "";
        }
        return nickname.trim();
    }

    private void proceedAfterVerify() {
        // This activity is both the dialog's context and its OnVerifySubmitListener. Submitting
        // the dialog calls onVerify, which resumes at submitRegistration.
        if (identityVerify) {
            DialogHelper.showIdentityVerifyDialog(this, this);
        } else {
            submitRegistration();
        }
    }

    private void submitRegistration() {
        setLoading(false);
        // A chosen avatar is uploaded first, and registration continues in onImageSaved or
        // onImageBytesReady. Without an avatar, "default" is passed in the avatar extension position.
        if (!TextUtils.isEmpty(avatarPath)) {
            uploadImage(avatarPath, false);
        } else {
            // The nickname is read from the field again instead of being kept from verifyNickname,
            // so any edit made after verification is what gets sent.
            accountRequester.registerAccount(platform, account, password, readNickname(), gender, "default",
                    null, "", identityName, identityId, false);
        }
    }

    @Override
    protected void onImageSaved(String avatarUrl) {
        // Registers with the uploaded image's URL and no bytes. readNickname runs again here and
        // toasts if the field has become invalid.
        accountRequester.registerAccount(platform, account, password, readNickname(), gender, "", null,
                avatarUrl, identityName, identityId, false);
    }

    @Override
    protected void onImageBytesReady(String avatarExt, byte[] data) {
        // Registers with the image bytes and their file extension.
        accountRequester.registerAccount(platform, account, password, readNickname(), gender, avatarExt, data,
                "", identityName, identityId, false);
    }

    private void notifyRegistrationComplete() {
        // This is called after a successful login and when the close button is pressed.
        GameMessageReceiver.sendAction(this, ACTION_CLICK_REGISTERED_COMPLETE);
    }

    @Override
    protected void onUriSelected(String realUri) {
        // The chosen image is shown at once and its path is kept, so submitRegistration uploads it
        // and finish returns it.
        getImageLoader().displayImage(realUri, avatarView, imageOptions);
        avatarPath = realUri;
    }

    @Override
    public void onVerify(String name, String id) {
        // The values replace the empty defaults before submitRegistration, so whichever
        // registerAccount path follows sends them.
        identityName = name;
        identityId = id;
        submitRegistration();
    }

}
