/*
 * Mutable holder for one app feedback entry: an id, contact, opinion text, creation time as a
 * string, a reply flag, and a list of AppFeedbackReplyInfo replies. Every accessor only reads or
 * writes its own field.
 */
package com.garrevan.bean;

import java.util.List;

public class AppFeedbackAndResponse {
	private String contact;
	private String createTime;
	private String id;
	/**
	 * isReply is a raw int code that defaults to 0; nothing in this class gives its values a
	 * meaning.
	 */
	private int isReply;
	private String opinion;
	/**
	 * Null until setReplyInfo is called; the getter returns the stored list reference, so callers
	 * share it.
	 */
	private List<AppFeedbackReplyInfo> replyInfo;

	public String getContact() {
		return contact;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getId() {
		return id;
	}

	public int getIsReply() {
		return isReply;
	}

	public String getOpinion() {
		return opinion;
	}

	public List<AppFeedbackReplyInfo> getReplyInfo() {
		return replyInfo;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsReply(int isReply) {
		this.isReply = isReply;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public void setReplyInfo(List<AppFeedbackReplyInfo> replyInfo) {
		this.replyInfo = replyInfo;
	}
}
