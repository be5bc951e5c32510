/*
 * Reuses the video player for audio lectures and plays the local file only when the lecture's
 * downStatus is 3.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

/**
 * 音频：同视频一样在 VideoView 里播放，已下载时用本地文件
 */
public class AudioActivity extends NewVideoOnLineActivity {

	@Override
	protected boolean isOffline() {
		return lecture.downStatus == 3;
	}
}
