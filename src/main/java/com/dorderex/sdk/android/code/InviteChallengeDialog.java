/*
 * Lets the user send a challenge to one other user, optionally staking credit. The constructor
 * inflates the layout and sets up a two-way credit choice from SdkConfig. Callers then fill in the
 * target's name, score, avatar and gender, and must set a nonzero uid with setTargetUid. Pressing
 * the challenge button sends the chosen credit and manifesto through ServerApi.inviteChallenge. On
 * success the dialog closes, the ChallengeCallback fires, and the server result is broadcast as
 * JSON through GameMessageReceiver.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.JsonUtil;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.BaseDialog;
import com.dorderex.sdk.android.code.widget.CenterRadioButton;
import com.dorderex.sdk.android.code.widget.CircleImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * 比拼邀请页
 *
 */
class InviteChallengeDialog extends BaseDialog implements View.OnClickListener {

    private CircleImageView avatarView;
    private TextView nameText;
    private ImageView sexIcon;
    private TextView scoreText;
    private EditText manifestoInput;
    private Button challengeButton;

    private View closeButton;
    private ImageButton helpButton;

    /**
     * creditToUse is the amount sent with the invite. It is always either 0 or defaultCredit,
     * depending on which radio button is checked.
     */
    private int targetUid, creditToUse = 0;
    /**
     * Because this field is static, a positive stake read from SdkConfig carries over to later
     * dialogs. A config value of zero or less keeps the previous amount, which starts at 50.
     */
    private static int defaultCredit = 50;

    private ChallengeCallback listener;

    public InviteChallengeDialog(SdkContext host) {
        super(host);
        initViews(host.getContext());
    }

    private void initViews(Context context) {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.dorderex_sdk_view_invite_challenge_dialog, null);
        setContentView(contentView);
        useDefaultDialogSize();

        TextView title = contentView.findViewById(R.id.tv_title);
        title.setText("");
        closeButton = contentView.findViewById(R.id.ibtn_close);
        helpButton = contentView.findViewById(R.id.ibtn_help);
        manifestoInput = contentView.findViewById(R.id.et_manifesto);
        challengeButton = contentView.findViewById(R.id.btn_challenge);

        avatarView = contentView.findViewById(R.id.iv_avatar);
        nameText = contentView.findViewById(R.id.tv_user_name);
        sexIcon = contentView.findViewById(R.id.iv_sex);
        scoreText = contentView.findViewById(R.id.tv_score);

        closeButton.setOnClickListener(this);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(this);
        challengeButton.setOnClickListener(this);

