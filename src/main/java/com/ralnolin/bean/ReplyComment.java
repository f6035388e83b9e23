package com.ralnolin.bean;

import java.io.Serializable;

/**
 * One reply under a comment (Comment.getReplyComments()). replyTo and replyToNick name the user the
 * reply answers, and are empty for a reply to the comment itself. is2Reply is screen state: set when
 * the user taps the "回复X" link of this reply, so that the next reply goes to X.
 */
public class ReplyComment implements Serializable {

	private static final long serialVersionUID = -8302193421795284035L;

	private String userId; // 回复者 ID
	private String nick; // 回复者昵称
	private String comment; // 回复内容
	private long createtime; // 回复时间，毫秒
	private String replyTo; // 被回复者 ID
	private String replyToNick; // 被回复者昵称
	private boolean is2Reply; // 回复的是被回复者

	public String getUserId() {
		return userId;
	}

	public String getNick() {
		return nick;
	}

	public String getComment() {
		return comment;
	}

	public long getCreatetime() {
		return createtime;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public String getReplyToNick() {
		return replyToNick;
	}

	public boolean isIs2Reply() {
		return is2Reply;
	}

	public void setIs2Reply(boolean is2Reply) {
		this.is2Reply = is2Reply;
	}
}
