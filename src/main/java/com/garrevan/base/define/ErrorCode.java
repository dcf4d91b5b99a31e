/*
 * Holds integer result codes as public static final constants, with no methods, lookup table or
 * messages, so callers compare a returned int against these names. Each constant's name spells its
 * own value, and all the values are distinct, so any set of them can serve as case labels in one
 * switch. Each is a compile-time constant, so the compiler copies its value into every class that
 * uses it. Changing a value here takes effect in those classes only after they are recompiled.
 */
package com.garrevan.base.define;

/**
 * 错误码定义
 *
 */
public class ErrorCode {
	
	/**
	 * Lower and higher codes are declared interleaved rather than in numeric order. Declaration
	 * order has no effect on the values, so a new code can go anywhere as long as its value is not
	 * already taken.
	 */
	public static final int CODE_1002 = 1002;
	public static final int CODE_20072 = 20072;
	
	public static final int CODE_1003 = 1003;	
	public static final int CODE_20073 = 20073;
	
	public static final int CODE_1004 = 1004;
	public static final int CODE_20074 = 20074;
	
	public static final int CODE_1005 = 1005;
	public static final int CODE_20075 = 20075;
	
	public static final int CODE_1006 = 1006;
	
	public static final int CODE_3000 = 3000;
	public static final int CODE_1007 = 1007;
	public static final int CODE_3001 = 3001;
	
	public static final int CODE_1008 = 1008;
	public static final int CODE_3002 = 3002;	
	
	public static final int CODE_1009 = 1009;
	public static final int CODE_3003 = 3003;
	
	public static final int CODE_1010 = 1010;
	public static final int CODE_3004 = 3004;
	public static final int CODE_1011 = 1011;
	public static final int CODE_3005 = 3005;
	public static final int CODE_20001 = 20001;
	public static final int CODE_3006 = 3006;
	public static final int CODE_20002 = 20002;
	public static final int CODE_3007 = 3007;
	public static final int CODE_20003 = 20003;
	public static final int CODE_3008 = 3008;
	public static final int CODE_20004 = 20004;
	public static final int CODE_3009 = 3009;
	/**
	 * Six-digit values such as 200110 sit among five-digit ones such as 20012, and 200110 is
	 * larger than every five-digit code here. A numeric range check would therefore split codes
	 * that are declared together, so compare against the named constants instead.
	 */
	public static final int CODE_200110 = 200110;
	public static final int CODE_200111 = 200111;
	public static final int CODE_20012 = 20012;
	public static final int CODE_20013 = 20013;
	public static final int CODE_20014 = 20014;
	public static final int CODE_20015 = 20015;
	public static final int CODE_200210 = 200210;
	public static final int CODE_200211 = 200211;
	public static final int CODE_20022 = 20022;
	public static final int CODE_20023 = 20023;
	public static final int CODE_20024 = 20024;
	public static final int CODE_20025 = 20025;
	public static final int CODE_0 = 0;
	public static final int CODE_200310 = 200310;
	public static final int CODE_1 = 1;
	public static final int CODE_200311 = 200311;
	public static final int CODE_2 = 2;
	public static final int CODE_20032 = 20032;
	/**
	 * CODE_3 and CODE_4 are marked deprecated, so any use of them draws a compiler warning.
	 * Reusing 3 or 4 for a new constant would make it collide with these in a switch.
	 */
	@Deprecated
	public static final int CODE_3 = 3;
	public static final int CODE_20033 = 20033;
	@Deprecated
	public static final int CODE_4 = 4;
	public static final int CODE_20034 = 20034;
	public static final int CODE_5 = 5;
	public static final int CODE_20035 = 20035;
	public static final int CODE_6 = 6;
	public static final int CODE_200410 = 200410;
	public static final int CODE_7 = 7;
	public static final int CODE_200411 = 200411;
	public static final int CODE_8 = 8;
	public static final int CODE_20042 = 20042;
	/**
	 * This is the only negative value, so a check such as code >= 0 separates it from all the
	 * other codes here.
	 */
	public static final int CODE_MINUS_100000 = -100000;
	public static final int CODE_20043 = 20043;
	public static final int CODE_10000 = 10000;
	public static final int CODE_20044 = 20044;
	public static final int CODE_10001 = 10001;
	public static final int CODE_20045 = 20045;
	public static final int CODE_10002 = 10002;
	public static final int CODE_200510 = 200510;
	public static final int CODE_10003 = 10003;
	public static final int CODE_200511 = 200511;
	public static final int CODE_10004 = 10004;
	public static final int CODE_20052 = 20052;
	public static final int CODE_10010 = 10010;
	public static final int CODE_20053 = 20053;
	public static final int CODE_10011 = 10011;
	public static final int CODE_20054 = 20054;
	public static final int CODE_10012 = 10012;
	public static final int CODE_20055 = 20055;
	public static final int CODE_10013 = 10013;
	public static final int CODE_200610 = 200610;
	public static final int CODE_10014 = 10014;
	public static final int CODE_200611 = 200611;
	public static final int CODE_10015 = 10015;
	public static final int CODE_20062 = 20062;
	public static final int CODE_10016 = 10016;
	public static final int CODE_20063 = 20063;
	public static final int CODE_10017 = 10017;
	public static final int CODE_20064 = 20064;
	public static final int CODE_10018 = 10018;
	public static final int CODE_20065 = 20065;
	
	/**
	 * CODE_1000 and CODE_1001 are declared last, but they are numerically the lowest of the
	 * 1000-series codes, which run up to CODE_1011.
	 */
	public static final int CODE_1000 = 1000;
	public static final int CODE_200710 = 200710;
	public static final int CODE_1001 = 1001;
	public static final int CODE_200711 = 200711;
	
}
