/*
 * Base activity for SDK pages. onCreate runs initialize, which sets orientation, builds the
 * subclass content, centres and sizes the root, applies the saved language and sets up the image
 * loader; it then notifies the push agent and pushes the page onto PageStack. finish pops the page
 * and broadcasts ACTION_HOME_CLOSE once the stack is empty. onStart registers an ActionReceiver
 * that filters broadcasts by game number and routes them to overridable hooks. onActivityResult
 * handles image cropping through tempImageUri, and returnResult with onNewIntent carries refresh
 * results to onOtherResult. Subclasses must set rootLayout in initContent, because layoutRoot
 * sizes it right afterwards.
 */
package com.dorderex.sdk.android.code;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.util.DensityUtil;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.FileUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ViewAnimator;
import com.dorderex.sdk.android.code.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Locale;

/**
 * SDK界面基类
 */
@SuppressWarnings("rawtypes")
abstract class SdkActivity extends SdkBaseActivity implements View.OnClickListener {

	protected static final String ACTION_CLICK_REGISTERED_COMPLETE = "com.dorderex.sdk.android.code.action.click.registered.complete";

	/**
	 * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), that
	 * onActivityResult routes to onOtherResult.
	 */
	private static final int RESULT_CODE_REFRESH = 2;

	/**
	 * The page in front: set at the end of every initialize and on each resume, and cleared only
	 * by that page's own onDestroy.
	 */
	protected static SdkActivity sInstance = null;

	private ImageLoader imageLoader;
	private ActionReceiver actionReceiver;

	private LoadingDialog loadingDialog;

	protected RelativeLayout rootLayout;

	protected RelativeLayout closeButton;
	protected RelativeLayout backButton;
	protected TextView titleView;

	protected DisplayImageOptions imageOptions;

	protected Uri tempImageUri;

	private long lastClickTime = 0;
	
	protected abstract String getPageName();

	protected abstract void initContent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		restoreLanguageIfNeeded();
		initialize();

		PushAgent.getInstance(this).onAppStart();

