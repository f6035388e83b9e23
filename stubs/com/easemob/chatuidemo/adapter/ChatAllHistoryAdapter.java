package com.easemob.chatuidemo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.ralnolin.bean.ChatMsgItem;

import java.util.List;

/**
 * Stand-in for the chat UI demo's ChatAllHistoryAdapter: the rows of the message list, one per
 * chat partner (ChatMsgItem), built in code. Each row shows the partner's nickname (the id when
 * there is none), the last message (the local conversation's when it is newer than the item's),
 * and the count of unread messages in the local conversation with that partner (hidden when there
 * are none).
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<ChatMsgItem> {

    public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<ChatMsgItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        if (convertView != null && convertView.getTag() instanceof RowViews) {
            row = (RowViews) convertView.getTag();
        } else {
            row = new RowViews(getContext());
        }
        ChatMsgItem item = getItem(position);
        row.name.setText(TextUtils.isEmpty(item.getFriendNickname()) ? item.getFriendId() : item.getFriendNickname());
        String lastMessage = item.getLastMessage();

        int unread = 0;
        EMConversation conversation = item.getFriendId() == null ? null
                : EMChatManager.getInstance().getAllConversations().get(item.getFriendId());
        if (conversation != null) {
            unread = conversation.getUnreadMsgCount();
            EMMessage last = conversation.getLastMessage();
            if (last != null && last.getMsgTime() > item.getLastTime() && last.getType() == EMMessage.Type.TXT) {
                lastMessage = ((TextMessageBody) last.getBody()).getMessage();
            }
        }
        row.message.setText(lastMessage);
        if (unread > 0) {
            row.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
            row.unread.setVisibility(View.VISIBLE);
        } else {
            row.unread.setVisibility(View.GONE);
        }
        return row.root;
    }

    /** The views of one row. */
    private static class RowViews {
        final LinearLayout root;
        final TextView name;
        final TextView message;
        final TextView unread;

        RowViews(Context context) {
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(pad, pad, pad, pad);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            name.setTextColor(Color.BLACK);
            message = new TextView(context);
            message.setSingleLine(true);
            message.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            texts.addView(message);
            root.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            unread = new TextView(context);
            unread.setTextColor(Color.WHITE);
            unread.setGravity(Gravity.CENTER);
            unread.setPadding(pad / 2, 0, pad / 2, 0);
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.RED);
            badge.setCornerRadius(pad);
            unread.setBackground(badge);
            root.addView(unread, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.setTag(this);
        }
    }
}
