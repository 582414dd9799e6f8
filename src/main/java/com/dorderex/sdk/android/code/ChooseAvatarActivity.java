/*
 * Registration step that lets the user pick an avatar and then opens PerfectInformationActivity.
 * The chosen image path, received through the onUriSelected hook, is kept in avatarPath and shown
 * in the circular view. The next step forwards the account details from the launching intent
 * together with that path; onRegisteredComplete closes this screen, and an avatar returned from
 * the next step replaces the shown one.
 */
package com.dorderex.sdk.android.code;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.widget.CircleImageView;

/**
 * 选择头像的界面
 */
public class ChooseAvatarActivity extends SdkActivity {

	@Override
	protected void initContent() {
		setContentView(R.layout.dorderex_sdk_activity_choose_avatar);
		initViews();
	}

	@Override
	protected String getPageName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Binds the views and their click listeners to this activity.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.dorderex_sdk_choose_avatar);
		rootLayout = (RelativeLayout) findViewById(R.id.layout_dialog_body);
		closeButton = (RelativeLayout) findViewById(R.id.ibtn_close);
		// The activity is the listener, so every button here is routed through onClick.
		closeButton.setOnClickListener(this);

		avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
		chooseAvatarButton = (Button) findViewById(R.id.btn_choose_avatar);
		nextStepButton = (Button) findViewById(R.id.btn_next_step);
		nextStepButton.setOnClickListener(this);
		chooseAvatarButton.setOnClickListener(this);
	}

	private CircleImageView avatarView;
	private Button chooseAvatarButton;
	private Button nextStepButton;
	private String avatarPath;
	@Override
	public void onClick(View v) {
		super.onClick(v);

		int id = v.getId();
		if (id == R.id.btn_choose_avatar) {
			// 选择头像
			prepareTempImage();
		}

		// Pressing next without choosing an image leaves avatarPath null, and null is forwarded as
		// is.
		if (id == R.id.btn_next_step) {
			Intent intent = new Intent(this, PerfectInformationActivity.class);
			intent.putExtra("account", getIntent().getStringExtra("account"));	
			intent.putExtra("password", getIntent().getStringExtra("password"));	
			intent.putExtra("avatar", avatarPath);	
			// The account name is reused as the default nickname.
			intent.putExtra("nickname", getIntent().getStringExtra("account"));	
			// Defaults to false when the launching intent lacks this flag.
			intent.putExtra("identity_verify", getIntent().getBooleanExtra("identity_verify", false));	
			startActivityForResult(intent, REQUEST_PERFECT_INFO);
		}
	}

	@Override
	protected void onUriSelected(String path) {
		avatarPath = path;
		getImageLoader().displayImage(avatarPath, avatarView, imageOptions);
	}

	@Override
	protected void onRegisteredComplete(Intent data) {
		finish();
	}

	protected static final int REQUEST_PERFECT_INFO = 3; // 从完善信息返回的结果
	@Override
	protected void onOtherResult(int requestCode, int resultCode, Intent data) {
		// Only a non-empty avatar returned from the perfect-info request updates the view.
		if (requestCode == REQUEST_PERFECT_INFO && !TextUtils.isEmpty(data.getStringExtra("avatar"))) {
			avatarPath = data.getStringExtra("avatar");
			getImageLoader().displayImage(avatarPath, avatarView, imageOptions);
		}
	}
}
