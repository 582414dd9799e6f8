// Stand-in for com.umeng.socialize.ShareAction (Umeng share). share() hands the content to the
// platform's client app (an ACTION_SEND intent for its package) and answers onResult; when the
// client is not installed it answers onError. open() shows the share board as a list dialog: a pick
// goes to the board callback if one is set, else shares that platform's content; backing out of the
// board answers onCancel. Answers are posted on the main looper.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareAction {

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareContent[] contentList = new ShareContent[0];
    private ShareBoardlistener boardListener;
    private UMShareListener[] listeners = new UMShareListener[0];
    private SHARE_MEDIA platform;
    private final ShareContent content = new ShareContent();

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        displayList = platforms;
        return this;
    }

    public ShareAction setContentList(ShareContent... contents) {
        contentList = contents;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public ShareAction setListenerList(UMShareListener... shareListeners) {
        listeners = shareListeners;
        return this;
    }

    public ShareAction withText(String text) {
        content.mText = text;
        return this;
    }

    public ShareAction withTitle(String title) {
        content.mTitle = title;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        content.mTargetUrl = url;
        return this;
    }

    /**
     * The image is stored in the content, but send() never attaches it, so this stub shares no
     * picture, unlike Umeng, which sends the media with the share.
     */
    public ShareAction withMedia(UMImage image) {
        content.mMedia = image;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        listeners = new UMShareListener[] { listener };
        return this;
    }

    /**
     * This stub shares by starting the platform's client with a plain-text ACTION_SEND intent and
     * reports onResult as soon as that activity starts, unlike Umeng, which shares through each
     * platform's own SDK.
     */
    public void share() {
        send(platform, content);
    }

    /**
     * This stub shows the board as a plain AlertDialog list of the enum names, unlike Umeng's own
     * share board panel.
     */
    public void open() {
        final SHARE_MEDIA[] platforms = displayList.clone();
        String[] names = new String[platforms.length];
        for (int i = 0; i < platforms.length; i++) {
            names[i] = platforms[i].toString();
        }
        new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (boardListener != null) {
                    boardListener.a(new com.umeng.socialize.shareboard.a_2(platforms), platforms[which]);
                } else {
                    ShareContent picked = contentList.length == 0 ? content
                            : contentList[Math.min(which, contentList.length - 1)];
                    send(platforms[which], picked);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                for (UMShareListener listener : listeners) {
                    if (listener != null) {
                        listener.onCancel(null);
                    }
                }
            }
        }).show();
    }

    private void send(final SHARE_MEDIA target, ShareContent shareContent) {
        if (target == null) {
            return;
        }
        Throwable failure = null;
        if (!UMShareAPI.get(activity).isInstall(activity, target)) {
            failure = new IllegalStateException(target + " client is not installed");
        } else {
            String text = shareContent.mText == null ? "" : shareContent.mText;
            if (!TextUtils.isEmpty(shareContent.mTargetUrl) && !text.contains(shareContent.mTargetUrl)) {
                text = text.length() == 0 ? shareContent.mTargetUrl : text + " " + shareContent.mTargetUrl;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage(target.getClientPackage());
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (shareContent.mTitle != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, shareContent.mTitle);
            }
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                failure = e;
            }
        }
        final Throwable error = failure;
        final UMShareListener[] targets = listeners.clone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UMShareListener listener : targets) {
                    if (listener == null) {
                        continue;
                    }
                    if (error == null) {
                        listener.onResult(target);
                    } else {
                        listener.onError(target, error);
                    }
                }
            }
        });
    }
}
