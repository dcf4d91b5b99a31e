package com.ixritec.ralvitra.util;

/**
 * sdk使用的枚举
 */
public final class EnumData {

    private EnumData() {
    }

    /**
     * 账号类型，请求中以序号作为 sendMode 上报(1 邮箱，2 手机，与发送验证码一致)
     */
    public enum UserType {
        USERNAME, EMAIL, PHONE
    }

    /**
     * 验证码类型，请求中以 序号+1 作为 flag 上报
     */
    public enum ValCodeType {
        VALCODE_REGIST, VALCODE_RESET_PASSWORD, VALCODE_CHANGE_PHONE, VALCODE_BIND_PHONE
    }

    /**
     * 解绑类型
     */
    public enum UnbindType {
        UNBIND, HOST_UNBIND, GATE_WAY_UNBIND, HOST_UNBIND_CLIENT
    }

    /**
     * 客户端类型(踢下线时告知是哪一端登录)
     */
    public enum ClientType {
        ANDROID(1), IOS(2), WINDOW(3), WEB(4), WEIXIN(5);

        private final int type;

        ClientType(int type) {
            this.type = type;
        }

        public static ClientType valueOf(int type) {
            for (ClientType clientType : values()) {
                if (clientType.type == type) {
                    return clientType;
                }
            }
            return null;
        }
    }
}
