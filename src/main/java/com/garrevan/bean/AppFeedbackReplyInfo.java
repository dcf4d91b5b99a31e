/*
 * Plain holder for one reply: its text, who replied and when, with the time kept as a string. It
 * is the element type of the reply lists in both feedback holders.
 */
package com.garrevan.bean;

public class AppFeedbackReplyInfo {
	private String content;
	private String replier;
	private String replyTime;

	public String getContent() {
		return content;
	}

	public String getReplier() {
		return replier;
	}

	public String getReplyTime() {
		return replyTime;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setReplier(String replier) {
		this.replier = replier;
	}

	public void setReplyTime(String replyTime) {
		this.replyTime = replyTime;
	}

}
