package com.ixritec.ralvitra.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.service.RalvitraServiceClient;

public final class AppConfig2 {
	//app context
    public static Context   context                     =   null;
	
	//current user
	public  static User     currentUser                 =   new User();
	
	//session id
	public  static String  	sessionId           		=   null;
	
	//session token
	public  static String   sessionToken        		=   null;
	
	//default page
	public  static String   defaultPage         		=   "1";
		
	//default page size
	public  static String   defaultPageSize     		=   "10";
 
	//last action time
	public static long      lastActiveTime         		=   0L;
	
	//ralvitra service client
	public  static RalvitraServiceClient serviceClient          =   null;
	
	//is off  line now
	public  static boolean  isOffline           		=   false;	
	
	//notification message from system
	public  static String   pendingMessage      		=   null;
	
	//notification intent from system
	public  static Intent   pendingIntent       		=    null;
	
	//request sequence
	private static int      sequence                    =    0;
	
	//platform id (meta-data com.garrevan.platformId), set by RalvitraSDK.init
	public  static String   platformId                  =   null;
	
	//app id (meta-data com.garrevan.appId), set by RalvitraSDK.init
	public  static String   appId                       =   null;
	
	//permission of the broadcasts sent to the app
	public  static String   broadcastPermission         =   null;
	
	//client type reported at login: android (EnumData.ClientType.ANDROID)
	public  static String   clientType                  =   "1";
	
	//sdk version reported at login (one byte)
	public  static String   sdkVersion                  =   "1";
	
	//logged in on the long connection server
	public  static boolean  wanConnected                =   false;
	
	//server time minus local time, in ms
	public  static long     serverTimeOffset            =   0L;
	
	/**
	 * get current sequence without increase
	 * @return current sequence
	 */
	public static String getSequence(){
		return String.valueOf(sequence);
	}
	
	/**
	 * prefix of a message id: the next sequence
	 * @return increased sequence
	 */
	public static String getMidPrefix(){
		return nextSequence();
	}
	
	/**
	 * increase sequence and return result
	 * @return increased sequence
	 */
	public static String nextSequence(){
		sequence++;
		return String.valueOf(sequence);
	}
	
	
	/**
	 * check if the user login or not
	 * @return true if the current user has a password
	 */
	public static boolean isLoggedIn(){
		if(null == currentUser){
			return false;
		}
		
		if(TextUtils.isEmpty(currentUser.getPassword())){
			return false;
		}
		return true;
	}
}
