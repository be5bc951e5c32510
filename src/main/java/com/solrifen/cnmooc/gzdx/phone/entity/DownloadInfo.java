/*
 * Holds one lecture's download for DownloadManager: its source url, the save path, the bytes
 * received against the total, the xUtils state and the running handler. The manager and its
 * callbacks update these fields in place.
 */
package com.solrifen.cnmooc.gzdx.phone.entity;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * 一个课时的下载
 */
public class DownloadInfo {
	public String lectureId;
	public String courseId;
	public String url;
	public String fileSavePath;
	/** 已下载字节数 */
	public long progress;
	/** 文件总长度 */
	public long fileLength;
	public HttpHandler.State state;
	/** 正在进行的下载，未开始时为null */
	public HttpHandler<File> handler;

	public String toPrint() {
		return "lectureId= " + lectureId + ", courseId= " + courseId + ", state= " + state
				+ ", progress= " + progress + "/" + fileLength + ", fileSavePath= " + fileSavePath + "; ";
	}
}
