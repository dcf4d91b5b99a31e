/*
 * Mutable data holder for one record, with text fields for id, title, content, url and creation
 * time plus several integer codes. Each field is read and written only through its own getter and
 * setter, with no validation or derived values.
 */
package com.ixritec.ralvitra.bean.export;

public class OfficialDetail {

	private String content;
	/**
	 * Reached through getTime and setTime, so the accessor names and the field name differ;
	 * anything mapping by field name sees createTime.
	 */
	private String createTime;
	/**
	 * Integer fields read 0 until set, and string fields read null.
	 */
	private int enforce;
	private String id;
	private int platformId;
	private int pushed;
	private String title;
	private int type;
	private String url;
	private int userSearchType;

	public String getContent() {
		return this.content;
	}

	public int getEnforce() {
		return this.enforce;
	}

	public String getId() {
		return this.id;
	}

	public int getPlatformId() {
		return this.platformId;
	}

	public int getPushed() {
		return this.pushed;
	}

	public String getTime() {
		return this.createTime;
	}

	public String getTitle() {
		return this.title;
	}

	public int getType() {
		return this.type;
	}

	public String getUrl() {
		return this.url;
	}

	public int getUserSearchType() {
		return this.userSearchType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setEnforce(int enforce) {
		this.enforce = enforce;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public void setPushed(int pushed) {
		this.pushed = pushed;
	}

	public void setTime(String time) {
		this.createTime = time;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserSearchType(int userSearchType) {
		this.userSearchType = userSearchType;
	}

}
