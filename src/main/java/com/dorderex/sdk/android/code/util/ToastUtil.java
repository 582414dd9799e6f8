/*
 * Shows short-duration toasts: the overloads take either a message string or a string resource id,
 * place the toast at a caller-given gravity or at screen center, and two of them replace the
 * default toast view with a custom one before showing.
 */
package com.dorderex.sdk.android.code.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Toast工具类
 *
 */
public class ToastUtil {

	public static void showToast(Context context, String msg, int gravity) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// The x and y offsets of 0 leave the toast exactly where the gravity puts it.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showToast(Context context, int resId, int gravity) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * 定位在中心位置
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

	}

	/**
	 * 定位在中心位置
	 * 
	 * @param context
	 * @param resId
	 */
	public static void showToast(Context context, int resId) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * CA自定义Toast
	 * 
	 * @param context
	 * @param msg
	 */
	public static void showCAToast(Context context, String msg) {
		// The empty text only satisfies makeText; setView then replaces the default view, so msg
		// appears only through the view DeviceUtil builds.
		Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		toast.setView(DeviceUtil.createToastView(context, msg));
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * CA Toast，使用系统默认样式，定位在中心位置
	 * 
	 * @param context
	 * @param resId
	 */
	public static void showCAToast(Context context, int resId) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 自定义布局Toast
	 * 
	 * @param context
	 * @param layoutId
	 */
	public static void showCustomToast(Context context, int layoutId) {
		Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		// Inflating with a null parent means layout_* attributes on the layout's root are not
		// applied.
		toast.setView(View.inflate(context, layoutId, null));
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
