/*
 * Shows the user's mail list, merging mails cached in LocalDataStore with those the server
 * returns, and sets the home mail badge when any mail is unread. loadMails fetches the list, and
 * showMails stores it in the shared mails field and refreshes the adapter. Tapping a row calls
 * openMail, which reloads the cached list and opens a dialog chosen by mail type: type 0 offers an
 * attachment claim, and type 1 shows a related game. The host must be a HomeActivity, since
 * getContext is cast to it to update the badge.
 */
package com.dorderex.sdk.android.code;

import agentd.nano.Agentd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderex.sdk.android.code.base.IConnectListener;
import com.dorderex.sdk.android.code.base.SdkContext;
import com.dorderex.sdk.android.code.util.DeviceUtil;
import com.dorderex.sdk.android.code.util.SoundPlayer;
import com.dorderex.sdk.android.code.util.ToastUtil;
import com.dorderex.sdk.android.code.widget.CircleImageView;
import com.dorderex.sdk.android.code.widget.MessageDialog;

import java.util.Arrays;
import java.util.List;

/**
 * 信息界面
 *
 */
class MessagePage extends BaseView implements IConnectListener.OnConnectDefaultListener {

    /**
     * MailAdapter reads this field on every call, so replacing it and calling notifyDataSetChanged
     * updates the rows.
     */
    private List<Agentd.ACMailBrief> mails;

    private ListView listView;

    private MailAdapter adapter;

    /**
     * Set true only when the latest server response contained mails.
     */
    private boolean hasMails = false;

    public MessagePage(SdkContext sdkContext) {
        super(sdkContext);
    }

    @Override
    public String getDefaultTitle() {
        return getStringRes(R.string.dorderex_sdk_mail);
    }

