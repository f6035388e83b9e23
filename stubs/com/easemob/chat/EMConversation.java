package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Easemob chat SDK's EMConversation: the messages between the signed-in user and
 * one other user (named by getUserName), oldest first, with the count of received messages not
 * read yet.
 */
public class EMConversation {

    private final String userName;
    private final List<EMMessage> messages = Collections.synchronizedList(new ArrayList<EMMessage>());
    private int unreadCount;

    EMConversation(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    /** The messages, oldest first (a copy). */
    public List<EMMessage> getAllMessages() {
        synchronized (messages) {
            return new ArrayList<EMMessage>(messages);
        }
    }

    /** The newest message, or null when there is none. */
    public EMMessage getLastMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    public synchronized int getUnreadMsgCount() {
        return unreadCount;
    }

    public synchronized void markAllMessagesAsRead() {
        unreadCount = 0;
    }

    synchronized void addMessage(EMMessage message) {
        messages.add(message);
        if (message.direct == EMMessage.Direct.RECEIVE) {
            unreadCount++;
        }
    }
}
