package com.ralnolin.bean;

/**
 * 会话列表中的一项. One conversation as the message server lists it (or as built from a local chat
 * conversation): who talks with whom, the friend's name and picture, and the last message with
 * its time (epoch milliseconds).
 */
public class ChatMsgItem {

    private String id;
    private String selfId;
    private String friendId;
    private String friendNickname;
    private String friendPortrait;
    private String lastMessage;
    private long lastTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelfId() {
        return selfId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public void setFriendNickname(String friendNickname) {
        this.friendNickname = friendNickname;
    }

    public void setFriendPortrait(String friendPortrait) {
        this.friendPortrait = friendPortrait;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
