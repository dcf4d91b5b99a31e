package com.garrevan.garrevan.helper;

import android.content.ContentValues;
import android.text.TextUtils;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.prefs.PrefsHelper;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

public class UserSession {

    public static final String TAG = "";
    public static User currentUser = RalvitraSDK.getCurrentUser();
    public static User user = currentUser;

    public static boolean isLoggedIn() {
        return hasPassword();
    }

    public static boolean isLogin() {
        return isLoggedIn();
    }

    /** 退出登录: 清除保存的登录密码, 保留登录名 */
    public static void clear() {
        setPassword("");
        if (AppContext.currentUser != null) {
            AppContext.currentUser.setPassword("");
        }
    }

    public static void setLoginName(String loginName) {
        currentUser.setLoginName(loginName);
    }

    public static boolean hasPassword() {
        return !TextUtils.isEmpty(currentUser.getPassword());
    }

    public static void saveUserInfo(User user) {
        ContentValues values = new ContentValues();
        currentUser.setUsername(user.getUsername());
        values.put("USERNAME", currentUser.getUsername());

        currentUser.setAvatar(user.getAvatar());
        values.put("AVATAR", currentUser.getAvatar());

        currentUser.setTelephone(user.getTelephone());
        values.put("TELEPHONE", currentUser.getTelephone());
        if (CommonUtils.isValidPattern(currentUser.getLoginName()) && user.getTelephone() != null) {
            PrefsHelper.save(new String[]{}, new String[]{});
            currentUser.setLoginName(user.getTelephone());
        }

        currentUser.setNickname(user.getNickname());
        values.put("NICKNAME", currentUser.getNickname());

        currentUser.setEmail(user.getEmail());
        values.put("EMAIL", currentUser.getEmail());

        if (user.getExtPropVal() != null) {
            currentUser.setExtPropVal(user.getExtPropVal());
            values.put("EXTPROP", currentUser.getExtPropVal().toString());
        }

        currentUser.setSex(user.getSex());
        currentUser.setBirthday(user.getBirthday());
        currentUser.setUserType(user.getUserType());
        currentUser.setOpenId(user.getOpenId());

        values.put("UID", user.getOpenId());
        DBUtil.getInstance().updateUserByUid(user.getOpenId(), values);
    }

    public static void setPhone(String telephone) {
        currentUser.setTelephone(telephone);
        ContentValues values = new ContentValues();
        values.put("TELEPHONE", telephone);
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), values);
        if (CommonUtils.isValidPattern(currentUser.getLoginName())) {
            PrefsHelper.save(new String[]{}, new String[]{});
            currentUser.setLoginName(telephone);
        }
    }

    public static void updateSubscribe(String subscribe) {
        currentUser.setSubscribe(subscribe);
        ContentValues values = new ContentValues();
        values.put("SUBSCRIBE", currentUser.getSubscribe());
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), values);

    }

    public static void syncLoginUser() {
        User user = new User();
        user.setLoginName(currentUser.getLoginName());
        user.setOpenId(currentUser.getOpenId());
        user.setUsername(currentUser.getUsername());
        user.setAvatar(currentUser.getAvatar());
        user.setTelephone(currentUser.getTelephone());
        user.setNickname(currentUser.getNickname());
        user.setEmail(currentUser.getEmail());
        user.setExtPropVal(currentUser.getExtPropVal());
        user.setSex(currentUser.getSex());
        user.setBirthday(currentUser.getBirthday());
        user.setUserType(currentUser.getUserType());
        saveUserInfo(user);
    }

    public static void updateNickname(String nickname) {
        currentUser.setNickname(nickname);
        ContentValues values = new ContentValues();
        values.put("NICKNAME", nickname);
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), values);
    }


    public static void login(User user) {
        if (user.getLoginName() == null) {
            LogUtils.logWarn(TAG, "登录user error");
            return;
        }
        currentUser.setOpenId(user.getOpenId());
        currentUser.setAPIkey(user.getAPIkey());
        currentUser.setLoginName(user.getLoginName());
        if (CommonUtils.isValidPattern(user.getLoginName())) {
            currentUser.setTelephone(user.getLoginName());
        } else if (CommonUtils.matchesFormat(user.getLoginName())) {
            currentUser.setEmail(user.getLoginName());
        } else {
            currentUser.setUsername(user.getLoginName());
        }
        currentUser.setPassword(user.getPassword());
        currentUser.setType(user.getType());
        currentUser.setUserType(user.getUserType());

        PrefsHelper.save(new String[]{"username"}, new String[]{user.getLoginName()});
        PrefsHelper.save(new String[]{"userId"}, new String[]{user.getUid()});
        PrefsHelper.save(new String[]{"userType"}, new Integer[]{user.getType().getType()});
        com.garrevan.base.domain.User mUser = toDomainUser(currentUser);
        DBUtil.getInstance().saveUser(mUser);
        AppContext.currentUser = mUser;

    }

    private static com.garrevan.base.domain.User toDomainUser(User user) {
        com.garrevan.base.domain.User mUser = new com.garrevan.base.domain.User();
        mUser.setUsername(user.getUsername());
        mUser.setUid(user.getOpenId());
        mUser.setNickname(user.getNickname());
        mUser.setPassword(user.getPassword());
        mUser.setTelephone(user.getTelephone());
        mUser.setSubscribe(user.getSubscribe());
        mUser.setAPIkey(user.getAPIkey());
        mUser.setAvatar(user.getAvatar());
        mUser.setEmail(user.getEmail());
        mUser.setType(user.getType());
        mUser.setLoginName(user.getLoginName());
        mUser.setUserType(user.getUserType());
        if (user.getExtPropVal() != null) {
            mUser.setExtend(user.getExtPropVal().toString());
        }
        return mUser;
    }

    public static void setPassword(String password) {
        currentUser.setPassword(password);
        ContentValues values = new ContentValues();
        values.put("PASSWORD", password);
        DBUtil.getInstance().updateUserByUid(currentUser.getOpenId(), values);
    }
}
