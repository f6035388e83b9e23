package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Easemob chat SDK's EMChatManager. No chat server can be reached, so accounts
 * and sign-in are local (creating an account that exists fails with -1015; signing in succeeds)
 * and conversations live in this process's memory, one set per signed-in user:
 * loadAllConversations puts the signed-in user's set in place, logout takes it away again.
 * Every message added to a conversation (sendMessage) is told to the registered
 * EMEventListeners as EventNewMessage.
 */
public class EMChatManager {

    private static final int ERROR_USER_ALREADY_EXISTS = -1015;

    private static EMChatManager instance;

    private final Set<String> accounts = new HashSet<String>();
    /** Each user's conversations, by user name, kept for the life of the process. */
    private final Map<String, Hashtable<String, EMConversation>> store =
            new HashMap<String, Hashtable<String, EMConversation>>();
    /** The conversations in use: the signed-in user's once loaded, else an empty set. */
    private Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final List<EMEventListener> listeners = new ArrayList<EMEventListener>();
    private String currentUser;
    private String currentUserNick;

    private EMChatManager() {
    }

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    public void createAccountOnServer(String userName, String password) throws EaseMobException {
        synchronized (accounts) {
            if (!accounts.add(userName)) {
                throw new EaseMobException(ERROR_USER_ALREADY_EXISTS, "user " + userName + " already exists");
            }
        }
    }

    /** Signs userName in to chat; the callback hears success on the calling thread. */
    public void login(String userName, String password, EMCallBack callback) {
        synchronized (this) {
            currentUser = userName;
        }
        callback.onSuccess();
    }

    public synchronized void logout() {
        currentUser = null;
        currentUserNick = null;
        conversations = new Hashtable<String, EMConversation>();
    }

    /** The signed-in user's name, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /** Sets the nickname the signed-in user shows to others. */
    public synchronized void updateCurrentUserNick(String nick) {
        currentUserNick = nick;
    }

    /** Puts the signed-in user's conversations in use. */
    public synchronized void loadAllConversations() {
        if (currentUser == null) {
            return;
        }
        Hashtable<String, EMConversation> own = store.get(currentUser);
        if (own == null) {
            own = new Hashtable<String, EMConversation>();
            store.put(currentUser, own);
        }
        conversations = own;
    }

    /** The conversations in use, by the other user's name. */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return conversations;
    }

    /** The conversation with userName, made empty if there is none yet. */
    public synchronized EMConversation getConversation(String userName) {
        EMConversation conversation = conversations.get(userName);
        if (conversation == null) {
            conversation = new EMConversation(userName);
            conversations.put(userName, conversation);
        }
        return conversation;
    }

    public synchronized void deleteConversation(String userName) {
        conversations.remove(userName);
    }

    /** Received messages not read yet, over all conversations in use. */
    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public void registerEventListener(EMEventListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterEventListener(EMEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Adds message to its conversation (the one with the receiver for a sent message, with the
     * sender for a received one) and tells the listeners on the calling thread.
     */
    public void sendMessage(EMMessage message) {
        String other = message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
        getConversation(other).addMessage(message);
        List<EMEventListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<EMEventListener>(listeners);
        }
        for (EMEventListener listener : copy) {
            listener.onEvent(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage));
        }
    }
}
