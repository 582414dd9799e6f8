/*
 * Validates an account, password and confirm form shared by the login and registration screens,
 * and reports results through an icon per field, one error text and a progress bar. Focus loss,
 * the Done key and text edits lead to validateInput or resetField. These set per-field flags
 * through setFieldState, which records messages in the errors map and calls updateErrorDisplay to
 * show the first stored message or call onFormValid. In a RegisteredActivity, a valid account that
 * still has focus is also checked against the server. The answer arrives later in
 * setNameAvailability, and nameCheckDone marks a check as pending. The input, icon and error views
 * are protected fields that every listener path dereferences, so they must be set before any
 * listener fires.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.model.NetworkError;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.JsonUtil;

import gated.nano.Gated;

import java.util.HashMap;
import java.util.Map;

abstract class AccountFormActivity extends SdkActivity {

    protected boolean accountValid = true;//输入账号合法
    protected boolean passwordValid = true;//密码合法
    protected boolean confirmValid = true;//再次输入密码合法
    protected boolean accountAvailable = true;//账号可用,其实就是看服务器上是否有重名的
    /**
     * Messages keyed by error type; an entry is present only while that error is active, and
     * getFirstError reads them in a fixed order.
     */
    private Map<Integer, String> errors = new HashMap<Integer, String>();
    /**
     * These are the keys of errors and the order getFirstError checks them in. setFieldState files
     * field messages under 0, 1 and 2 by field (account, password, confirm), which are the same
     * numbers as the first three constants. In practice the account message is shown first, then
     * password, then confirm, then the name-check message under 3.
     */
    protected final static int ERROR_LENGTH = 0;
    protected final static int ERROR_CHARSET = 1;
    protected final static int ERROR_MATCH = 2;
    protected final static int ERROR_USERNAME_TAKEN=3;
    /**
     * False while a name check request is pending; checkAccountName does not hide the progress bar then.
     */
    private boolean nameCheckDone = true;


    /*
	 * 输入框
	 */
    protected EditText accountInput;
    protected EditText passwordInput;
    protected EditText confirmInput;
    /*
     * 图标
     */
    protected ImageView accountIcon;
    protected ImageView passwordIcon;
    protected ImageView confirmIcon;
    /*
	 * 提示文字
	 */
    protected TextView errorText;

    /*
     * 输入框的焦点以及文字的改变事件监听
     */
    protected View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The view is cast without a check, so this listener only works on EditText views. An
            // empty field that loses focus is left neutral and is not validated.
            EditText editText = (EditText) v;
            if (!hasFocus && !TextUtils.isEmpty(editText.getText())) {
                validateInput(editText);
            }
        }
    };

    protected TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // When the edited text becomes empty, all three fields are offered a reset. resetField
            // returns early for null or non-empty fields, so only empty fields go back to neutral.
            if (TextUtils.isEmpty(s)) {
                resetField(accountInput);
                resetField(passwordInput);
                resetField(confirmInput);
            } else {
                // This is a hook, empty here, called on every non-empty edit of any field the
                // watcher is attached to.
                onInputChanged();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
     protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!TextUtils.isEmpty(((EditText) v).getText().toString())) {
                    validateInput((EditText) v);
                }
                // The mismatch check runs after the edited field's own validation. Its invalid
                // state writes errorText directly, so the mismatch message replaces whatever
                // validateInput just showed.
                if (passwordInput != null && confirmInput != null) {
                    if (!TextUtils.isEmpty(passwordInput.getText().toString())
                            && !TextUtils.isEmpty(confirmInput.getText()
                            .toString())
                            && !passwordInput
                            .getText()
                            .toString()
                            .equals(confirmInput.getText()
                                    .toString())) {
                        setFieldState(
                                false,
                                getString(R.string.dorderex_sdk_not_match_password_error),
                                confirmIcon);
                    }
                }
                DeviceUtil.hideKeyboard(v);
            }
            // Returning true marks every editor action as handled, not only Done, so the IME's
            // default action never runs for these fields.
            return true;
        }
    };
    protected void onInputChanged() {
    }
    /**
     * @Title: resetField
     * @Description: 输入框编辑重置
     * @return void
     */
    protected void resetField(EditText view) {
        if (view == null) {
            return;
        }
        // The icon is looked up before the emptiness check, but it is used only when the field is
        // really empty.
        ImageView icon = getIconFor(view);
        if (!TextUtils.isEmpty(view.getText())) {
            return;
        }
        // Clearing the account also drops any pending or failed name check: the bar is hidden,
        // availability is restored and the name-check message is removed.
        if (view == accountInput) {
            accountAvailable = true;
            nameCheckDone = true;
            findViewById(R.id.bar).setVisibility(View.GONE);
            setError(ERROR_USERNAME_TAKEN, "", accountAvailable);
        }
        icon.setVisibility(View.INVISIBLE);
        setFieldState(true, "", icon);
        // When the password is cleared in registration, the confirm field is rechecked on its own.
        // The mismatch test in validateInput needs both fields non-empty, so confirm is judged
        // only on charset and length here.
        if (this instanceof RegisteredActivity && view == passwordInput) {
            if (TextUtils.isEmpty(confirmInput.getText())) {
                setFieldState(true, "", confirmIcon);
            } else {
                validateInput(confirmInput);
            }
        }
    }

    private ImageView getIconFor(EditText view) {
        // Any view that is neither the account nor the password input maps to confirmIcon.
        return view == accountInput ? accountIcon
                : view == passwordInput ? passwordIcon : confirmIcon;
    }

    /**
     * @Title: validateInput
     * @Description: 账号输入信息验证
     * @param editText
     * @return void
     */
    protected void validateInput(EditText editText) {
        ImageView img = getIconFor(editText);
        img.setVisibility(View.VISIBLE);
        String inputStr = editText.getText().toString();
        // The charset is checked before the length, so input that fails both gets only the charset
        // message.
        if (!DeviceUtil.isValidInput(inputStr)) {
            setFieldState(false, buildErrorMessage(editText, ERROR_CHARSET),
                    img);
        } else {
            // The allowed length is 6 to 16 characters inclusive. For example, lengths 5 and 17
            // get the length message, while 6 and 16 pass on to the mismatch check.
            if (editText.getText().length() < 6
                    || editText.getText().length() > 16) {
                setFieldState(false, buildErrorMessage(editText, ERROR_LENGTH),
                        img);
            } else {
                // On a mismatch the edited field is marked valid, then the confirm field is marked
                // as not matching.
                if (this instanceof RegisteredActivity
                        && passwordInput != null
                        && confirmInput != null
                        && !TextUtils.isEmpty(passwordInput.getText().toString())
                        && !TextUtils.isEmpty(confirmInput.getText()
                        .toString())
                        && !passwordInput
                        .getText()
                        .toString()
                        .equals(confirmInput.getText().toString())) {
                    setFieldState(true, "", img);
                    setFieldState(
                            false,
                            getString(R.string.dorderex_sdk_not_match_password_error),
                            confirmIcon);
                } else {
                    setFieldState(true, "", img);
                }
            }
        }
    }

    /**
     * Builds the message for a field and error type. Both account branches also hide the
     * name-check progress bar, because a malformed name is never sent to the server.
     */
    private String buildErrorMessage(EditText editText, int errorType) {
        String errorMessage = "";
        switch (errorType) {
            case ERROR_LENGTH:
                if (editText == accountInput) {
                    findViewById(R.id.bar).setVisibility(View.GONE);
                    // The inner format yields "6-16", which is put into the resource string's
                    // placeholder.
                    errorMessage = String.format(
                            getString(R.string.dorderex_sdk_user_name_must_be),
                            String.format("%s-%s",
                                    6,
                                    16));
                }
                else
                    errorMessage = String.format(
                            getString(R.string.dorderex_sdk_password_must_be),
                            String.format("%s-%s",
                                    6,
                                    16));
                break;
            case ERROR_CHARSET:
            // Any type other than ERROR_LENGTH falls through to the charset messages.
            default:
                if (editText == accountInput){
                    findViewById(R.id.bar).setVisibility(View.GONE);
                    errorMessage = getString(R.string.dorderex_sdk_user_name_Illegal);
                }

                else
                    errorMessage = getString(R.string.dorderex_sdk_password_Illegal);
                break;

        }
        return errorMessage;
    }

    protected void setFieldState(boolean state, String errorMessage,
                                 ImageView imageView) {
        // An icon that matches none of the three fields changes no flag and files the message
        // under 0.
        int type = 0;
        if (imageView == accountIcon) {
            accountValid = state;
            type = 0;
        } else if (imageView == passwordIcon) {
            passwordValid = state;
            type = 1;
        } else if (imageView == confirmIcon) {
            confirmValid = state;
            type = 2;
        }
        setError(type, errorMessage, state);
        if (state) {
            // On success the error text is recomputed from all stored errors, so another field's
            // message can reappear.
            updateErrorDisplay();
            // In registration a valid, non-empty account goes to checkAccountName. That may start the
            // server name check and sets the icon itself, hence the early return.
            if (imageView == accountIcon)
                if (!TextUtils.isEmpty(accountInput.getText())
                        && this instanceof RegisteredActivity) {
                    checkAccountName();
                    return;
                }
        } else {
            // On failure the new message is shown directly rather than through getFirstError, so
            // the latest failure is what the user sees.
            onFormInvalid();
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(errorMessage);
        }
        setTipIcon(state, imageView);
    }

    /**
     * Decides whether to start the server name check and then sets the account icon from both
     * validity and availability.
     */
    private void checkAccountName() {

        // The server check starts only while the account field has focus and passes the local
        // rules.
        if (this instanceof RegisteredActivity
                && !TextUtils.isEmpty(accountInput.getText())
                && getCurrentFocus() == accountInput && accountValid) {
            verifyAccountName();
        } else if (nameCheckDone) {
            findViewById(R.id.bar).setVisibility(View.GONE);
        }

        setTipIcon(accountValid && accountAvailable, accountIcon);
    }
    /*
     * 验证用户名
     */
    private void verifyAccountName() {

        // The icon is hidden and the bar shown until the answer reaches setNameAvailability.
        accountIcon.setVisibility(View.INVISIBLE);
        findViewById(R.id.bar).setVisibility(View.VISIBLE);
        nameCheckDone = false;
        ServerApi.verifyAccountName(this, accountInput.getText().toString(),
                new IConnectListener.OnConnectListener() {
                    @Override
                    public void onSuccess(Object object) {
                            nameCheckDone = true;
                            Gated.AccountNameVerifyRes response = ((Gated.AccountNameVerifyRes) object);
                            // A rejected name uses the server's detail text when there is one, and
                            // otherwise the local "name used" string.
                            if (response.valid) {
                                setNameAvailability(true, "");
                            } else {
                                String errorMessage = response.detail;
                                if (TextUtils.isEmpty(errorMessage)) {
                                    errorMessage=getString(R.string.dorderex_sdk_user_name_used);
                                }
                                setNameAvailability(false, errorMessage);
                            }
                    }
                    @Override
                    public void onError(final String err) {
                        nameCheckDone = true;
                        // The error string is parsed as NetworkError JSON, and its message is
                        // shown as the name error.
                        setNameAvailability(false, ((NetworkError) JsonUtil.fromJson(err,
                                NetworkError.class)).message);
                    }
                });
    }
    /*
     * 验证用户名回调
     */
    private void setNameAvailability(boolean available, String errorMessage) {
        // Applies a name-check answer: it stores availability, files or clears the message under
        // ERROR_USERNAME_TAKEN, and refreshes the text and icon.
        findViewById(R.id.bar).setVisibility(View.GONE);
        // If the field was cleared while the request was pending, the answer is dropped and the
        // icon stays hidden; resetField has already restored availability.
        if (!TextUtils.isEmpty(accountInput.getText())) {
            accountAvailable = available;
            accountIcon.setVisibility(View.VISIBLE);
            setError(ERROR_USERNAME_TAKEN, errorMessage, available);
            updateErrorDisplay();
            setTipIcon(accountValid && accountAvailable, accountIcon);
        }
        else
            accountIcon.setVisibility(View.INVISIBLE);
    }

    /*
    判断显示图标
     */
    private void setTipIcon(boolean valid, ImageView imageView) {
        // The bitmap is decoded from resources again on every call.
        if (valid)
            imageView.setImageBitmap(BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.dorderex_sdk_icon_tip_true));
        else
            imageView.setImageBitmap(BitmapFactory.decodeResource(
                    getResources(),
                    R.drawable.dorderex_sdk_icon_tip_error));
    }

    /*
	 * 更新错误
	 */
    protected void updateErrorDisplay() {
        if (isFormValid()) {
            errorText.setVisibility(View.INVISIBLE);
            onFormValid();
        } else {
            // With no stored message, the current error text is left as it is while the form stays
            // invalid.
            if (!TextUtils.isEmpty(getFirstError())) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getFirstError());
            }
            onFormInvalid();
        }
    }
    /**
     * All four flags start true, so an untouched form counts as valid.
     */
    protected boolean isFormValid() {
        return accountValid && passwordValid && confirmValid && accountAvailable;
    }

    protected void onFormValid() {
        // This default clears every stored message once the whole form is valid.
        errors.clear();
    }
    /*
	 * 存在错误时回调
	 */
    protected void onFormInvalid() {

    }

    protected void setError(int type, String errorMessage, boolean state) {
        if (state) {
            // A valid state removes the key and an invalid one overwrites it, so each key holds at
            // most the latest message.
            errors.remove(type);
        } else {
            errors.put(type, errorMessage);
        }
    }

    protected String getFirstError() {
        if (errors.get(ERROR_LENGTH) != null) {
            return errors.get(ERROR_LENGTH);
        }
        if (errors.get(ERROR_CHARSET) != null) {
            return errors.get(ERROR_CHARSET);
        }
        if (errors.get(ERROR_MATCH) != null) {
            return errors.get(ERROR_MATCH);
        }
        if (errors.get(ERROR_USERNAME_TAKEN) != null){
            return errors.get(ERROR_USERNAME_TAKEN);
        }

        // Returns an empty string when no error is stored, which updateErrorDisplay treats as
        // "nothing to show".
        return "";
    }

    /**
     * 接收分享等回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed on to ShareManager as well as to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
        ShareManager sm = ShareManager.getInstance(this);
        sm.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The tip text switches between the two forms: registration opens login, and any other
        // subclass opens registration.
        if (view.getId() == R.id.tv_tip) {
            Intent intent = new Intent();
            Class<? extends Activity> nextClass = RegisteredActivity.class;

            if (this instanceof RegisteredActivity) {
                nextClass = LoginActivity.class;
            }
            intent.setClass(AccountFormActivity.this, nextClass);
            startActivity(intent);
            AccountFormActivity.this.openPageAndFinish(nextClass);
        }

        // Tapping an icon clears its field only while that field is marked invalid. For the
        // account, a taken name also counts.
        if (view == accountIcon) {
            if (!accountValid || !accountAvailable) {
                accountInput.setText("");
            }
        }
        if (view == passwordIcon) {
            if (!passwordValid) {
                passwordInput.setText("");
            }
        }
        if (view == confirmIcon) {
            if (!confirmValid) {
                confirmInput.setText("");
            }
        }
    }
}
