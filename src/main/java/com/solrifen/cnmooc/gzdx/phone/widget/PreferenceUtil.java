/*
 * Reads and writes string settings in a private preferences file named by the caller. A missing
 * key returns def, and commit writes at once.
 */
package com.solrifen.cnmooc.gzdx.phone.widget;

import android.content.Context;

/** 按文件名保存的简单设置 */
public class PreferenceUtil {
	public static String getValue(Context context, String file, String key, String def) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void saveValue(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
