/*
 * Reports whether there is an active network that is connected; no active network at all counts as
 * offline.
 */
package com.solrifen.cnmooc.gzdx.phone.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtil {
	/** 是否有网 */
	public static boolean isNetworkAvilable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
