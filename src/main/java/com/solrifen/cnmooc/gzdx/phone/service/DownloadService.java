/*
 * Caches one DownloadManager per user id for the life of the process and creates it lazily on
 * first request. The static map is shared by every caller.
 */
package com.solrifen.cnmooc.gzdx.phone.service;

import android.content.Context;

import com.solrifen.cnmooc.gzdx.phone.logic.download.DownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载管理器的持有者：每个用户一个DownloadManager，进程内一直保留。
 */
public class DownloadService {
	private static Map<Long, DownloadManager> managers = new HashMap<Long, DownloadManager>();

	public static DownloadManager getDownloadManager(Context context, long userId) {
		DownloadManager manager = managers.get(userId);
		if (manager == null) {
			// The manager keeps the application context, so the cached instance does not hold the
			// calling activity alive.
			manager = new DownloadManager(context.getApplicationContext(), userId);
			managers.put(userId, manager);
		}
		return manager;
	}
}
