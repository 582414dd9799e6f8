/*
 * Builds the SDK home page as a BaseView. setup inflates the layout and sends clicks from the
 * login button, the sign-up button and three entry tiles to this view's onClick. refreshUser fills
 * in the name, avatar and credit from the stored UserInfo, then shows either the login strip or
 * the community strip. A guest who taps a tile gets a confirm dialog; anyone else launches
 * LBSActivity with an index extra and request code 0, 1 or 2, and that number also picks the
 * portrait or landscape enter animation. The hosting context must be an SdkActivity, because
 * clicks cast to it for sounds and the double-click guard.
 */
package com.dorderex.sdk.android.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.model.UserInfo;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ViewAnimator;
import com.dorderex.sdk.android.code.widget.CircleImageView;

class HomeView extends BaseView implements View.OnClickListener {

	private TextView nameView;
	private CircleImageView avatarView;
	private TextView coinView;
	private Button loginButton;
	private Button registerButton;
	private View bossLayout;
	private View nearLayout;
	private View shakeLayout;
	private View communityLayout;

	public HomeView(SdkContext sdk) {
		super(sdk);
	}

	@Override
	public String getDefaultTitle() {
		// When the settings do not use the formal URI, ServerConfig's environment name is appended
		// in parentheses to the localized home title.
		String title = getStringRes(R.string.dorderex_sdk_home);
		if (!settings.isUseFormalUri()) {
			title += String.format("(%s)", ServerConfig.getEnvName());
		}
		return title;
	}

	@Override
	protected void setup(Context context) {
		LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_home_page, this);
		avatarView = (CircleImageView) findViewById(R.id.iv_user);
		nameView = (TextView) findViewById(R.id.tv_user_name);
		coinView = (TextView) findViewById(R.id.tv_coin);
		bossLayout = findViewById(R.id.layout_boss);
		nearLayout = findViewById(R.id.layout_near);
		shakeLayout = findViewById(R.id.layout_shake);
		loginButton = (Button) findViewById(R.id.btn_login);
		registerButton = (Button) findViewById(R.id.btn_registered);
		communityLayout = findViewById(R.id.btn_community);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		bossLayout.setOnClickListener(this);
		nearLayout.setOnClickListener(this);
		shakeLayout.setOnClickListener(this);
		
	}

	public void setUserName(String name) {
		nameView.setText(name);
	}

	public void setAvatar(String avatar) {
		imageLoader.displayImage(avatar, avatarView, displayOptions);
	}

	public void showLoginLayout() {
		// The login strip is looked up on each call rather than kept in a field; it and
		// communityLayout are always switched together, so exactly one of them is visible.
		findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
		communityLayout.setVisibility(View.GONE);
	}

	public void showCommunityLayout() {
		findViewById(R.id.layout_login).setVisibility(View.GONE);
		communityLayout.setVisibility(View.VISIBLE);
	}

	public void setCoin(int coin) {
		// Concatenating with an empty string turns the int into its decimal text; setText(int)
		// would instead treat the number as a string resource id.
		coinView.setText(coin + "");
	}

	public void refreshUser() {
		UserInfo user = getUserInfo();
		setUserName(user.nickname);
		setAvatar(user.avatar);
		setCoin(user.credit);
		// Guests see the login and sign-up strip; a user who is not a guest sees the community
		// strip instead.
		if (!user.guest) {
			showCommunityLayout();
		} else {
			showLoginLayout();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_BTN);

		if (id == R.id.btn_login) {
			DialogHelper.showPopupWindow(host, getRootView(), LoginPopupWindow.TYPE_LOGIN);
		} else if (id == R.id.btn_registered) {
			DialogHelper.showPopupWindow(host, getRootView(), LoginPopupWindow.TYPE_SIGNUP);
		} else if (id != R.id.btn_community) {
			if (getUserInfo().guest) {
				DialogHelper.showConfirmDialog(host, (Activity) getContext());
			} else {
				Intent intent = new Intent(getContext(), LBSActivity.class);
				// The boss tile keeps request code 0, while near and shake set 1 and 2; these
				// match the cases in playEnterAnimation and pulseEntryIcon.
				int requestCode = 0;
				if (id == R.id.layout_boss) {
					intent.putExtra("index", DordeRexSDK.BOSS_PAGE_NUM);
				}
				if (id == R.id.layout_near) {
					intent.putExtra("index", DordeRexSDK.NEAR_PAGE_NUM);
					requestCode = 1;
				}
				if (id == R.id.layout_shake) {
					intent.putExtra("index", DordeRexSDK.SHAKE_PAGE_NUM);
					requestCode = 2;
				}
				intent.putExtra("isHome", true);
				// isDoubleClick also records this tap's time, so a second tap within one second is
				// dropped and starts no second LBSActivity.
				if (!((SdkActivity) getContext()).isDoubleClick()) {
					((Activity) getContext()).startActivityForResult(intent, requestCode);
					playEnterAnimation(requestCode);
				}
			}
		}
	}

	private void playEnterAnimation(int index) {
		// The default animation is kept only for an index outside 0 to 2. The exit animation id is
		// 0, so the home page leaves with no animation of its own.
		int enter = R.anim.dorderex_sdk_default_anim;
		switch (index) {
			case 0:
				enter = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? R.anim.dorderex_sdk_boss_in_anim : R.anim.dorderex_sdk_boss_land_in_anim;
				break;
			case 1:
				enter = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? R.anim.dorderex_sdk_near_in_anim : R.anim.dorderex_sdk_near_land_in_anim;
				break;
			case 2:
				enter = getOrientation() == Configuration.ORIENTATION_PORTRAIT ? R.anim.dorderex_sdk_shake_in_anim : R.anim.dorderex_sdk_shake_land_in_anim;
				break;
		}
		((Activity)getContext()).overridePendingTransition(enter, 0);
		((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_OPEN);
	}

	public void pulseEntryIcon(int index) {
		// An index outside 0 to 2 leaves target null, and it is passed to ViewAnimator.pulse as
		// is.
		View target = null;
		switch (index) {
			case 0:
				target = findViewById(R.id.iv_boss);
				break;
			case 1:
				target = findViewById(R.id.iv_near);
				break;
			case 2:
				target = findViewById(R.id.iv_shake);
				break;
		}
		ViewAnimator.pulse(target);
	}
}
