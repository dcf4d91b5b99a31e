/*
 * Holds a request's content, title, type, url and data with no checks; unset strings stay null and
 * type defaults to 0.
 */
package com.garrevan.base;

public class RequestParams {
	private String content;
	private String title;
	private int type;
	private String url;
	private String data;

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return this.title;
	}

	public String getContent() {
		return this.content;
	}

	public String getUrl() {
		return this.url;
	}

	public int getType() {
		return this.type;
	}

	public String getData() {
		return this.data;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setData(String data) {
		this.data = data;
	}
}
