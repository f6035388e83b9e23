package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

/**
 * Stand-in for the Easemob chat SDK's EMMessage: one chat message, its sender and receiver (user
 * names), time, direction (sent by this user or received) and body. Only text messages are made
 * here; IMAGE and VOICE name the other kinds a conversation could hold. Messages carry no
 * extension attributes, so asking for one fails.
 */
public class EMMessage {

    public enum Type {
        TXT, IMAGE, VOICE
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public Direct direct;

    private final Type type;
    private final String from;
    private final String to;
    private final long msgTime;
    private final MessageBody body;

    /** A text message from one user to another, timed now. */
    public EMMessage(Direct direct, String from, String to, TextMessageBody body) {
        this.direct = direct;
        this.type = Type.TXT;
        this.from = from;
        this.to = to;
        this.body = body;
        this.msgTime = System.currentTimeMillis();
    }

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public String getStringAttribute(String name) throws EaseMobException {
        throw new EaseMobException(-1, "no attribute " + name);
    }
}
