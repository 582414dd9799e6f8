package com.dorderex.sdk.android.code.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dorderex.sdk.android.code.DordeRexSDK;
import com.dorderex.sdk.android.code.R;
import com.dorderex.sdk.android.code.b.ErrorHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The SDK's images on Universal Image Loader, and the pick, crop and bitmap helpers around them.
 */
public final class ImageLoader2 {

    /** Request code of the gallery pick; SdkActivity.onActivityResult reads it. */
    private static final int REQUEST_PICK = 1;
    /** Request code of the crop. */
    private static final int REQUEST_CROP = 2;
    private static final int CROP_SIZE = 256;

    private ImageLoader2() {
    }

    /**
     * The shared loader, configured on first use.
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(getDisplayOptions(context))
                    .build());
        }
        return loader;
    }

    /**
     * Avatars: the default user icon while loading, for an empty uri and on failure.
     */
    public static DisplayImageOptions getDisplayOptions(Context context) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.dorderex_sdk_home_icon_default_user)
                .showImageForEmptyUri(R.drawable.dorderex_sdk_home_icon_default_user)
                .showImageOnFail(R.drawable.dorderex_sdk_home_icon_default_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public static DisplayImageOptions getAvatarOptions(Context context) {
        return getDisplayOptions(context);
    }

    /**
     * Game icons: cached, with no stand-in image.
     */
    public static DisplayImageOptions getGameIconOptions(Context context) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public static DisplayImageOptions getIconOptions(Context context) {
        return getGameIconOptions(context);
    }

    public static void displayDrawable(Context context, Drawable drawable, ImageView imageView) {
        imageView.setImageDrawable(drawable);
    }

    /**
     * A local image (a path or a file uri), loaded on the calling thread. Throws when it cannot
     * be read.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        String uri = path.startsWith("/") ? SdkConstants.FILE_PREFIX + path : path;
        Bitmap bitmap = getImageLoader(context).loadImageSync(uri, getGameIconOptions(context));
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot load image " + path);
        }
        return bitmap;
    }

    /**
     * Loads the image into a local file, reported as loadImage does: (true, file path, url), or
     * (false, error JSON, url), the order of the game's CAAsyncLoadURLImageCallback.
     */
    public static void load(Context context, String url, final DordeRexSDK.OnImageLoadingListener listener) {
        loadImage(context, url, listener);
    }

    /**
     * Loads the image into a local file. The listener gets (true, file path, url), or
     * (false, error JSON, url).
     */
    public static void loadImage(Context context, String url, final DordeRexSDK.OnImageLoadingListener listener) {
        fetch(context, url, new FetchCallback() {
            @Override
            public void onFetched(String url, String filePath) {
                listener.onLoadingComplete(true, filePath, url);
            }

            @Override
            public void onFailed(String url, String error) {
                listener.onLoadingComplete(false, error, url);
            }
        });
    }

    private interface FetchCallback {
        void onFetched(String url, String filePath);

        void onFailed(String url, String error);
    }

    /**
     * The file is the loader's disk-cache copy; without one the bitmap is saved to the cache
     * folder.
     */
    private static void fetch(final Context context, String url, final FetchCallback callback) {
        final ImageLoader loader = getImageLoader(context);
        loader.loadImage(url, getGameIconOptions(context), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                File file = loader.getDiskCache().get(imageUri);
                if (file == null || !file.exists()) {
                    file = new File(context.getCacheDir(), "img_" + imageUri.hashCode() + "." + SdkConstants.IMAGE_EXTENSION);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            out.write(bitmapToBytes(loadedImage));
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        callback.onFailed(imageUri, ErrorHelper.reportError(10086, e.toString(), null));
                        return;
                    }
                }
                callback.onFetched(imageUri, file.getAbsolutePath());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                String reason = failReason.getType().toString();
                if (failReason.getCause() != null) {
                    reason += ": " + failReason.getCause().getMessage();
                }
                callback.onFailed(imageUri, ErrorHelper.reportError(10086, reason, null));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callback.onFailed(imageUri, ErrorHelper.reportError(10086, "cancelled", null));
            }
        });
    }

    /**
     * Opens the gallery; the picked uri comes back to onActivityResult with request code 1.
     */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    /**
     * Opens the system cropper on src for a square image written to out; the result comes back
     * with request code 2.
     */
    public static void cropImage(Activity activity, Uri src, Uri out) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap as JPEG bytes.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
