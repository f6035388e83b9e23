package com.easemob.chat;

/**
 * Stand-in for the Easemob chat SDK's MessageBody: the content of a message; TextMessageBody is
 * the one kind here.
 */
public abstract class MessageBody {
}
