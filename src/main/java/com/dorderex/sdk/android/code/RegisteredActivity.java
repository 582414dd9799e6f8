/*
 * Runs the registration form on the layout it shares with login: account, password and confirm
 * inputs plus an agreement checkbox. The register button is enabled only by onFormValid, when all
 * three fields hold text and the box is checked. Unchecking the box, or any pass through
 * checkForm, first disables it through onFormInvalid. A click that passes checkForm calls
 * ServerApi.preRegister with the account and stores the returned upload sign on AvatarUploader. It
 * then moves to ChooseAvatarActivity, carrying the account, the password and the response's
 * realName flag.
 */
package com.dorderex.sdk.android.code;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.util.DensityUtil;

import gated.nano.Gated;

public class RegisteredActivity extends AccountFormActivity {

    private CheckBox agreeCheckBox;
    private TextView tipView;

    private Button registerButton;

    @Override
    protected void initContent() {
        setContentView(R.layout.dorderex_sdk_activity_login_registered);
        initViews();
    }

    @Override
    protected String getPageName() {
        return this.getClass().getSimpleName();
    }

    private void initViews() {

        rootLayout = (RelativeLayout) findViewById(R.id.layout_dialog_body);
        closeButton = (RelativeLayout) findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.dorderex_sdk_home_registered);

        errorText = (TextView) findViewById(R.id.tv_error);
        accountInput = (EditText) findViewById(R.id.et_user_name);
        passwordInput = (EditText) findViewById(R.id.et_password);
        confirmInput = (EditText) findViewById(R.id.et_confirm_password);