    @Override
    protected void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dorderex_sdk_view_message_page, this);
        listView = (ListView) findViewById(R.id.lv_message);
        setupListView(listView);
    }

    // 查询邮件列表
    public void loadMails() {
        // On success the cached mails for the current uid come first and the server's mails are
        // appended, e.g. 3 cached and 2 new give 5 rows; the server's mails are then saved. On
        // failure only cached mails are shown.
        ServerApi.getMailList(host, new IConnectListener.OnConnectListener() {

            @Override
            public void onSuccess(Object object) {
                Agentd.ACMailList response = (Agentd.ACMailList) object;
                List<Agentd.ACMailBrief> list = LocalDataStore.queryMails(getContext(), getUserInfo().uid);
                hasMails = false;
                if (response.mails != null && response.mails.length > 0) {
                    hasMails = true;
                    list.addAll(Arrays.asList(response.mails));
                }
                LocalDataStore.saveMails(getContext(), Arrays.asList(response.mails), getUserInfo().uid);
                showMails(list);
            }

            @Override
            public void onError(String message) {
                showMails(LocalDataStore.queryMails(getContext(), getUserInfo().uid));
            }
        });
    }

    /**
     * The adapter is created and attached on the first call and only notified after that; the
     * unread badge is recomputed every time.
     */
    public void showMails(List<Agentd.ACMailBrief> mails) {
        this.mails = mails;
        if (adapter == null) {
            adapter = new MailAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        updateUnreadIndicator();
    }

    private void updateUnreadIndicator() {
        // The badge turns on as soon as one mail has readed false; an empty list, or one where
        // every mail is read, turns it off.
        if (mails.size() != 0) {
            boolean hasUnreadMail = false;
            for (Agentd.ACMailBrief mail : mails) {
                if (!mail.readed) {
                    hasUnreadMail = true;
                    break;
                }
            }
            ((HomeActivity) getContext()).setEmailBadge(hasUnreadMail);
        } else {
            ((HomeActivity) getContext()).setEmailBadge(false);
        }
    }

    @Override
    public void onError(String message) {
        ToastUtil.showCAToast(getContext(), message);
    }

    private void openMail(final Agentd.ACMailBrief brief) {
        ServerApi.getMailDetail(host, brief.mailId, new IConnectListener.OnConnectListener() {

            @Override
            public void onSuccess(Object object) {
                // 更新已读信息
                showMails(LocalDataStore.queryMails(getContext(), getUserInfo().uid));

                Agentd.ACMailBody response = (Agentd.ACMailBody) object;
                // The fetched body is used only for type 1; type 0 dialogs use the brief alone,
                // and any other type opens no dialog.
                switch (brief.mailType) {
                    case 0:
                        showNoticeDialog(brief);
                        break;
                    case 1:
                        showMessageDialog(brief, response);
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onError(String message) {
                // 邮件详情拉取失败，还是要更新已读信息
                showMails(LocalDataStore.queryMails(getContext(), getUserInfo().uid));

                MessagePage.this.onError(message);
            }
        });
    }

    private void showNoticeDialog(final Agentd.ACMailBrief brief) {
        MessageDialog messageDialog = new MessageDialog(getContext());
        messageDialog.setTitle(brief.title);
        messageDialog.setConfirmText(R.string.dorderex_sdk_confirm);
        messageDialog.setCancelText(R.string.dorderex_sdk_cancel);
        // Confirming claims this mail's attachment by mailId; no listener is set on the cancel
        // button here.
        messageDialog.setOnConfirmButtonClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Claiming the attachment records event SOUND_COIN on the hosting SdkActivity. The
                // list is reloaded only when the server reports the mail removed.
                ServerApi.getMailAttachment(host, brief.mailId, new IConnectListener.OnConnectListener() {

                    @Override
                    public void onSuccess(Object object) {
                        ((SdkActivity) getContext()).playSound(SoundPlayer.SOUND_COIN);
                        Agentd.ACMailAchieve response = (Agentd.ACMailAchieve) object;
                        if (response.removed) {
                            showMails(LocalDataStore.queryMails(getContext(), getUserInfo().uid));
                        }

                    }

                    @Override
                    public void onError(String message) {
                        MessagePage.this.onError(message);
                    }
                });
            }
        });
        messageDialog.setContent(brief.content);
        messageDialog.show();
    }

    private void showMessageDialog(final Agentd.ACMailBrief brief, final Agentd.ACMailBody response) {
        MessageDialog messageDialog = new MessageDialog(getContext(), brief.mailType);
        messageDialog.setTitle(brief.title);
        messageDialog.setContent(brief.content);
        messageDialog.setGameName(response.relatedGameName);
        messageDialog.setGameIcon(response.relatedGameIcon);
        // A mail about another game gets a confirm button that opens that game by its id through
        // DialogHelper.openBrowser; when relatedGameId equals this game's number, e.g. both 7, the
        // button is disabled instead.
        if (response.relatedGameId != SdkConfig.getInstance().getGameNumber()) {
            messageDialog.setOnConfirmButtonClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogHelper.openBrowser(getContext(), response.relatedGameId);
                }
            });
        } else {
            messageDialog.setConfirmButtonEnable(false);
        }
        messageDialog.show();
    }

    /**
     * 邮件列表适配器
     *
     */
    private class MailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows as zero rows.
            return mails == null ? 0 : mails.size();
        }

        /**
         * getItem and getItemId return fixed placeholders; each row carries its own click listener
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MailViewHolder holder;
            // A recycled row keeps its MailViewHolder in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.dorderex_sdk_view_message_page_items, parent, false);
                holder = new MailViewHolder();
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                holder.sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.point = (ImageView) convertView.findViewById(R.id.iv_point);
                convertView.setTag(holder);
            } else {
                holder = (MailViewHolder) convertView.getTag();
            }

            final Agentd.ACMailBrief brief = mails.get(position);

            // Every row gets the gender icon for value 0, whatever the mail.
            setGenderIcon(0, holder.sex);
            holder.title.setText(brief.title);
            holder.content.setText(brief.content);
            holder.time.setText(DeviceUtil.formatTime(getContext(), brief.time));

            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
            if (brief.readed) {
                holder.point.setVisibility(View.INVISIBLE);
            } else {
                holder.point.setVisibility(View.VISIBLE);
            }

            String url = brief.icon;
            imageLoader.displayImage(url, holder.avatar, displayOptions);

            // The listener is set again on each bind because a recycled row may have shown a
            // different mail; the brief captured here is the one at this position.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    openMail(brief);
                }
            });
            return convertView;
        }

        class MailViewHolder {

            CircleImageView avatar;

            ImageView sex;

            TextView title;

            TextView content;

            TextView time;

            ImageView point;
        }
    }

}
