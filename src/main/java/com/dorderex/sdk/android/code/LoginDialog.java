/*
 * Builds a login prompt dialog from a layout with a title, a message, confirm, cancel and close
 * buttons, and optional credit and coin rows. Each button click first runs AnimatedDialog's
 * onClick. Then, depending on that button's flag, the dialog closes either through
 * super.dismiss(), which skips the DismissCallback, or through this class's dismiss(), which
 * notifies the callback first. A listener set with setConfirmListener, setCancelListener or
 * setCloseListener replaces the dialog's own onClick for that button, and the matching
 * set...Dismiss method puts the dialog's onClick back, so whichever is called last decides how
 * that button behaves.
 */
package com.dorderex.sdk.android.code;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DensityUtil;
import com.dorderex.sdk.android.code.widget.AnimatedDialog;

class LoginDialog extends AnimatedDialog implements View.OnClickListener {

    private TextView titleView;
    private View closeButton;
    private Button confirmButton;
    private TextView messageView;
    private Button cancelButton;

    /**
     * When an ...ClosesDialog flag is true, its button closes through super.dismiss() with no
     * DismissCallback; when false, through dismiss(), which notifies the callback. By default only
     * confirm skips the callback.
     */
    private boolean confirmClosesDialog = true;
    private boolean cancelClosesDialog = false;
    private boolean closeClosesDialog = false;
    /**
     * Only the listener installed by setConfirmListener checks this; the dialog's own onClick
     * closes on confirm regardless.
     */
    private boolean confirmKeepsOpen = false;
    private boolean coinsEnabled = false;
    private DismissCallback dismissCallback;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * dialog, and it throws if that thread has none. Because dispatchMessage is overridden, any
     * message sent here only notifies the DismissCallback, whatever its what value.
     */
    private Handler dismissHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            notifyDismissCallback();
        }
    };

    /**
     * The views are looked up during construction, so every setter below can be called as soon as
     * the dialog exists.
     */
    public LoginDialog(SdkContext sdkContext) {
        super(sdkContext);
        initViews(sdkContext.getContext());
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.dorderex_sdk_view_login_dialog, null);
        setContentView(contentView);
        titleView = (TextView) findViewById(R.id.tv_title);
        closeButton = findViewById(R.id.ibtn_close);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        messageView = (TextView) findViewById(R.id.tv_message);

        // All three buttons start with this dialog as their listener, so onClick handles them
        // until a set...Listener call replaces it.
        closeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        useDefaultDialogSize(R.id.layout_dialog);
    }

    private void setOutsideTouchDismiss(View outSideView, final View view) {
        outSideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int minX = view.getLeft();
                int minY = view.getTop();
                int maxY = view.getHeight() + minY;
                int maxX = view.getWidth() + minX;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 点在dialog外
                    if (event.getX() < minX || event.getX() > maxX || event.getY() < minY
                            || event.getY() > maxY) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmText(String confirmText) {
        confirmButton.setText(confirmText);
    }

    public void setCancelText(String cancelText) {
        cancelButton.setText(cancelText);
    }

    /**
     * Re-registering this dialog as the listener discards any listener given earlier to
     * setConfirmListener. Call this first if both the flag and a custom listener are wanted.
     */
    public void setConfirmDismiss(boolean dismiss) {
        this.confirmClosesDialog = dismiss;
        confirmButton.setOnClickListener(this);
    }

    /**
     * Like setConfirmDismiss, this drops a listener set earlier with setCancelListener.
     */
    public void setCancelDismiss(boolean dismiss) {
        this.cancelClosesDialog = dismiss;
        cancelButton.setOnClickListener(this);
    }

    public void setCloseDismiss(boolean dismiss) {
        this.closeClosesDialog = dismiss;
        closeButton.setOnClickListener(this);
    }

    public void setConfirmKeepsOpen(boolean hold) { // 点击确认时是否保持dialog打开状态
        this.confirmKeepsOpen = hold;
    }

    public void setCancelListener(final View.OnClickListener listener) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginDialog.super.onClick(view);

                // The caller's listener runs after AnimatedDialog's click handling and before the
                // dialog closes; a null listener just closes it.
                if (listener != null) {
                    listener.onClick(view);
                }
                if (cancelClosesDialog) {
                    LoginDialog.super.dismiss();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setConfirmListener(final View.OnClickListener listener) {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginDialog.super.onClick(view);

                if (listener != null) {
                    listener.onClick(view);
                }

                // With confirmKeepsOpen true the dialog stays open and neither dismiss path runs,
                // so the DismissCallback is not notified either.
                if (!confirmKeepsOpen) {
                    if (confirmClosesDialog) {
                        LoginDialog.super.dismiss();
                    } else {
                        dismiss();
                    }
                }
            }
        });
    }

    public void setCloseListener(final View.OnClickListener listener) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginDialog.super.onClick(view);

                if (listener != null) {
                    listener.onClick(view);
                }
                if (closeClosesDialog) {
                    LoginDialog.super.dismiss();
                } else {
                    dismiss();
                }
            }
        });
    }

    public void hideButtons() {
        findViewById(R.id.layout_btn).setVisibility(View.GONE);
    }

    public void setDismissCallback(DismissCallback callback) {
        this.dismissCallback = callback;
    }

    /**
     * GONE removes cancel from the layout entirely. Confirm gets fixed params: 100 dp converted to
     * pixels for width, and the dimension resource for height.
     */
    public void showSingleButton() {
        cancelButton.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(getContext(), 100.0F),
                getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.dorderex_sdk_home_login_dialog_button_height));
        confirmButton.setLayoutParams(params);
    }

    /**
     * Shows the layout_merge row and hides the message with INVISIBLE, which keeps its space so
     * the layout does not shift. tv_ca_coin appears only when the saved language does not start
     * with "zh": "en" shows it, "zh-CN" does not.
     */
    public void showCredit(int credit) {
        findViewById(R.id.layout_merge).setVisibility(View.VISIBLE);
        String lang = UserPrefs.getLanguage(getContext());
        if (!lang.startsWith("zh")) {
            findViewById(R.id.tv_ca_coin).setVisibility(View.VISIBLE);
        }
        messageView.setVisibility(View.INVISIBLE);
        TextView creditView = (TextView) findViewById(R.id.tv_credit);
        // Prefixing "" turns the int into a String, since TextView.setText(int) would treat the
        // number as a string resource id.
        creditView.setText("" + credit);
    }

    /**
     * Unlike showCredit, this always shows tv_ca_coin and hides tv_coin_guest.
     */
    public void showCoinGuestCredit(String coinText, int credit) {
        findViewById(R.id.layout_merge).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_coin_guest).setVisibility(View.GONE);
        findViewById(R.id.tv_ca_coin).setVisibility(View.VISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        TextView coinTextView = (TextView) findViewById(R.id.tv_coin_text);
        coinTextView.setText(coinText);
        TextView creditView = (TextView) findViewById(R.id.tv_credit);
        creditView.setText("" + credit);
    }

    public void setMessageLineSpacing(float mult) {
        // Extra spacing stays 0 and line height is scaled by mult, so 1.5 gives one and a half
        // line heights.
        messageView.setLineSpacing(0, mult);
    }

    public void setCoinsEnabled(boolean coins) {
        coinsEnabled = coins;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The three ids are tested in separate if blocks. A view with any other id only gets
        // AnimatedDialog's handling, and the dialog stays open.
        int id = v.getId();
        if (id == R.id.ibtn_close) {
            if (closeClosesDialog) {
                super.dismiss();
            } else {
                dismiss();
            }
        }

        if (id == R.id.btn_confirm) {
            if (confirmClosesDialog) {
                super.dismiss();
            } else {
                dismiss();

            }
        }

        if (id == R.id.btn_cancel) {
            if (cancelClosesDialog) {
                super.dismiss();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // The callback is notified before super.dismiss() runs.
        notifyDismissCallback();
        super.dismiss();
    }

    private void notifyDismissCallback() {
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    /**
     * Closes at once without the callback, then notifies it delayMillis later through
     * dismissHandler, so 500 fires it half a second after the dialog closes. Calling this twice
     * queues two notifications.
     */
    public void dismissDelayed(long delayMillis) {
        super.dismiss();
        dismissHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public interface DismissCallback {
        void onDismiss();
    }
}
