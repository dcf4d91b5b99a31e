/*
 * Holds one user's account and profile data and carries it between components in two ways: Java
 * serialization, which skips only the transient extPropVal, and Android parcels, written by
 * writeToParcel and rebuilt through CREATOR and readFromParcel. The parcel path is positional, so
 * both methods must handle the same fields in the same order. The parcel omits note, host,
 * lastLoginTime and extPropVal. The openId and uid setters keep those two fields equal.
 */
package com.ixritec.ralvitra.bean.export;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixritec.ralvitra.util.export.Constant;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable, Parcelable {

	/**
	 * Kept fixed so serialized User data stays readable by this class as long as the value is
	 * unchanged.
	 */
	private static final long serialVersionUID = -7421552683661208961L;

	private String loginName = null;
	private String openId = null;
	private String uid;
	private String username = null;
	private String nickname = null;
	private String headPhoto;
	private String photoName;
	private String note;

	private String password = null;

	private String telephone = null;

	private String email = null;

	private String sex;

	/**
	 * Transient and absent from the parcel, so it is null after either kind of round trip.
	 */
	private transient JSONObject extPropVal;
	private String birthday;
	private String avatar = null;

	private String APIkey = null;

	private String subscribe;

	private int host;

	private String lastLoginTime;

	/**
	 * Must stay non-null because writeToParcel calls getType() on it, so setType(null) makes
	 * parcelling throw.
	 */
	private Constant.USER_LOGIN_TYPE userType = Constant.USER_LOGIN_TYPE.NORMAL;

	/**
	 * Plain int kept apart from the enum userType: getUserType and setUserType reach this field,
	 * while getType and setType reach userType.
	 */
	private int type;

	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User() {
	}

	public User(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

	/**
	 * Reached only through CREATOR.createFromParcel.
	 */
	private User(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * TextUtils.isEmpty is true for null or zero length, so loginName "a" with password "" gives
	 * false.
	 */
	public boolean canLogin() {
		return !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAPIkey() {
		return APIkey;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getEmail() {
		return email;
	}

	public JSONObject getExtPropVal() {
		return extPropVal;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public int getHost() {
		return host;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getNote() {
		return note;
	}

	public String getOpenId() {
		return openId;
	}

	public String getPassword() {
		return password;
	}

	public String getPhotoName() {
		return photoName;
	}

	public String getSex() {
		return sex;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public String getTelephone() {
		return telephone;
	}

	public Constant.USER_LOGIN_TYPE getType() {
		return userType;
	}

	public String getUid() {
		return uid;
	}

	public int getUserType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Reads values positionally in exactly the order writeToParcel writes them. A field added to
	 * one method must be added at the same position in the other, or every later value shifts. On
	 * an existing object, fields not in the parcel keep their current values.
	 */
	public void readFromParcel(Parcel source) {
		loginName = source.readString();
		openId = source.readString();
		uid = source.readString();
		username = source.readString();
		nickname = source.readString();
		password = source.readString();
		telephone = source.readString();
		email = source.readString();
		sex = source.readString();
		birthday = source.readString();
		avatar = source.readString();
		APIkey = source.readString();
		headPhoto = source.readString();
		photoName = source.readString();
		subscribe = source.readString();
		// Turns the int written by userType.getType() back into the enum, so the two conversions
		// must map to each other.
		userType = Constant.USER_LOGIN_TYPE.valueOf(source.readInt());
		type = source.readInt();
	}

	public void setAPIkey(String apIkey) {
		APIkey = apIkey;
	}

	public void setAvatar(String string) {
		this.avatar = string;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEmail(String string) {
		this.email = string;
	}

	public void setExtPropVal(JSONObject extPropVal) {
		this.extPropVal = extPropVal;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public void setHost(int host) {
		this.host = host;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setLoginName(String string) {
		this.loginName = string;
	}

	public void setNickname(String string) {
		this.nickname = string;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Writes both openId and uid, so calling setUid afterwards replaces this value in both fields.
	 */
	public void setOpenId(String openId) {
		this.openId = openId;
		this.uid = openId;
	}

	public void setPassword(String string) {
		this.password = string;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public void setTelephone(String string) {
		this.telephone = string;
	}

	public void setType(Constant.USER_LOGIN_TYPE type) {
		this.userType = type;
	}

	/**
	 * Mirrors setOpenId: whichever of the two setters runs last decides both fields.
	 */
	public void setUid(String uid) {
		this.openId = uid;
		this.uid = uid;
	}

	public void setUserType(int type) {
		this.type = type;
	}

	public void setUsername(String string) {
		this.username = string;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(loginName);
		dest.writeString(openId);
		dest.writeString(uid);
		dest.writeString(username);
		dest.writeString(nickname);
		dest.writeString(password);
		dest.writeString(telephone);
		dest.writeString(email);
		dest.writeString(sex);
		dest.writeString(birthday);
		dest.writeString(avatar);
		dest.writeString(APIkey);
		dest.writeString(headPhoto);
		dest.writeString(photoName);
		dest.writeString(subscribe);
		dest.writeInt(userType.getType());
		dest.writeInt(type);
	}
}
