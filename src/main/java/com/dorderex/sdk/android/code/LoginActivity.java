/*
 * Drives the login form on the layout it shares with registration. initForm hides the
 * confirm-password row, the provision row and the register button, then wires the inherited focus,
 * text and editor listeners. The login button starts disabled, and clicks reach onClick, where
 * checkForm decides whether a LoginHelper request is built from both fields. The inherited
 * accountValid and passwordValid flags hold the form's state: checkForm reads them and
 * showLoginError rewrites them after a failed login. The button's enabled state changes only
 * through onFormInvalid, which disables it, and onFormValid, which enables it when both fields
 * hold text.
 */
package com.dorderex.sdk.android.code;

import android.content.res.Configuration;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.widget.CircleImageView;

public class LoginActivity extends AccountFormActivity {

    private CircleImageView avatarView;
    private TextView tipView;

    private Button loginButton;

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
        titleView.setText(R.string.dorderex_sdk_home_login);

        avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
        errorText = (TextView) findViewById(R.id.tv_error);
        accountInput = (EditText) findViewById(R.id.et_user_name);
        passwordInput = (EditText) findViewById(R.id.et_password);

        accountIcon = (ImageView) findViewById(R.id.iv_user_name_tip);
        passwordIcon = (ImageView) findViewById(R.id.iv_password_tip);
        confirmIcon = (ImageView) findViewById(R.id.iv_confirm_password_tip);

        loginButton = (Button) findViewById(R.id.btn_login);
        tipView = (TextView) findViewById(R.id.tv_tip);

        accountIcon.setOnClickListener(this);
        passwordIcon.setOnClickListener(this);
        tipView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        initForm();
    }

    private void initForm() {
        // In portrait, INVISIBLE keeps the space of the hidden rows so the dialog keeps its
        // height. In other orientations, GONE collapses them.
        int hiddenVisibility = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? View.INVISIBLE : View.GONE;

        findViewById(R.id.layout_confirm_password).setVisibility(hiddenVisibility);
        findViewById(R.id.layout_provision).setVisibility(hiddenVisibility);
        findViewById(R.id.btn_registered).setVisibility(View.INVISIBLE);

        loginButton.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        String firstPart = getString(R.string.dorderex_sdk_no_existing_account);
        String secondPart = getString(R.string.dorderex_sdk_10s_registered);
        // The two strings are joined and colored separately. If firstPart has 10 characters and
        // secondPart has 4, the first span covers 0 to 10 and the second covers 10 to 14.
        SpannableStringBuilder tipText = new SpannableStringBuilder(firstPart + secondPart);
        tipText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dorderex_sdk_login_hint)),
                0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dorderex_sdk_fast_registration)),
                firstPart.length(), tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipView.setText(tipText);

        accountIcon.setVisibility(View.INVISIBLE);
        passwordIcon.setVisibility(View.INVISIBLE);
        confirmIcon.setVisibility(View.INVISIBLE);

        // The password is the last field on this form, so its keyboard action is Done and
        // editorActionListener receives it.
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        accountInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);

        accountInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);

        passwordInput.setOnEditorActionListener(editorActionListener);
        // The form starts invalid, so the login button stays disabled until checkForm reaches
        // onFormValid.
        onFormInvalid();
    }

    @Override
    protected void onInputChanged() {
        // Only fields with text are validated here, so clearing a field reports nothing from this
        // method. Empty fields are caught by checkForm instead.
        if (!TextUtils.isEmpty(accountInput.getText().toString())) {
            validateInput(accountInput);
        }
        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
            validateInput(passwordInput);
        }
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first for every view. Only the login button is handled here, and it
        // submits only when checkForm returns true.
        super.onClick(view);
        if (view.getId() == R.id.btn_login) {
            if (checkForm()) {
                submitLogin();
            }
        }
    }

    private boolean checkForm() {
        boolean valid = false;
        // The button is disabled first. Only the final branch re-enables it through onFormValid,
        // so any failed check leaves it off.
        onFormInvalid();

        // The checks stop at the first failure, so one message shows at a time. With both fields
        // empty, only the empty user name message appears.
        if (TextUtils.isEmpty(accountInput.getText())) {
            setFieldState(false, getString(R.string.dorderex_sdk_user_name_empty), accountIcon);
        } else if (TextUtils.isEmpty(passwordInput.getText())) {
            setFieldState(false, getString(R.string.dorderex_sdk_password_empty), passwordIcon);
        } else if (!accountValid) {
            validateInput(accountInput);
        } else if (!passwordValid) {
            validateInput(passwordInput);
        } else {
            errorText.setVisibility(View.INVISIBLE);
            onFormValid();
            valid = true;
        }
        return valid;
    }

    private void submitLogin() {
        // A new LoginHelper is created for each submission, and only an error listener is set on
        // it here.
        LoginHelper accountRequester = new LoginHelper(this);
        accountRequester.setErrorListener(new LoginHelper.LoginErrorListener() {
            @Override
            public void onLoginError(String error) {
                // The error string is parsed as JSON into a NetworkError, and only its message
                // field is shown.
                NetworkError networkError = (NetworkError) JsonUtil.fromJson(error, NetworkError.class);
                showLoginError(networkError.message);
            }
        });
        accountRequester.login(accountInput.getText().toString(), passwordInput.getText().toString());
    }

    private void showLoginError(String errorMsg) {
        // These lines rewrite the flags that checkForm reads and clear the password field. While
        // the password is empty, the next checkForm stops at the empty-password message.
        accountValid = false;
        passwordValid = true;
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorMsg);
        accountIcon.setVisibility(View.VISIBLE);
        getImageLoader().displayImage("drawable://" + R.drawable.dorderex_sdk_icon_tip_error, accountIcon);
        passwordInput.setText("");
        setError(0, errorMsg, false);
        // The button ends disabled and is enabled again only through onFormValid.
        onFormInvalid();
    }

    @Override
    protected void onFormValid() {
        super.onFormValid();
        // The button is enabled only when both fields are non-empty. Nothing here disables it;
        // checkForm disables it first through onFormInvalid.
        if (!TextUtils.isEmpty(accountInput.getText().toString()) && !TextUtils.isEmpty(passwordInput
                .getText().toString())) {
            loginButton.setEnabled(true);
        }
    }

    @Override
    protected void onFormInvalid() {
        loginButton.setEnabled(false);
    }

}