		// Every created page is registered here. It is removed again either by finish or by an
		// onDestroy that is not finishing.
		PageStack.getInstance().addPage(this);
	}

	private void restoreLanguageIfNeeded() {
		if (sdk.isLanguageChanged() && isLanguageSet()) {
			sdk.setLanguageChanged(false);
			onCreate(null);
		}
	}

	private boolean isLanguageSet() {
		return UserPrefs.getBoolean(this, "is_setted_language", false);
	}

	protected void playSound(int soundId) {
		SoundPlayer.getInstance(this).play(soundId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check stops a second onStart from registering another receiver. Unregistering
		// happens only in onDestroy, so the page still receives broadcasts while stopped.
		if (actionReceiver == null) {
			actionReceiver = new ActionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_CLICK_REGISTERED_COMPLETE);
			filter.addAction(GameMessageReceiver.ACTION_CLICK_CHALLENGE);
			filter.addAction(GameMessageReceiver.ACTION_OPEN_PAGE);
			filter.addAction(GameMessageReceiver.ACTION_INVITE_CHALLENGE);
			filter.addAction(GameMessageReceiver.ACTION_UPDATE_CREDIT);
			registerReceiver(actionReceiver, filter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page in front is the one getInstance hands to the hide calls.
		sInstance = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initialize() {
		// Volume is set to 0 while the content is built and back to 1 afterwards, so sounds played
		// during initContent are silent.
		SoundPlayer.getInstance(this).setVolume(0);

		applyOrientation();
		initContent();
		layoutRoot();

		SoundPlayer.getInstance(this).setVolume(1);

		loadingDialog = new LoadingDialog(this);
		if (isLanguageSet()) {
			applyLanguage(UserPrefs.getLanguage(this));
		}

		initImageLoader();
		sInstance = this;
	}

	private void applyOrientation() {
		// Values other than 0 and 1 leave the requested orientation unchanged.
		switch (sdk.getOrientation()) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
		}
	}

	private void layoutRoot() {

		// result holds the content width at index 0 and the height at index 1.
		int[] result = DensityUtil.getContentSize(this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(result[0], result[1]);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rootLayout.setLayoutParams(params);
	}

	private void initImageLoader() {
		imageLoader = ImageLoader2.getImageLoader(this);
		imageOptions = ImageLoader2.getDisplayOptions(this);
	}

	@SuppressWarnings("deprecation")
	protected void applyLanguage(String language) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Any language string starting with "zh" maps to Simplified Chinese; every other value,
		// such as "en" or "fr", falls back to English. The choice is saved and the
		// is_setted_language flag is set, so initialize reapplies it on later pages.
		if (language.startsWith("zh")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		} else {
			config.locale = Locale.ENGLISH;
		}
		resources.updateConfiguration(config, dm);
		UserPrefs.setLanguage(this, language);
		UserPrefs.putBoolean(this, "is_setted_language", true);
	}

	protected ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader2.getImageLoader(this);
		}
		return imageLoader;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Running initialize again reapplies orientation, rebuilds the content, resizes the root
		// for the new configuration and makes this page sInstance again.
		initialize();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		playSound(SoundPlayer.SOUND_BTN);

		if (id == R.id.ibtn_close) {
			finish();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On OK, request code 1 crops the returned image into tempImageUri, and request code 2
		// passes the path of tempImageUri to onUriSelected. A cancel deletes the temp file
		// instead.
		if (resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return;
			}
			switch (requestCode) {
				case 1:
					Uri uri = data.getData();
					// From API 19 on, the returned URI is resolved to a file path and rebuilt as a
					// file URI before cropping.
					if (android.os.Build.VERSION.SDK_INT >= 19) {
						String path = FileUtil.getPath(this, uri);
						uri = Uri.fromFile(new File(path));
					}
					if (tempImageUri != null) {
						ImageLoader2.cropImage(this, uri, tempImageUri);
					}
					break;
				case 2:
					if (tempImageUri != null) {
						String path = tempImageUri.getPath();
						if (!tempImageUri.getPath().startsWith("file://")) {
							path = "file://" + tempImageUri.getPath();
						}
						onUriSelected(path);
					}
					break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (tempImageUri != null) {
				FileUtil.deleteFile(tempImageUri.getPath());
			}
		} else if (resultCode == RESULT_CODE_REFRESH) {
			onOtherResult(requestCode, resultCode, data);
		}
	}

	protected void onOtherResult(int requestCode, int resultCode, Intent data) {
	}

	public void returnResult(int requestCode, Intent intent) {
		// Up to API 19, the result travels as a new startActivity of the given intent carrying
		// requestCode, and it arrives in onNewIntent. Above API 19 it becomes this page's
		// RESULT_CODE_REFRESH result for the caller's onActivityResult.
		if (Build.VERSION.SDK_INT <= 19) {
			if (intent != null && intent.getClass() != null) {
				intent.putExtra("requestCode", requestCode);
				startActivity(intent);
			}
		} else {
			setResult(RESULT_CODE_REFRESH, intent);
		}
	}

	@Override
	protected void onNewIntent(Intent data) {
		if (Build.VERSION.SDK_INT <= 19) {
			// An intent without a requestCode extra is handled as request code 0.
			onOtherResult(data.getIntExtra("requestCode", 0), RESULT_CODE_REFRESH, data);
		}
	}

	protected void onUriSelected(String path) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(actionReceiver);
		actionReceiver = null;
		if (sInstance == this) {
			sInstance = null;
		}
		// A page the system destroys without finish() (a recreate) leaves the page stack here.
		if (!isFinishing()) {
			PageStack.getInstance().removePage(this);
		}
	}

	protected void onRegisteredComplete(Intent intent) {

	}

	protected void onChallengeIntent(Intent intent) {
		finish();
	}

	public static SdkActivity getInstance() {
		return sInstance;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isOutsideEditText(v, ev)) {
				DeviceUtil.hideSoftInput(v);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isOutsideEditText(View v, MotionEvent ev) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = {
				0,
				0
			};
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			// The bounds are exclusive, so a touch exactly on an edge counts as outside. A focused
			// view that is not an EditText never counts as outside.
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * 防快速点击
	 */
	protected boolean isDoubleClick() {
		// Each call stamps lastClickTime. With taps at t, t+800 and t+1600 ms, the second and
		// third count as double clicks. The first call after creation compares against 0 and
		// returns false.
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - lastClickTime;
		lastClickTime = currentTime;
		if (elapsed <= 1000) {
			return true;
		}
		return false;
	}

	protected boolean isHighDensityLandscape() {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Returns true only in landscape on an hdpi (240 dpi) display.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				return true;
			}
		}
		return false;
	}

	protected int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	protected void prepareTempImage() {
		// The temp file is named after the current time in milliseconds; onActivityResult later
		// crops into it, or deletes it on cancel.
		tempImageUri = Uri.fromFile(FileUtil.getFileForTemp(System.currentTimeMillis() + ""));
		ImageLoader2.pickImage(this);
	}

	protected void fadeInBackground() {
		ViewAnimator.fadeInWithDelay(findViewById(R.id.background));
	}

	protected void onCreditUpdated() {

	}

	/**
	 * On upload success, onImageSaved receives the URL. On error, and only if a path was given,
	 * the image is loaded, scaled and passed to onImageBytesReady as jpg bytes.
	 */
	protected void uploadImage(final String filePath, Boolean... showLoading) {
		AvatarUploader uploader = AvatarUploader.getInstance(this);
		uploader.setShowLoading(showLoading);
		uploader.setConnectListener(new IConnectListener.OnConnectListener() {

			@Override
			public void onError(String error) {
				if (!TextUtils.isEmpty(filePath)) {
					byte[] bytes = loadScaledImageBytes(filePath);
					onImageBytesReady("jpg", bytes);
				}
			}

			@Override
			public void onSuccess(Object url) {
				onImageSaved((String) url);
			}
		});
		uploader.upload(filePath);
	}

	private byte[] loadScaledImageBytes(String filePath) {
		Bitmap bitmap = getImageLoader().loadImageSync(filePath);
		// Images wider than 128 px are scaled by 128 divided by the width; for example, a 512 px
		// image uses factor 0.25 and comes out 128 px wide. Narrower images keep their size.
		if (bitmap.getWidth() > 128) {
			bitmap = ImageLoader2.scaleBitmap(bitmap, 128f / bitmap.getWidth());
		}
		SoftReference reference = new SoftReference(bitmap);
		return ImageLoader2.bitmapToBytes((Bitmap) reference.get());
	}

	protected void onImageSaved(String url) {

	}

	protected void onImageBytesReady(String ext, byte[] bytes) {

	}

	public void setLoading(boolean loaded) {
		// A true argument dismisses the loading dialog and a false one shows it; both do nothing
		// before initialize has created the dialog.
		if (loaded) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} else if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	@Override
	public void finish() {
		// The page leaves the stack before the count is read, so finishing the last page is what
		// sends ACTION_HOME_CLOSE.
		PageStack.getInstance().removePage(this);
		if (PageStack.getInstance().getPageCount() == 0) {
			GameMessageReceiver.sendAction(this, GameMessageReceiver.ACTION_HOME_CLOSE);
		}
		super.finish();
	}

	public void openPageAndFinish(Class cls) {
		if (cls != null) {
			PageStack.getInstance().registerPageClass(cls);
		}
		finish();
	}

	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int gameNumber = intent.getIntExtra("game", 0);
			// A broadcast without a game extra counts as game 0 and is handled only when the SDK's
			// game number is 0. Each action string matches at most one branch below.
			if (gameNumber == sdk.getGameNumber()) {
				if (intent.getAction().equals(ACTION_CLICK_REGISTERED_COMPLETE)) {
					onRegisteredComplete(intent);
				}
				if (intent.getAction().equals(GameMessageReceiver.ACTION_CLICK_CHALLENGE)
					|| intent.getAction().equals(GameMessageReceiver.ACTION_INVITE_CHALLENGE)) {
					onChallengeIntent(intent);
				}
				if (intent.getAction().equals(GameMessageReceiver.ACTION_OPEN_PAGE)) {
					finish();
				}
				if (intent.getAction().equals(GameMessageReceiver.ACTION_UPDATE_CREDIT)) {
					onCreditUpdated();
				}
			}
		}
	}

	protected class ViewPagerAdapter extends PagerAdapter {
		private List<View> pages;

		ViewPagerAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, because instantiateItem returns the view itself.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A page still attached to an earlier parent is detached first, because adding a view
			// that already has a parent throws.
			if (pages.get(position).getParent() != null) {
				((ViewGroup)pages.get(position).getParent()).removeView(pages.get(position));
			}
			((ViewPager)container).addView(pages.get(position));
			return pages.get(position);
		}
	};
}
