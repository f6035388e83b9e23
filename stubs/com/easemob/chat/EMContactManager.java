package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Easemob chat SDK's EMContactManager: the signed-in user's blacklist (users
 * whose messages are blocked), kept in this process's memory. Changing it needs a user signed in
 * to chat.
 */
public class EMContactManager {

    private static final int ERROR_NOT_LOGGED_IN = -1;

    private static EMContactManager instance;

    private final List<String> blackList = new ArrayList<String>();

    private EMContactManager() {
    }

    public static synchronized EMContactManager getInstance() {
        if (instance == null) {
            instance = new EMContactManager();
        }
        return instance;
    }

    /** The blocked user names (a copy). */
    public synchronized List<String> getBlackListUsernames() {
        return new ArrayList<String>(blackList);
    }

    /**
     * Blocks userName. both: whether the other user is also kept from seeing this user's messages,
     * which needs the server and has no effect here.
     */
    public synchronized void addUserToBlackList(String userName, boolean both) throws EaseMobException {
        if (EMChatManager.getInstance().getCurrentUser() == null) {
            throw new EaseMobException(ERROR_NOT_LOGGED_IN, "not signed in to chat");
        }
        if (!blackList.contains(userName)) {
            blackList.add(userName);
        }
    }
}
