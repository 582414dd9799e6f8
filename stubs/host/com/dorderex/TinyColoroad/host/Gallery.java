// Stand-in for the device's gallery and photo cropper, the apps outside this one that answer
// "pick an image" (ACTION_PICK, type image/*) and "crop it" (com.android.camera.action.CROP) for a
// result. The gallery holds one photo, a picture file in the device's storage, and hands it back;
// the cropper cuts the middle square of its source, scales it to outputX and writes it as a JPEG to
// the EXTRA_OUTPUT file. The Host asks it to answer each activity the app starts outside itself.
package com.dorderex.TinyColoroad.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Shadows;

final class Gallery {

    static final String ACTION_CROP = "com.android.camera.action.CROP";

    private Gallery() {
    }

    /**
     * Answers the intent the activity started for a result if it is a pick of an image or a crop;
     * returns false for anything else.
     */
    static boolean answer(Activity activity, Intent intent) {
        Intent data = new Intent();
        if (Intent.ACTION_PICK.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")) {
            data.setData(Uri.fromFile(photo()));
        } else if (ACTION_CROP.equals(intent.getAction())) {
            Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Bitmap source = read(new File(intent.getData().getPath()));
            int side = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                    (source.getHeight() - side) / 2, side, side);
            int size = intent.getIntExtra("outputX", side);
            write(Bitmap.createScaledBitmap(square, size, size, true), Bitmap.CompressFormat.JPEG, new File(out.getPath()));
            data.setData(out);
        } else {
            return false;
        }
        Shadows.shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data);
        return true;
    }

    /** The gallery's photo: a 320 x 240 picture of a sun over a field, made once. */
    private static File photo() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawColor(Color.rgb(120, 190, 240));
            paint.setColor(Color.rgb(90, 170, 80));
            canvas.drawRect(0, 160, 320, 240, paint);
            paint.setColor(Color.rgb(250, 200, 40));
            canvas.drawCircle(160, 100, 40, paint);
            write(bitmap, Bitmap.CompressFormat.PNG, file);
        }
        return file;
    }

    private static Bitmap read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Bitmap bitmap, Bitmap.CompressFormat format, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
