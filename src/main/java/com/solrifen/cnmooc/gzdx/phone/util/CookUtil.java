/*
 * Keeps one session cookie in the default shared preferences. setCook stores the first Set-Cookie
 * header, and getCook returns it, or "" if none was stored.
 */
package com.solrifen.cnmooc.gzdx.phone.util;

import android.preference.PreferenceManager;

import com.lidroid.xutils.http.ResponseInfo;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;

/** 保存服务器的会话 cookie，之后的请求都带上它 */
public class CookUtil {
	private static final String KEY = "cookie";

	public static String getCook(ZhituApplication app) {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(KEY, "");
	}

	public static void setCook(ResponseInfo<String> responseInfo, ZhituApplication app) {
		String cookie = responseInfo.getFirstHeader("Set-Cookie");
		if (cookie != null) {
			// Only the part before the first ";" is kept, so "sid=ab; Path=/" is stored as
			// "sid=ab". Replies without Set-Cookie leave the stored value as it was.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(KEY, cookie.split(";")[0]).commit();
		}
	}
}
