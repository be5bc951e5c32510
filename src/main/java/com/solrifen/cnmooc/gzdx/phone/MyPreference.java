/*
 * Keeps the signed-in user's details in the given SharedPreferences under fixed keys.
 * setLoginInfos writes them all in one commit, and the getters read them back, giving 0 or "" when
 * a key is absent. setLogout drops only the keys that belong to the user. getLoginUserId serves as
 * the sign-in test: any nonzero id counts as signed in.
 */
package com.solrifen.cnmooc.gzdx.phone;

import android.content.SharedPreferences;

/**
 * 登录信息: what the sign-in stores, read back by the screens. loginType 1 = signed in with an
 * account of a school.
 */
public class MyPreference {
	private static final String Login_Type = "login_type";
	private static final String Login_Email = "login_email";
	private static final String Email_Pwd = "email_pwd";
	private static final String User_Id = "user_id";
	private static final String User_Name = "user_name";
	private static final String Head_Img = "head_img";
	private static final String In_School = "in_school";
	private static final String User_Type = "user_type";
	private static final String School_Name = "school_name";
	private static final String School_Url = "school_url";
	private static final String Spoc = "spoc";

	public static int getLoginType(SharedPreferences prefs) {
		return prefs.getInt(Login_Type, 0);
	}

	public static String getLoginEmail(SharedPreferences prefs) {
		return prefs.getString(Login_Email, "");
	}

	public static String getEmailPwd(SharedPreferences prefs) {
		return prefs.getString(Email_Pwd, "");
	}

	public static String getSchoolName(SharedPreferences prefs) {
		return prefs.getString(School_Name, "");
	}

	public static String getSchoolUrl(SharedPreferences prefs) {
		return prefs.getString(School_Url, "");
	}

	public static void setSchoolUrl(SharedPreferences prefs, String url) {
		// Changes only the school address; the rest of the login data stays as it was.
		prefs.edit().putString(School_Url, url).commit();
	}

	/**
	 * commit() writes synchronously, so the values are stored when this returns. inSchool is
	 * unboxed for putLong, so passing null throws a NullPointerException.
	 */
	public static void setLoginInfos(SharedPreferences prefs, int type, String account, String pwd, long userId,
			String userName, String headImg, Long inSchool, String userType, String schoolName, String schoolUrl,
			int spoc) {
		prefs.edit().putInt(Login_Type, type).putString(Login_Email, account).putString(Email_Pwd, pwd)
				.putLong(User_Id, userId).putString(User_Name, userName).putString(Head_Img, headImg)
				.putLong(In_School, inSchool).putString(User_Type, userType).putString(School_Name, schoolName)
				.putString(School_Url, schoolUrl).putInt(Spoc, spoc).commit();
	}

	/** 0 = 未登录 */
	public static long getLoginUserId(SharedPreferences prefs) {
		// The default 0 comes back both before any sign-in and after setLogout removes the key.
		return prefs.getLong(User_Id, 0);
	}

	public static String getLoginUserName(SharedPreferences prefs) {
		return prefs.getString(User_Name, "");
	}

	public static int getSpoc(SharedPreferences prefs) {
		return prefs.getInt(Spoc, 0);
	}

	/** 退出: the user is gone; account, password and school stay to fill the sign-in screen */
	public static void setLogout(SharedPreferences prefs) {
		// Login_Type is kept too, so getLoginType still returns the last type after logout.
		prefs.edit().remove(User_Id).remove(User_Name).remove(Head_Img).remove(In_School).remove(User_Type)
				.remove(Spoc).commit();
	}
}
