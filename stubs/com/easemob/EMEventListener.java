package com.easemob;

/**
 * Stand-in for the Easemob chat SDK's EMEventListener: hears chat events (a new message) once
 * registered with EMChatManager.registerEventListener.
 */
public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