        setupCreditGroup(contentView);
    }

    private void setupCreditGroup(View contentView) {
        // setupCreditButton must run first: it sets creditToUse and defaultCredit and returns the
        // index of the child to check.
        int defaultIndex = setupCreditButton(contentView);
        RadioGroup creditGroup = contentView.findViewById(R.id.rg_credit);

        // Child 1 is checked when SdkConfig says to use a stake, and child 0 otherwise. The
        // listener below treats only rb_use_credit as staking.
        RadioButton defaultButton = (RadioButton) creditGroup.getChildAt(defaultIndex);
        // The default is checked before the listener is attached, so no sound plays on open, and
        // creditToUse keeps the value set by setupCreditButton.
        defaultButton.setChecked(true);

        creditGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                playSound(SoundPlayer.SOUND_BTN);
                // Any other checked id means no stake. For example, with a configured default
                // stake of 100, checking the credit button sets creditToUse to 100 and the other
                // button sets it back to 0.
                if (checkedId == R.id.rb_use_credit) {
                    creditToUse = defaultCredit;
                } else {
                    creditToUse = 0;
                }
            }
        });
    }

    private int setupCreditButton(View contentView) {
        int defaultIndex = 0;

        // Reset first, so that when stake use is off the invite sends 0.
        creditToUse = 0;
        if (SdkConfig.getInstance().getDefaultStake() > 0) {
            defaultCredit = SdkConfig.getInstance().getDefaultStake();
        }
        if (SdkConfig.getInstance().isUseStake()) {
            defaultIndex = 1;
            creditToUse = defaultCredit;
        }

        CenterRadioButton creditButton = contentView.findViewById(R.id.rb_use_credit);
        creditButton.setCheckedResId(R.drawable.dorderex_sdk_home_icon_ca_coin_white);
        creditButton.setUnCheckedResId(R.drawable.dorderex_sdk_home_icon_ca_coin_orange);
        creditButton.setDefaultChecked(SdkConfig.getInstance().isUseStake());
        // The button's label is the stake amount; appending an empty string selects the String
        // overload of setText.
        creditButton.setText(defaultCredit + "");

        return defaultIndex;
    }

    public void setName(String name) {
        // A null or empty name falls back to the default name resource.
        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        } else {
            nameText.setText(R.string.dorderex_sdk_default_name);
        }
    }

    public void setScore(int score) {
        // A negative score hides the line. A score of 120 shows as the rank score label, a colon
        // and 120.
        if (score >= 0) {
            scoreText.setText(String.format("%s:%s", getContext().getString(R.string.dorderex_sdk_rank_score), score));
        } else {
            scoreText.setVisibility(View.GONE);
        }
    }

    public void setAvatar(String avatarUrl) {
        // Uses the same shared loader and display options that BaseView gets from ImageLoader2.
        ImageLoader2.getImageLoader(getContext())
                .displayImage(avatarUrl
                        , avatarView, ImageLoader2.getDisplayOptions(getContext()));
    }

    public void setTargetUid(int uid) {
        this.targetUid = uid;
    }

    public void setSexIcon(int sex) {
        DialogHelper.setGenderIcon(getContext(), sex, sexIcon);
    }

    public void setListener(ChallengeCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ibtn_close) {
            dismiss();
        }
        if (v.getId() == R.id.ibtn_help) {
            DialogHelper.showChallengeRuleDialog(sdkContext);
        }
        if (v.getId() == R.id.btn_challenge) {
            submitChallenge();
        }
    }

    private void submitChallenge() {
        // targetUid stays 0 until setTargetUid is called; in that case pressing the button throws
        // instead of sending.
        if (targetUid != 0) {
            // When the input is empty, the hint text is sent as the manifesto. The hint must be
            // non-null, because toString is called on it unconditionally.
            String hint = manifestoInput.getHint().toString();
            String manifesto = !TextUtils.isEmpty(manifestoInput.getText())
                    ? manifestoInput.getText().toString() : hint;
            // creditToUse is read at click time, so it reflects the last radio choice.
            ServerApi.inviteChallenge(sdkContext, true, targetUid, creditToUse, manifesto,
                    new IConnectListener.OnConnectListener() {
                        @Override
                        public void onSuccess(Object result) {
                            // The dialog closes before the callback runs. The result is then
                            // broadcast under the invite action with the key "json".
                            dismiss();
                            if (listener != null) listener.onDone();

                            GameMessageReceiver.SdkMessage msg = new GameMessageReceiver.SdkMessage();
                            Map<String, Object> extras = new HashMap<>();
                            extras.put("json", JsonUtil.toJson(result));

                            msg.action = "com.dorderex.sdk.android.code.action.invite.challenge";
                            msg.extras = extras;

                            GameMessageReceiver.sendMessage(getContext(), msg);
                        }

                        @Override
                        public void onError(String message) {
                            // On failure only a toast is shown, and the dialog stays open for
                            // another attempt.
                            ToastUtil.showCAToast(getContext(), message);
                        }
                    });
        } else {
            throw new IllegalArgumentException("The uid must not be null");
        }
    }

    /**
     * 点击比拼后的监听
     */
    public interface ChallengeCallback {

        /**
         * 完成比拼时调用
         */
        void onDone();
    }
}
