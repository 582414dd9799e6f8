/*
 * Toasts shown at the top of the screen with a close button, built either as an instance of this
 * class or through the static makePushToast. Both set a custom view and then reach into the
 * toast's private TN object by reflection to change the flags of its window parameters.
 * makePushToast also sets the push window animation there. Reflection failures are caught and
 * printed, so the toast stays usable with its default window settings.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderex.sdk.android.code.R;

import java.lang.reflect.Field;

public class PushToast extends Toast implements View.OnClickListener {

    View contentView;
    ImageView closeButton;

    public PushToast(Context context) {
        super(context);
        setGravity(Gravity.TOP, 0, 0);
        setDuration(Toast.LENGTH_LONG);
        initView(context);
        // As in makePushToast, the window's flags let touches in, so the close button can cancel
        // it. mTN is Toast's own field, which getPrivateField does not find on this subclass.
        try {
            Field tn = Toast.class.getDeclaredField("mTN");
            tn.setAccessible(true);
            // The TN object's own class is searched for mParams.
            Object mParams = getPrivateField(tn.get(this), "mParams");
            if (mParams instanceof WindowManager.LayoutParams) {
                ((WindowManager.LayoutParams) mParams).flags = 136;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dorderex_sdk_view_push_msg_items,
                null);
        setView(contentView);
        // onClick compares the clicked view against this reference to cancel the toast.
        closeButton = contentView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
    }

    public void setMessage(String message) {
        ((TextView) contentView.findViewById(R.id.tv_push_text)).setText(message);
    }

    public static Toast makePushToast(Context context, CharSequence text, int duration) {
        // Created with empty text so that makeText builds the toast, whose view is then replaced.
        final Toast result = Toast.makeText(context, "", duration);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.dorderex_sdk_view_push_msg_items, null);

        TextView msg = contentView.findViewById(R.id.tv_push_text);
        msg.setText(text);

        View closeButton = contentView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener holds the returned toast, so the close button cancels that same
                // toast.
                result.cancel();
            }
        });

        result.setView(contentView);

        result.setDuration(duration);
        result.setGravity(Gravity.TOP, 0, 0);
        // adjust the toast window's flags and animation through its private fields
        try {
            Object mTN;
            // This lookup works because makeText returns a plain Toast, whose own class declares
            // mTN.
            mTN = getPrivateField(result, "mTN");
            if (mTN != null) {
                Object mParams = getPrivateField(mTN, "mParams");
                if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
                    params.flags = 136;
                    params.windowAnimations = R.style.CASDK_Push_Anim;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    private static Object getPrivateField(Object object, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // Only the runtime class is searched, not its superclasses. A missing field throws
        // NoSuchFieldException, which both callers catch.
        Class cls = object.getClass();
        Field field = cls.getDeclaredField(fieldName);
        Object value = null;
        if (field != null) {
            field.setAccessible(true);
            value = field.get(object);
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            this.cancel();
        }
    }
}
