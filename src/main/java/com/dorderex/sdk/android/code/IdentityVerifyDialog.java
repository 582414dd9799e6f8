/*
 * Shows a real-name verification dialog with a name field and an ID-number field, and passes both
 * strings to an OnVerifySubmitListener once they pass validation. One shared TextWatcher keeps the
 * verify button disabled until both lengths are acceptable. Tapping the button runs submitForm,
 * which applies DeviceUtil's stricter checks and shows the error line when either check fails. The
 * listener must be set with setVerifyListener before a submit, or a valid form is reported to no
 * one.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.widget.BaseDialog;

/**
 * 实名verify对话框
 *
 */
class IdentityVerifyDialog extends BaseDialog implements View.OnClickListener {

    protected TextView titleView;
    protected View closeButton;
    private TextView errorView;
    private EditText nameInput;
    private EditText idInput;
    private Button verifyButton;
    private OnVerifySubmitListener verifyListener;

    /**
     * One watcher serves both fields and rereads both on every change, so editing either field
     * re-evaluates the whole form.
     */
    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Accepted lengths are 2 to 18 characters for the name and exactly 15 or 18 for the
            // ID; a 17-character ID, for example, keeps the button disabled.
            if (TextUtils.isEmpty(nameInput.getText())
                    || nameInput.getText().length() < 2
                    || nameInput.getText().length() >= 19
                    || TextUtils.isEmpty(idInput.getText())
                    || (idInput.getText().length() != 15 && idInput.getText().length() != 18)
            ) {
                // A failing edit only disables the button. An error line shown by an earlier
                // submit stays visible until the input becomes acceptable again.
                verifyButton.setEnabled(false);
            } else {
                errorView.setVisibility(View.INVISIBLE);
                verifyButton.setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public IdentityVerifyDialog(SdkContext sdkContext) {
        super(sdkContext);
        initViews(sdkContext.getContext());
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_identity_verification_dialog, null);
        setContentView(view);
        useDefaultDialogSize();
        findViewById(R.id.ibtn_help).setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.tv_title);
        closeButton = findViewById(R.id.ibtn_close);
        titleView.setText(R.string.dorderex_sdk_identity_verify);
        errorView = (TextView) findViewById(R.id.tv_error);
        nameInput = (EditText) findViewById(R.id.et_name);
        idInput = (EditText) findViewById(R.id.et_id);
        verifyButton = (Button) findViewById(R.id.btn_verify);

        errorView.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(this);
        nameInput.addTextChangedListener(inputWatcher);
        idInput.addTextChangedListener(inputWatcher);
        verifyButton.setOnClickListener(this);
        // The button starts disabled because the watcher fires only on text changes; untouched
        // empty fields would otherwise leave it enabled.
        verifyButton.setEnabled(false);
    }

    public void setVerifyListener(OnVerifySubmitListener verifyListener) {
        this.verifyListener = verifyListener;
    }

    @Override
    public void onClick(View v) {
        // The base dialog handles the click first; close and verify are then matched against the
        // ids of the held views.
        super.onClick(v);
        int id = v.getId();
        if (id == closeButton.getId()) {
            dismiss();
        }
        if (id == verifyButton.getId()) {
            submitForm();
        }
    }

    private void submitForm() {
        // The ID number is checked before the name. Either failure shows the same error line and
        // returns without calling the listener.
        if (!DeviceUtil.isValidIdNumber(idInput.getText().toString())) {
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        if (!DeviceUtil.isValidName(nameInput.getText().toString())) {
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        errorView.setVisibility(View.INVISIBLE);

        // With no listener set, a valid form only hides the error line, and the dialog stays open.
        if (verifyListener != null) {
            verifyListener.onVerify(nameInput.getText().toString(), idInput.getText().toString());
        }
    }

    public interface OnVerifySubmitListener {
        public void onVerify(String name, String id);
    }
}
