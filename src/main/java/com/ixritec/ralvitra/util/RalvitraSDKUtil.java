package com.ixritec.ralvitra.util;

/**
 * 应用层使用的sdk工具类，即 {@link RalvitraUtils}
 */
public class RalvitraSDKUtil extends RalvitraUtils {
}
