/*
 * Holder for one device feedback entry, shaped like AppFeedbackAndResponse. The replies sit under
 * deviceFeedbackReplies rather than replyInfo but still use AppFeedbackReplyInfo as the element
 * type.
 */
package com.garrevan.bean;

import java.util.List;

public class DeviceFeedbackAndResponse {
  private String contact;
  private String createTime;
  /**
   * Null until set; the getter returns the stored list reference, so changes a caller makes to it
   * show up here.
   */
  private List<AppFeedbackReplyInfo> deviceFeedbackReplies;
  private String id;
  /**
   * isReply is an uninterpreted int code that defaults to 0.
   */
  private int isReply;
  private String opinion;

  public String getContact() {
    return contact;
  }

  public String getCreateTime() {
    return createTime;
  }

  public List<AppFeedbackReplyInfo> getDeviceFeedbackReplies() {
    return deviceFeedbackReplies;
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

  public void setContact(String contact) {
    this.contact = contact;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public void setDeviceFeedbackReplies(
      List<AppFeedbackReplyInfo> deviceFeedbackReplies) {
    this.deviceFeedbackReplies = deviceFeedbackReplies;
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
}
