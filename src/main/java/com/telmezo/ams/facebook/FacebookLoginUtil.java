/*
 * Shared Facebook login constants: permission name lists, a key string, and a volatile holder for
 * the logged-in GraphUser.
 */
package com.telmezo.ams.facebook;

import com.facebook.GraphUser;

import java.util.ArrayList;

/**
 * Facebook login utility functions
 * 
 */
public class FacebookLoginUtil {

	public final static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public final static String[] PERMISSIONS = new String[] {
			"user_birthday", "user_photos", "publish_stream",
			"user_photo_video_tags", "email", "friends_photos" };

	/**
	 * Double-brace initialization creates an anonymous ArrayList subclass, which is why the serial
	 * warning is suppressed. This list holds the same six permissions as PERMISSIONS, in another
	 * order.
	 */
	@SuppressWarnings("serial")
	public final static ArrayList<String> PERMISSIONS_NEW = new ArrayList<String>() {
		{
			add("user_photos");
			add("publish_stream");
			add("user_photo_video_tags");
			add("email");
			add("friends_photos");
			add("user_birthday");
		}
	};

	@SuppressWarnings("serial")
	public final static ArrayList<String> PERMISSIONS_READ = new ArrayList<String>() {
		{
			add("user_photos");
			add("user_photo_video_tags");
			add("email");
			add("friends_photos");
			add("user_birthday");
		}
	};

	@SuppressWarnings("serial")
	public final static ArrayList<String> PERMISSIONS_WRITE = new ArrayList<String>() {
		{
			add("publish_stream");
		}
	};

	public final static String SESSION_IS_ACTIVE_KEY = "com.telmezo.ams.FacebookLoginUtil.sessionIsActiveKey";

	/**
	 * volatile so that a user set on one thread is seen by reads on other threads.
	 */
	public static volatile GraphUser user = null;

}
