/*
 * Flat holder for one offline message, with sender and receiver fields, display text, a command
 * with its parameter, two id lists and two time strings. Every member is a getter or setter, and
 * no field is parsed. Lists and strings stay null until set.
 */
package com.garrevan.bean;

import java.util.List;

public class OfflineMsg {

  /**
   * aid and fids hold Integer lists. The setters keep the caller's list reference and the getters
   * return it, so edits made through either side are shared.
   */
  private List<Integer> aid;
  private String cmd;
  /**
   * As far as this class goes, did, uid and fuid are unrelated strings, and no field is checked
   * against another.
   */
  private String did;
  private List<Integer> fids;
  private String from;
  private String fuid;
  private String intro;
  private String msg;
  private String nick;
  /**
   * param is a raw string; nothing here splits or decodes it for the cmd it accompanies.
   */
  private String param;
  /**
   * timestamp and ts are separate string fields, and this class never relates or converts one to
   * the other.
   */
  private String timestamp;
  private String title;
  private String to;
  private String ts;
  private String type;
  private String uid;

  public List<Integer> getAid() {
    return aid;
  }

  public String getCmd() {
    return cmd;
  }

  public String getDid() {
    return did;
  }

  public List<Integer> getFids() {
    return fids;
  }

  public String getFrom() {
    return from;
  }

  public String getFuid() {
    return fuid;
  }

  public String getIntro() {
    return intro;
  }

  public String getMsg() {
    return msg;
  }

  public String getNick() {
    return nick;
  }

  public String getParam() {
    return param;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public String getTitle() {
    return title;
  }

  public String getTo() {
    return to;
  }

  public String getTs() {
    return ts;
  }

  public String getType() {
    return type;
  }

  public String getUid() {
    return uid;
  }

  public void setAid(List<Integer> aid) {
    this.aid = aid;
  }

  public void setCmd(String cmd) {
    this.cmd = cmd;
  }

  public void setDid(String did) {
    this.did = did;
  }

  public void setFids(List<Integer> fids) {
    this.fids = fids;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setFuid(String fuid) {
    this.fuid = fuid;
  }

  public void setIntro(String intro) {
    this.intro = intro;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public void setNick(String nick) {
    this.nick = nick;
  }

  public void setParam(String param) {
    this.param = param;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public void setTs(String ts) {
    this.ts = ts;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }
}