        accountIcon = (ImageView) findViewById(R.id.iv_user_name_tip);
        passwordIcon = (ImageView) findViewById(R.id.iv_password_tip);
        confirmIcon = (ImageView) findViewById(R.id.iv_confirm_password_tip);

        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agreed);
        registerButton = (Button) findViewById(R.id.btn_registered);
        tipView = (TextView) findViewById(R.id.tv_tip);

        findViewById(R.id.tv_accept).setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(this);
        accountIcon.setOnClickListener(this);
        passwordIcon.setOnClickListener(this);
        confirmIcon.setOnClickListener(this);
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking always disables register. Checking re-enables it only when
                // isFormValid returns true and all three fields are filled.
                if (!isChecked) {
                    onFormInvalid();
                } else {
                    if (isFormValid()) {
                        errorText.setVisibility(View.INVISIBLE);
                        if (!TextUtils.isEmpty(accountInput.getText().toString()) && !TextUtils.isEmpty
                                (passwordInput.getText().toString()) && !TextUtils.isEmpty(confirmInput.getText()
                                .toString())) {
                            onFormValid();
                        }
                    }
                }
            }
        });
        registerButton.setOnClickListener(this);

        tipView.setOnClickListener(this);
        initForm();
    }

    private void initForm() {
        errorText.setVisibility(View.INVISIBLE);
        // This is the same two-color tip as the login form, with the login wording. The spans
        // split at firstPart.length().
        String firstPart = getString(R.string.dorderex_sdk_existing_account);
        String secondPart = getString(R.string.dorderex_sdk_now_login);
        SpannableStringBuilder tipText = new SpannableStringBuilder(firstPart + secondPart);
        tipText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dorderex_sdk_login_hint)), 0,
                firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dorderex_sdk_new_lbs_tab_text)),
                firstPart.length(), tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipView.setText(tipText);

        accountIcon.setVisibility(View.INVISIBLE);
        passwordIcon.setVisibility(View.INVISIBLE);
        confirmIcon.setVisibility(View.INVISIBLE);

        // All three inputs share the inherited focus and text listeners. The confirm field, as the
        // last one, also gets the editor action listener.
        accountInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);
        confirmInput.setOnFocusChangeListener(focusListener);

        accountInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmInput.addTextChangedListener(textWatcher);

        confirmInput.setOnEditorActionListener(editorActionListener);
        // Register starts disabled. The landscape adjustment runs last, after all listeners are
        // attached.
        onFormInvalid();
        adjustLayoutForLandscape();
    }

    @Override
    protected void onInputChanged() {
        // Each field with text is validated on every input change, so the confirm field is
        // rechecked even when only the password changes.
        if (!TextUtils.isEmpty(accountInput.getText().toString())) {
            validateInput(accountInput);
        }
        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
            validateInput(passwordInput);
        }
        if (!TextUtils.isEmpty(confirmInput.getText().toString())) {
            validateInput(confirmInput);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        // super.onClick runs first, and the three ids below are checked independently.
        if (id == R.id.btn_registered) {
            if (checkForm()) {
                submitRegister();
            }
        }
        if (id == R.id.tv_accept) {
            // Tapping the accept text toggles the box, which fires the checkbox listener and
            // re-evaluates the button.
            if (agreeCheckBox.isChecked()) {
                agreeCheckBox.setChecked(false);
            } else {
                agreeCheckBox.setChecked(true);
            }
        }
        if (id == R.id.tv_agreement) {
            // The agreement text opens WebActivity, which shows the provision page.
            startActivity(new Intent(this, WebActivity.class));
        }
    }

    private boolean checkForm() {
        boolean valid = false;
        onFormInvalid();

        // A taken account name is reported before any validity flag. The password match is checked
        // only after all three fields pass validation. For example, with every flag true but
        // "abc123" against "abc124", the mismatch message shows on the confirm icon.
        if (!accountAvailable) {
            setFieldState(false, getString(R.string.dorderex_sdk_user_name_used), accountIcon);
        } else if (!accountValid) {
            validateInput(accountInput);
        } else if (!passwordValid) {
            validateInput(passwordInput);
        } else if (!confirmValid) {
            validateInput(confirmInput);
        } else if (!confirmInput.getText().toString().equals(passwordInput.getText().toString())) {
            setFieldState(false, getString(R.string.dorderex_sdk_not_match_password_error), confirmIcon);

        } else if (agreeCheckBox.isChecked()) {
            errorText.setVisibility(View.INVISIBLE);
            onFormValid();
            valid = true;
        }
        // When every check passes but the box is unchecked, no message is set and valid stays
        // false, so the button stays disabled.
        return valid;
    }

    private void submitRegister() {
        // Only the account text is sent for pre-registration. On error, only showError runs and
        // the form stays open.
        ServerApi.preRegister(this, accountInput.getText().toString(), new IConnectListener.OnConnectListener() {
            @Override
            public void onSuccess(Object object) {
                Gated.CAPreregisterResp res = (Gated.CAPreregisterResp) object;
                // The sign from the response is set on the AvatarUploader instance before this
                // page is left, and realName becomes the identity_verify extra.
                AvatarUploader.getInstance(RegisteredActivity.this).setUploadSign(res.sign.sign);
                openAvatarChooser(res.realName);
            }

            @Override
            public void onError(String errorMsg) {
                showError(errorMsg);
            }
        });
    }

    private void openAvatarChooser(boolean identityVerify) {
        openPageAndFinish(ChooseAvatarActivity.class);
        Intent intent = new Intent();
        intent.setClass(RegisteredActivity.this, ChooseAvatarActivity.class);
        // The extras use the keys account, password and identity_verify, the same keys
        // PerfectInformationActivity reads.
        intent.putExtra("account", accountInput.getText().toString());
        intent.putExtra("password", passwordInput.getText().toString());
        intent.putExtra("identity_verify", identityVerify);
        startActivity(intent);
    }

    @Override
    protected void onFormValid() {
        super.onFormValid();
        // All four conditions must hold. If any one fails, the button keeps its current state
        // rather than being disabled here.
        if (!TextUtils.isEmpty(accountInput.getText().toString()) && !TextUtils.isEmpty(passwordInput
                .getText().toString()) && !TextUtils.isEmpty(confirmInput.getText().toString()) && agreeCheckBox
                .isChecked()) {
            registerButton.setEnabled(true);
        }
    }

    @Override
    protected void onFormInvalid() {
        // This disables the button unconditionally; it is called from initForm, checkForm and the
        // checkbox listener.
        registerButton.setEnabled(false);
    }

    private void adjustLayoutForLandscape() {
        if (isHighDensityLandscape()) {
            // On high-density landscape, the rows get new full-width params stacked with BELOW:
            // user name, then password, then confirm, each 5 dp apart. These params replace any
            // rules the layout gave them.
            RelativeLayout.LayoutParams userNameRowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            userNameRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            findViewById(R.id.layout_user_name).setLayoutParams(userNameRowParams);

            RelativeLayout.LayoutParams userNameFieldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            userNameFieldParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // The user name field sits left of its tip icon, with a 10 dp right margin before it.
            userNameFieldParams.addRule(RelativeLayout.LEFT_OF, R.id.iv_user_name_tip);
            userNameFieldParams.topMargin = DensityUtil.dp2px(this, 5f);
            userNameFieldParams.rightMargin = DensityUtil.dp2px(this, 10f);
            findViewById(R.id.rl_user_name).setLayoutParams(userNameFieldParams);

            RelativeLayout.LayoutParams passwordRowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            passwordRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            passwordRowParams.addRule(RelativeLayout.BELOW, R.id.layout_user_name);
            passwordRowParams.topMargin = DensityUtil.dp2px(this, 5f);
            findViewById(R.id.layout_password).setLayoutParams(passwordRowParams);

            RelativeLayout.LayoutParams confirmRowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            confirmRowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            confirmRowParams.addRule(RelativeLayout.BELOW, R.id.layout_password);
            confirmRowParams.topMargin = DensityUtil.dp2px(this, 5f);
            findViewById(R.id.layout_confirm_password).setLayoutParams(confirmRowParams);

            RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                    .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputParams.bottomMargin = DensityUtil.dp2px(this, 5f);
            inputParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // One params object is shared by all three inputs, so changing inputParams affects every
            // one of them.
            accountInput.setLayoutParams(inputParams);
            passwordInput.setLayoutParams(inputParams);
            confirmInput.setLayoutParams(inputParams);
        }
    }
}
