/*
 * Plain mutable holder for version-check data. Each field is set through its setter and read back
 * through its getter, with no validation, derived values or links between fields. The strings
 * start as null, the flag as false and the two int fields as 0 until something sets them.
 */
package com.garrevan.base.domain;

/**
 * 版本类
 *
 * 
 */

public class AppVersion {

	private String	version		= null;	// 最新版本号

	private String	note		= null;	// 版本信息

	private String	url			= null;	// 版本包下载地址

	private String	md5			= null;

	/**
	 * Read through findNewVersion() rather than through an is- or get- accessor. Code that
	 * discovers properties by getter names will therefore not see this as a property.
	 */
	private boolean	findNewVersion	= false;

	private String	errorMd5;

	private String	catalogMd5;

	private String versionMd5;

	/**
	 * Any int is accepted here and in versionCode; nothing in the class limits their range.
	 */
	private int force;
	
	private int versionCode;

	public boolean findNewVersion() {
		return findNewVersion;
	}

	public String getCatalogMd5() {
		return catalogMd5;
	}

	public String getErrorMd5() {
		return errorMd5;
	}

	public int getForce() {
		return force;
	}

	public String getMd5() {
		return md5;
	}

	public String getNote() {
		return note;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}
	
	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionMd5() {
		return versionMd5;
	}

	public void setCatalogMd5(String catalogMd5) {
		this.catalogMd5 = catalogMd5;
	}

	public void setErrorMd5(String errorMd5) {
		this.errorMd5 = errorMd5;
	}

	public void setFindNewVersion(boolean findNewVersion) {
		this.findNewVersion = findNewVersion;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionMd5(String versionMd5) {
		this.versionMd5 = versionMd5;
	}

}
