/*
 * Runs one user's lecture downloads with xUtils HttpUtils and keeps a list of DownloadInfo entries
 * that mirror the lecture rows in DbManager. The constructor reloads unfinished rows as stopped
 * entries. addNewDownload, stopDownload, resumeDownload and removeDownload change an entry and its
 * handler, and each DownCallBack updates its own entry and tells the single listener. This class
 * writes to the database only in removeDownload, in backupDownloadInfoList (also reached through
 * stopAllDownload) and on success when no listener is set. Any state change in between lives only
 * in memory until the next backup.
 */
package com.solrifen.cnmooc.gzdx.phone.logic.download;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.DownloadInfo;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.util.FileUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个用户的课时下载。列表里是未完成的下载（进行中、已暂停、失败）；下载完成后从列表移除，
 * 完成状态记在课时上（downStatus 3, filePath）。
 * 课时的downStatus：0 未下载，1 下载中，2 已暂停，3 已下载。
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";

	/** 下载变化的回调（在主线程） */
	public interface DownloadListener {
		/** 状态或进度变化 */
		void onChanged(DownloadInfo info);

		/** 下载完成，info已从列表移除 */
		void onSuccess(DownloadInfo info);
	}

	private List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
	private long userId;
	private DbManager dbManager;
	private DownloadListener listener;

	public DownloadManager(Context context, long userId) {
		this.userId = userId;
		dbManager = new DbManager(context);
		// 上次未完成的下载恢复为暂停状态
		for (Lecture lec : dbManager.getDownloadingLectures(userId)) {
			DownloadInfo info = new DownloadInfo();
			info.lectureId = lec.lectureId;
			info.courseId = lec.courseId;
			// Stored urls may be relative, so the server prefix is added here, the same way
			// addNewDownload does it.
			info.url = fullUrl(lec.url);
			info.fileSavePath = lec.filePath;
			// Progress is taken from the length of the partial file, and File.length() gives 0
			// when the file is missing. fileLength stays 0 until onLoading reports the total.
			info.progress = new File(lec.filePath).length();
			info.state = HttpHandler.State.STOPPED;
			downloadInfoList.add(info);
		}
	}

	/** 课程页的适配器设置，新的替换旧的 */
	public void setDownloadListener(DownloadListener l) {
		// Only one listener is kept; passing null stops the notifications.
		listener = l;
	}

	public DownloadInfo getDownloadInfo(String lectureId) {
		for (DownloadInfo info : downloadInfoList) {
			// The first entry with the same lecture id wins. Null means the lecture is not in the
			// list, for example after its download finished.
			if (info.lectureId.equals(lectureId)) {
				return info;
			}
		}
		return null;
	}

	/** 开始下载一个课时（已在列表里则继续） */
	public void addNewDownload(Lecture lec) {
		DownloadInfo info = getDownloadInfo(lec.lectureId);
		// A lecture already in the list is resumed rather than added a second time.
		if (info != null) {
			resumeDownload(lec.lectureId);
			return;
		}
		new File(FileUtil.DOWNLOAD_DIR).mkdirs();
		info = new DownloadInfo();
		info.lectureId = lec.lectureId;
		info.courseId = lec.courseId;
		info.url = fullUrl(lec.url);
		// For example, course "c1", lecture "l2" and url "v/a.mp4?t=1" give DOWNLOAD_DIR +
		// "c1_l2.mp4".
		info.fileSavePath = FileUtil.DOWNLOAD_DIR + getFileName(lec);
		downloadInfoList.add(info);
		startDownload(info);
	}

	/** 暂停 */
	public void stopDownload(String lectureId) {
		DownloadInfo info = getDownloadInfo(lectureId);
		if (info != null) {
			if (info.handler != null) {
				info.handler.stop();
			}
			// STOPPED makes isCurrent reject any late callback from this handler. Neither the
			// listener nor the database is told here.
			info.state = HttpHandler.State.STOPPED;
		}
	}

	/** 继续（从已下载的长度接着下） */
	public void resumeDownload(String lectureId) {
		DownloadInfo info = getDownloadInfo(lectureId);
		if (info != null) {
			if (info.handler != null) {
				// The old handler is stopped and then replaced in startDownload, so its callbacks
				// no longer pass isCurrent.
				info.handler.stop();
			}
			new File(FileUtil.DOWNLOAD_DIR).mkdirs();
			startDownload(info);
		}
	}

	/** 清除：停止下载，删除文件，清除课时的下载状态（内存和数据库） */
	public void removeDownload(Lecture lec) {
		// When the lecture is not in the list, as after a finished download, the lecture's own
		// path is used.
		String path = lec.filePath;
		DownloadInfo info = getDownloadInfo(lec.lectureId);
		if (info != null) {
			if (info.handler != null) {
				info.handler.stop();
			}
			info.state = HttpHandler.State.STOPPED;
			path = info.fileSavePath;
			downloadInfoList.remove(info);
		}
		FileUtil.delFile(path);
		lec.downStatus = 0;
		lec.filePath = "";
		dbManager.updateLectureDownloadStatus(userId, lec.lectureId, 0, "");
	}

	public void printDownloadList() {
		LogUtil.d(TAG, "userId= " + userId + ", downloads: " + downloadInfoList.size());
		for (DownloadInfo info : downloadInfoList) {
			LogUtil.d(TAG, info.toPrint());
		}
	}

	/** 把每个下载的状态和文件路径存入课时行 */
	public void backupDownloadInfoList() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			dbManager.updateLectureDownloadStatus(userId, info.lectureId, getDownStatus(info),
					info.fileSavePath);
		}
	}

	/** 停止所有进行中的下载并备份 */
	public void stopAllDownload() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			// Only running entries, those with status 1, are stopped; paused, failed and stopped
			// entries keep their state for the backup.
			if (info.handler != null && getDownStatus(info) == 1) {
				info.handler.stop();
				info.state = HttpHandler.State.STOPPED;
			}
		}
		backupDownloadInfoList();
	}

	/** 下载状态对应的downStatus */
	private static int getDownStatus(DownloadInfo info) {
		// WAITING, STARTED and LOADING map to 1. A FAILURE maps to 2, so after a restart that
		// download comes back as paused.
		if (info.state == HttpHandler.State.SUCCESS) {
			return 3;
		} else if (info.state == HttpHandler.State.STOPPED || info.state == HttpHandler.State.FAILURE) {
			return 2;
		}
		return 1;
	}

	private void startDownload(DownloadInfo info) {
		info.state = HttpHandler.State.WAITING;
		DownCallBack callBack = new DownCallBack(info);
		info.handler = new HttpUtils().download(info.url, info.fileSavePath, callBack);
		// The handler is known only after download() returns. Until then it is null, and isCurrent
		// accepts the callbacks.
		callBack.handler = info.handler;
	}

	private void notifyChanged(DownloadInfo info) {
		if (listener != null) {
			listener.onChanged(info);
		}
	}

	/** 相对地址加上服务器前缀 */
	private static String fullUrl(String url) {
		// A url with "http" anywhere in it is kept as is, and null passes through unchanged. Any
		// other url, such as "v/a.mp4", gets Http_HaoDaXue in front.
		if (url != null && !url.contains("http")) {
			return Constants.Http_HaoDaXue + url;
		}
		return url;
	}

	/** 文件名：课程id_课时id + 地址的扩展名 */
	private static String getFileName(Lecture lec) {
		String name = lec.url == null ? "" : lec.url;
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		// The query and the path are stripped, leaving the last segment; if that segment has no
		// dot, the name gets no extension.
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return lec.courseId + "_" + lec.lectureId + (dot >= 0 ? name.substring(dot) : "");
	}

	/** 一次下载的回调；已停止或已被新下载替换的handler的回调不再处理 */
	private class DownCallBack extends RequestCallBack<File> {
		private DownloadInfo info;
		private HttpHandler<File> handler;

		DownCallBack(DownloadInfo info) {
			this.info = info;
		}

		private boolean isCurrent() {
			// A stopped entry ignores all of its callbacks until startDownload sets it to WAITING
			// again.
			if (info.state == HttpHandler.State.STOPPED) {
				return false;
			}
			// handler为null：download()还没返回就回调了
			return handler == null
					|| (info.handler == handler && handler.getState() != HttpHandler.State.STOPPED);
		}

		@Override
		public void onStart() {
			if (isCurrent()) {
				info.state = HttpHandler.State.STARTED;
				notifyChanged(info);
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			if (isCurrent()) {
				info.state = HttpHandler.State.LOADING;
				info.fileLength = total;
				// Both values are taken as xUtils reports them; for example, 300 of 1000 bytes
				// shows as 30%.
				info.progress = current;
				notifyChanged(info);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (!isCurrent()) {
				return;
			}
			info.state = HttpHandler.State.SUCCESS;
			// Marks the download as complete even when the last onLoading reported less.
			info.progress = info.fileLength;
			// The entry is removed before the listener runs, so getDownloadInfo returns null
			// inside onSuccess.
			downloadInfoList.remove(info);
			LogUtil.d(TAG, "下载完成 " + info.toPrint());
			// With a listener set, nothing is written to the database here, and storing status 3
			// with the path is left to listener.onSuccess.
			if (listener != null) {
				listener.onSuccess(info);
			} else {
				dbManager.updateLectureDownloadStatus(userId, info.lectureId, 3, info.fileSavePath);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (isCurrent()) {
				// The entry stays in the list, and getDownStatus maps FAILURE to 2, so a backup
				// stores it as paused.
				info.state = HttpHandler.State.FAILURE;
				LogUtil.e(TAG, "下载失败 " + msg + " " + info.toPrint());
				notifyChanged(info);
			}
		}
	}
}
