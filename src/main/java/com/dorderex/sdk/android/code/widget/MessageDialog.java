/*
 * Animated message dialog with two layouts chosen by mailType. A value of 0 gives a system message
 * with confirm, cancel and close buttons; any other value gives an invite with a game icon and
 * name in place of cancel. Views that exist in only one layout stay null in the other, so every
 * setter that touches them checks mailType first. Clicks go through onClick, which plays the base
 * button sound, dismisses the dialog, and then calls the confirm or cancel listener set by the
 * caller.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderex.sdk.android.code.R;
import com.dorderex.sdk.android.code.util.ImageLoader2;

public class MessageDialog extends AnimatedDialog implements View.OnClickListener {
    private ImageView ivGameIcon;
    private TextView tvGameName;
    private Button btnConfirm;
    private Button btnCancel;
    private ImageButton ibtnClose;

    private TextView tvTitle;
    private TextView tvContent;
    private View buttonView;

    private View.OnClickListener confirmButtonClickListener;
    private View.OnClickListener cancelButtonClickListener;
    /**
     * Fixed at construction; it selects the layout and guards the type-specific setters.
     */
    private int mailType; // 默认的系统消息类型为0

    public MessageDialog(Context context) {
        this(context, 0);
    }

    public MessageDialog(Context context, int mailType) {
        // The Context constructor of AnimatedDialog applies the default window animation.
        super(context);
        this.mailType = mailType;
        initView(context);
    }

    private void initView(Context context) {
        // Content must be set before useDefaultDialogSize, whose body lookup searches the current
        // content; setContentView also starts the fade-in.
        setContentView(getMailView(context));
        useDefaultDialogSize();
    }

    private View getMailView(Context context) {
        View rootView;
        if (mailType == 0) {
            rootView = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_message_dialog, null);
            initSysView(rootView);
        } else {
            rootView = LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_invite_message_dialog, null);
            initInviteView(rootView);
        }

        // These ids are looked up in both layouts, so each layout must contain them.
        ibtnClose = rootView.findViewById(R.id.ibtn_close);
        btnConfirm = rootView.findViewById(R.id.btn_confirm);
        tvTitle = rootView.findViewById(R.id.tv_title);
        tvContent = rootView.findViewById(R.id.tv_content);
        buttonView = rootView.findViewById(R.id.layout_btn);

        btnConfirm.setOnClickListener(this);
        ibtnClose.setOnClickListener(this);

        return rootView;
    }

    private void initSysView(View rootView) {
        btnCancel = rootView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
    }

    private void initInviteView(View rootView) {
        ivGameIcon = rootView.findViewById(R.id.iv_game_icon);
        tvGameName = rootView.findViewById(R.id.tv_game_name);
        ivGameIcon.setOnClickListener(this);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(int title) {
        tvTitle.setText(title);
    }

    public void setContent(String content) {
        tvContent.setText(content);
    }

    public void setContent(int content) {
        tvContent.setText(content);
    }

    public void setOnConfirmButtonClickListener(View.OnClickListener listener) {
        confirmButtonClickListener = listener;
    }

    /**
     * Ignored for invite dialogs, which have no cancel button.
     */
    public void setOnCancelButtonClickListener(View.OnClickListener listener) {
        if (mailType == 0) {
            cancelButtonClickListener = listener;
        }
    }

    public void setCancelText(String text) {
        if (mailType == 0) {
            btnCancel.setText(text);
        }
    }

    public void setCancelText(int text) {
        if (mailType == 0) {
            btnCancel.setText(text);
        }
    }

    public void setConfirmText(String text) {
        btnConfirm.setText(text);
    }

    public void setConfirmText(int text) {
        btnConfirm.setText(text);
    }

    public void setGameIcon(String gameIconUrl) {
        if (mailType != 0) {
            ImageLoader2.getImageLoader(getContext()).displayImage(gameIconUrl, ivGameIcon,
                    ImageLoader2.getGameIconOptions(getContext()));
        }
    }

    public void setGameName(String gameName) {
        if (mailType != 0) {
            tvGameName.setText(gameName);
        }
    }

    public void setConfirmButtonEnable(boolean enable) {
        btnConfirm.setEnabled(enable);
        // Disabling greys the confirm text and, for invites, makes the game icon unclickable,
        // since the icon also confirms. Enabling again only re-enables the button and leaves the
        // colour and the icon as they are.
        if (!enable) {
            btnConfirm.setTextColor(getContext().getResources().getColor(R.color.dorderex_sdk_btn_disable));
            if (mailType != 0) {
                ivGameIcon.setClickable(false);
            }
        }
    }

    /**
     * GONE frees the button row's space, while hideInvisibleButton keeps it.
     */
    public void hideGoneButton() {
        buttonView.setVisibility(View.GONE);
    }

    public void hideInvisibleButton() {
        buttonView.setVisibility(View.INVISIBLE);
    }

    public void showButton() {
        buttonView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            // dismiss runs first, so the close listener and the fade-out start before the caller's
            // listener; the window itself stays up for the short dismiss delay.
            dismiss();
            if (cancelButtonClickListener != null) {
                cancelButtonClickListener.onClick(v);
            }
        } else if (id == R.id.btn_confirm || id == R.id.iv_game_icon) {
            dismiss();
            if (confirmButtonClickListener != null) {
                confirmButtonClickListener.onClick(v);
            }
        } else if (id == R.id.ibtn_close) {
            dismiss();
        }
    }

}
