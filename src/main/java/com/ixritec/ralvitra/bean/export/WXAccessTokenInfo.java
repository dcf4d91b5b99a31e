/*
 * Mutable holder for a token response: access and refresh tokens, expiry, openid, unionid, scope,
 * an avatar URL and a password, all kept as strings. The snake_case field names differ from the
 * camelCase accessors, so mapping by field and mapping by accessor see different names.
 */
package com.ixritec.ralvitra.bean.export;

public class WXAccessTokenInfo {

	private String unionid;

	private String access_token;

	/**
	 * Stored as text rather than a number, so callers must parse it before doing any arithmetic on
	 * the expiry.
	 */
	private String expires_in;

	private String refresh_token;

	private String openid;

	private String scope;

	private String headimgurl;

	private String password;

	public String getAccessToken() {
		return access_token;
	}

	public String getExpiresIn() {
		return expires_in;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public String getOpenid() {
		return openid;
	}

	public String getPassword() {
		return password;
	}

	public String getRefreshToken() {
		return refresh_token;
	}

	public String getScope() {
		return scope;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setAccessToken(String access_token) {
		this.access_token = access_token;
	}

	public void setExpiresIn(String expires_in) {
		this.expires_in = expires_in;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRefreshToken(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

}
