/*
 * Carries a user's account and profile data between Android components and through Java
 * serialization. Fields are filled by setters or by the loginName/password constructor, and
 * canLogin() checks that both of those are non-empty. writeToParcel writes fifteen strings and
 * then three ints. CREATOR rebuilds an instance through the private constructor, which calls
 * readFromParcel to read the values back in the same order. The two parcel methods must therefore
 * change together.
 */
package com.garrevan.base.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixritec.ralvitra.util.export.Constant;

import java.io.Serializable;

/**
 * 用户类
 *
 */
public class User implements Serializable, Parcelable {

	/**
	 * Java serialization checks this fixed number instead of one computed from the class's
	 * members. Adding a field therefore does not by itself make previously serialized data
	 * unreadable.
	 */
	private static final long	serialVersionUID		= -7421552683661208961L;

	/**
	 * Android finds the public static field named CREATOR to unparcel a User. newArray only
	 * allocates an empty array of the requested size.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	private String	loginName			= null;												// 登录名

	private String	uid					= null;												// 用户唯一标识

	private String	username			= null;												// 用户名

	private String	nickname			= null;												// 用户名昵称

	private String	password			= null;												// 登录密码

	private String	telephone			= null;												// 联系电话

	private String	email				= null;												// 邮箱

	private String	avatar				= null;												// 头像

	private String	APIkey				= null;												// API密钥

	private String	extend				= null;												// 拓展字段

	private String	headPhoto;															// 用户头像

	private String	photoName;															// 头像名称

	private String	sex;																// 性别

	private String	birthday;															// 生日

	private String	subscribe;															// 订阅

	/**
	 * Starts at -1, unlike the int field type, which defaults to 0.
	 */
	private int		platformId			= -1;												// 平台ID

	/**
	 * Defaults to NORMAL. It must be non-null when parceling, because writeToParcel calls
	 * getType() on it.
	 */
	private Constant.USER_LOGIN_TYPE	userType	= Constant.USER_LOGIN_TYPE.NORMAL;	// 用户登录类型

	private int		type;																// 用户类型

	public User() {
	}

	/**
	 * 登录
	 *
	 * @param loginName
	 *            ：登录名
	 * @param password
	 *            ：登录密码
	 */
	public User(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;

	}

	/**
	 * Used only by CREATOR, and it leaves all the reading to readFromParcel.
	 */
	private User(Parcel source) {
		this.readFromParcel(source);
	}
	
	

	/**
	 * 是否能够登录
	 *
	 * @return boolean
	 */
	public boolean canLogin() {
		// TextUtils.isEmpty is true for null or zero length, so loginName "a" with password ""
		// returns false. A password of " " still counts as present.
		if (TextUtils.isEmpty(this.loginName)
				|| TextUtils.isEmpty(this.password)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int describeContents() {
		// Zero signals that the parceled form holds no file descriptors.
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

	public String getExtend() {
		return extend;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPassword() {
		return password;
	}

	public String getPhotoName() {
		return photoName;
	}

	public int getPlatformId() {
		return platformId;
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

	/**
	 * Returns the login-type enum held in userType, while getUserType() returns the int field
	 * type. The getter names do not match the field names.
	 */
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
	 * Overwrites every field from the parcel in the exact order writeToParcel wrote them. Any
	 * mismatch in order or count shifts every later value. The login type is rebuilt from its int
	 * through Constant.USER_LOGIN_TYPE.valueOf.
	 */
	public void readFromParcel(Parcel source) {
		this.loginName = source.readString();
		this.uid = source.readString();
		this.username = source.readString();
		this.nickname = source.readString();
		this.password = source.readString();
		this.telephone = source.readString();
		this.email = source.readString();
		this.sex = source.readString();
		this.birthday = source.readString();
		this.avatar = source.readString();
		this.APIkey = source.readString();
		this.extend = source.readString();
		this.headPhoto = source.readString();
		this.photoName = source.readString();
		this.subscribe = source.readString();
		this.platformId = source.readInt();
		this.userType = Constant.USER_LOGIN_TYPE.valueOf(source.readInt());
		this.type = source.readInt();
	}

	public void setAPIkey(String APIkey) {
		this.APIkey = APIkey;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * Sets the login-type enum; setUserType sets the separate int field type.
	 */
	public void setType(Constant.USER_LOGIN_TYPE type) {
		this.userType = type;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserType(int type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.loginName);
		dest.writeString(this.uid);
		dest.writeString(this.username);
		dest.writeString(this.nickname);
		dest.writeString(this.password);
		dest.writeString(this.telephone);
		dest.writeString(this.email);
		dest.writeString(this.sex);
		dest.writeString(this.birthday);
		dest.writeString(this.avatar);
		dest.writeString(this.APIkey);
		dest.writeString(this.extend);
		dest.writeString(this.headPhoto);
		dest.writeString(this.photoName);
		dest.writeString(this.subscribe);
		dest.writeInt(this.platformId);
		// The enum is written as the int from its getType(), and readFromParcel turns that int
		// back with valueOf. These two must stay inverse for the login type to survive a round
		// trip.
		dest.writeInt(this.userType.getType());
		dest.writeInt(this.type);
	}
}
