/*
 * Forces the video player into offline mode, so it plays filePath and records progress locally.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

/**
 * 离线（已下载）视频：播放 filePath，进度和日志存数据库
 */
public class NewVideoOffLineActivity extends NewVideoOnLineActivity {

	@Override
	protected boolean isOffline() {
		return true;
	}
}
