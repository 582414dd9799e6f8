/*
 * Shows a player's avatar, name, sex icon and either a score or a time. Score and time share one
 * slot: setScore shows the score and hides the time, while startCountDown and setTime do the
 * reverse. Each of these three first cancels any running countdown, and detaching from the window
 * cancels it too, so no tick writes to the view after it leaves the screen.
 */
package com.dorderex.sdk.android.code.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderex.sdk.android.code.R;
import com.dorderex.sdk.android.code.util.CountdownHelper;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.ImageLoader2;

/**
 * 挑战用户信息展示view,支持显示头像，昵称，性别，要显示的num
 */

public class ChallengeUserMsgView extends RelativeLayout {
    private TextView userNameView;
    private TextView timeView;
    private TextView scoreView;
    private ImageView avatarView;
    private ImageView sexView;
    // The running countdown, if any: a new countdown, a score or a time replaces it.
    private CountdownHelper countdownHelper;

    public ChallengeUserMsgView(Context context) {
        this(context, null);
    }

    public ChallengeUserMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates into this view as root, so the child lookups below search the inflated layout.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dorderex_sdk_view_challenge_user_msg, this);
        avatarView = findViewById(R.id.iv_avatar);
        userNameView = findViewById(R.id.tv_user_name);
        sexView = findViewById(R.id.iv_sex);
        timeView = findViewById(R.id.tv_time);
        scoreView = findViewById(R.id.tv_score);
    }

    /**
     * 设置头像
     */
    public void setAvatar(String url) {
        // Loaded through the SDK's image loader with its avatar display options.
        ImageLoader2.getImageLoader(getContext()).displayImage(url, avatarView,
                ImageLoader2.getAvatarOptions(getContext()));
    }

    /**
     * 设置用户名称
     */
    public void setUserName(String userName) {
        userNameView.setText(userName);
    }

    /**
     * 设置用户性别
     */
    public void setSex(int sex) {
        // 0 hides the icon but keeps its space, 1 shows the woman icon and 2 the man icon. Any
        // other value leaves the icon as it was.
        switch (sex) {
            case 0:
                sexView.setVisibility(INVISIBLE);
                break;
            case 1:
                sexView.setVisibility(VISIBLE);
                sexView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.dorderex_sdk_icon_woman));
                break;
            case 2:
                sexView.setVisibility(VISIBLE);
                sexView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                        R.drawable.dorderex_sdk_icon_man));
                break;
            default:
                break;
        }
    }

    /**
     * 设置分数
     */
    public void setScore(int score) {
        cancelCountDown();
        timeView.setVisibility(GONE);
        scoreView.setVisibility(VISIBLE);
        scoreView.setText(score + "");
    }

    /**
     * 设置需要开启倒计时的时间  CountdownHelper 是SDK中提供的倒计时，默认以秒为基准  1 = 1秒
     *
     * @param finishListener 倒计时结束事件
     */
    public void startCountDown(long second, CountdownHelper.FinishListener finishListener) {
        cancelCountDown();
        scoreView.setVisibility(GONE);
        timeView.setVisibility(VISIBLE);
        // With zero or negative seconds no countdown is created, so the finish listener is never
        // called.
        if (second <= 0) {
            timeView.setText("00:00:00");
        } else {
            // Seconds become milliseconds here, e.g. 90 gives 90000 ms.
            countdownHelper = new CountdownHelper(second * 1000);
            countdownHelper.setTickListener(new CountdownHelper.TickListener() {
                @Override
                public void onTick(long leftTime) {
                    // Left time arrives in milliseconds and is cut to whole seconds, so 90500 ms
                    // passes 90 to formatTime.
                    timeView.setText(DeviceUtil.formatTime(leftTime / 1000));
                }
            });

            // The caller's listener is attached unchanged and is dropped with the helper when
            // cancelCountDown runs.
            countdownHelper.setFinishListener(finishListener);
            countdownHelper.start();
        }
    }

    /**
     * Shows the given text as is, with no countdown behind it.
     */
    public void setTime(String timeStr) {
        cancelCountDown();
        scoreView.setVisibility(GONE);
        timeView.setVisibility(VISIBLE);
        timeView.setText(timeStr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelCountDown();
    }

    /**
     * Clearing the field makes a second call a no-op.
     */
    private void cancelCountDown() {
        if (countdownHelper != null) {
            countdownHelper.cancel();
            countdownHelper = null;
        }
    }
}
