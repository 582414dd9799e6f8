/*
 * Abstract BaseAdapter base for image lists: the constructor fills the shared display options and
 * image loader from ImageLoader2 for subclasses, and gender icons are delegated to DialogHelper.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorderex.sdk.android.code.util.ImageLoader2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 图片列表基类
 * 
 */
abstract class ImageListAdapter extends BaseAdapter {

	protected Context context;

	protected DisplayImageOptions displayOptions;

	protected ImageLoader imageLoader;

	/**
	 * The context is stored first because both ImageLoader2 lookups below read the field, not the
	 * parameter.
	 */
	public ImageListAdapter(Context ctx) {
		this.context = ctx;
		displayOptions = ImageLoader2.getDisplayOptions(context);
		imageLoader = ImageLoader2.getImageLoader(context);
	}

	/**
	 * Sets the gender icon only; nothing is fetched through imageLoader here.
	 */
	protected void setGenderIcon(int gender, ImageView icon) {
		DialogHelper.setGenderIcon(context, gender, icon);
	}

}
