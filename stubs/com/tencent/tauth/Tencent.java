// Stand-in for Tencent's QQ sign-in and share SDK (com.tencent.tauth.Tencent): holds whether the user
// has granted the app's privacy terms, which the SDK needs before it does anything.
package com.tencent.tauth;

public class Tencent {

	private static volatile boolean permissionGranted = false;

	public static void setIsPermissionGranted(boolean granted) {
		permissionGranted = granted;
	}
}
