package com.easemob.chatuidemo;

import com.easemob.chat.EMChatManager;

/**
 * Stand-in for the chat UI demo's DemoApplication: the chat part of the app as a whole; here it
 * answers who is signed in to chat.
 */
public class DemoApplication {

    private static DemoApplication instance;

    private DemoApplication() {
    }

    public static synchronized DemoApplication getInstance() {
        if (instance == null) {
            instance = new DemoApplication();
        }
        return instance;
    }

    /** The user signed in to chat, or null. */
    public String getUserName() {
        return EMChatManager.getInstance().getCurrentUser();
    }
}
