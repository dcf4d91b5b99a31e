/*
 * Holds an item's attributes (type, margin, warn, help and question URLs, upgrade and reset flags)
 * as raw strings behind plain accessors for other code to read. Its own view is a bare android
 * View carrying the shared id, and nothing in this class parses or displays the values.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.View;

public class ItemView extends BaseView {

	
	private String type = null;
	private String showUpgrade;
	private String showReset;
	private String margin;
	private String warn;
	private String questionUrl;
	private String helpUrl;
	
	public ItemView(Context context) {
		super(context);
		view = new View(context);
		view.setId(sViewId);
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	/**
	 * The margin comes back as the raw string given to setMargin, so callers must parse it
	 * themselves.
	 */
	public String getMargin() {
		return margin;
	}

	public String getQuestionUrl() {
		return questionUrl;
	}

	public String getShowReset() {
		return showReset;
	}

	public String getShowUpgrade() {
		return showUpgrade;
	}

	public String getType() {
		return type;
	}

	public String getWarn() {
		return warn;
	}

	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}

	public void setMargin(String margin) {
		this.margin = margin;
	}

	public void setQuestionUrl(String questionUrl) {
		this.questionUrl = questionUrl;
	}

	public void setShowReset(String showReset) {
		this.showReset = showReset;
	}

	public void setShowUpgrade(String showUpgrade) {
		this.showUpgrade = showUpgrade;
	}

	public void setWarn(String warn) {
		this.warn = warn;
	}
}
