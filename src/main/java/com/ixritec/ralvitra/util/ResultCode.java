/*
 * Plain int constants used as result codes, with no methods or state. Each name repeats its value
 * literally, so the name says nothing of meaning; only some constants carry a comment describing
 * it. Different numeric series are interleaved in declaration order, and that order has no effect,
 * because each constant stands alone. Being static final compile-time constants, they are inlined
 * into the code that uses them, so changing a value needs that code to be recompiled.
 */
package com.ixritec.ralvitra.util;

/**
 * 结果码定义
 */
public class ResultCode {
    /**
     * The 1002–1011 and 3000–3009 runs are declared alternately with each other and with the 2xxxx
     * series.
     */
    public static final int STATUS_1002 = 1002;
    public static final int STATUS_20073 = 20073;
    public static final int STATUS_1003 = 1003;
    public static final int STATUS_20074 = 20074;
    public static final int STATUS_1004 = 1004;
    public static final int STATUS_20075 = 20075;
    public static final int STATUS_1005 = 1005;
    public static final int STATUS_3000 = 3000;
    public static final int STATUS_1006 = 1006;
    public static final int STATUS_3001 = 3001;
    public static final int STATUS_1007 = 1007;
    public static final int STATUS_3002 = 3002;
    public static final int STATUS_1008 = 1008;
    public static final int STATUS_3003 = 3003;
    public static final int STATUS_1009 = 1009;
    public static final int STATUS_3004 = 3004;
    public static final int STATUS_1010 = 1010;
    public static final int STATUS_3005 = 3005;
    public static final int STATUS_1011 = 1011;
    public static final int STATUS_3006 = 3006;
    public static final int STATUS_20001 = 20001;
    public static final int STATUS_3007 = 3007;
    public static final int STATUS_20002 = 20002;
    public static final int STATUS_3008 = 3008;
    public static final int STATUS_20003 = 20003;
    public static final int STATUS_3009 = 3009;
    /**
     * A six-digit name such as STATUS_200110 is that whole number, not 20011 followed by a suffix,
     * so it must not be confused with a five-digit code.
     */
    public static final int STATUS_200110 = 200110;
    public static final int STATUS_200111 = 200111;
    public static final int STATUS_20012 = 20012;
    public static final int STATUS_20013 = 20013;
    public static final int STATUS_20014 = 20014;
    public static final int STATUS_20015 = 20015;
    public static final int STATUS_200210 = 200210;
    public static final int STATUS_200211 = 200211;
    public static final int STATUS_20022 = 20022;
    public static final int STATUS_20023 = 20023;
    public static final int STATUS_20024 = 20024;
    public static final int STATUS_20025 = 20025;
    public static final int STATUS_200310 = 200310;

    //请求成功
    public static final int STATUS_0 = 0;
    public static final int STATUS_200311 = 200311;

    //网关处理成功
    public static final int STATUS_1 = 1;
    public static final int STATUS_20032 = 20032;

    //服务器验证失败
    public static final int STATUS_2 = 2;
    public static final int STATUS_20033 = 20033;

    //服务器验证失败
    @Deprecated
    public static final int STATUS_3 = 3;
    /**
     * Codes 3 and 4 declared just above are deprecated but still compile, with a warning; code 3
     * shares its comment with code 2 yet has a different value, so callers comparing results must
     * treat them as separate cases.
     */
    public static final int STATUS_20034 = 20034;

    //解析数据失败
    @Deprecated
    public static final int STATUS_4 = 4;
    public static final int STATUS_20035 = 20035;

    //连接出现异常
    public static final int STATUS_5 = 5;
    public static final int STATUS_200410 = 200410;

    //连接断开
    public static final int STATUS_6 = 6;
    public static final int STATUS_200411 = 200411;

    //请求不合法
    public static final int STATUS_7 = 7;
    public static final int STATUS_20042 = 20042;

    //连接尚未建立
    public static final int STATUS_8 = 8;
    public static final int STATUS_20043 = 20043;

    //请求超时
    public static final int STATUS_MINUS_100000 = -100000;
    /**
     * -100000 just above is the only negative code; its name spells out the sign as MINUS because
     * an identifier cannot contain a minus sign.
     */
    public static final int STATUS_20044 = 20044;

    /**
     * 10000 has no comment, and no constant is declared for 10005 through 10009, between the
     * commented 10001–10004 and 10010–10018 codes.
     */
    public static final int STATUS_10000 = 10000;
    public static final int STATUS_20045 = 20045;

    //获取设备列表
    public static final int STATUS_10001 = 10001;
    public static final int STATUS_200510 = 200510;

    //退出
    public static final int STATUS_10002 = 10002;
    public static final int STATUS_200511 = 200511;

    //获取资源
    public static final int STATUS_10003 = 10003;
    public static final int STATUS_20052 = 20052;

    //获取设备影子
    public static final int STATUS_10004 = 10004;
    public static final int STATUS_20053 = 20053;

    //绑定设备
    public static final int STATUS_10010 = 10010;
    public static final int STATUS_20054 = 20054;

    //解绑设备
    public static final int STATUS_10011 = 10011;
    public static final int STATUS_20055 = 20055;

    //获取设备状态
    public static final int STATUS_10012 = 10012;
    public static final int STATUS_200610 = 200610;

    //分享设备
    public static final int STATUS_10013 = 10013;
    public static final int STATUS_200611 = 200611;

    //切换设备
    public static final int STATUS_10014 = 10014;
    public static final int STATUS_20062 = 20062;

    //添加成员
    public static final int STATUS_10015 = 10015;
    public static final int STATUS_20063 = 20063;

    //删除成员
    public static final int STATUS_10016 = 10016;
    public static final int STATUS_20064 = 20064;

    //添加组
    public static final int STATUS_10017 = 10017;
    public static final int STATUS_20065 = 20065;

    //删除组
    public static final int STATUS_10018 = 10018;
    public static final int STATUS_200710 = 200710;

    //执行操作
    public static final int STATUS_1000 = 1000;
    public static final int STATUS_200711 = 200711;

    public static final int STATUS_1001 = 1001;
    /**
     * Every value in the class is distinct, so all of them can be case labels in one switch
     * without a duplicate-label error.
     */
    public static final int STATUS_20072 = 20072;

}
