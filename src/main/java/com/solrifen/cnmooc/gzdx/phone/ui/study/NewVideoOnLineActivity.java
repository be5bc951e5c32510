/*
 * Plays a lecture in a VideoView and reports progress through record at two points: on completion
 * and when the page pauses. Subclasses choose the source and the reporting path by overriding
 * isOffline. curPos carries the resume position across pause and resume. done stops onPause from
 * reporting a second time after completion has already reported.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.MyLog;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;

/**
 * 在线视频学习。位置都以毫秒计（VideoView 给出的单位），日志里的 sp 为秒。
 */
public class NewVideoOnLineActivity extends StudyBaseActivity {

	// 日志 at：1 播放结束，2 离开页面
	static final String AT_END = "1";
	static final String AT_LEAVE = "2";

	protected VideoView videoView;
	// 当前播放位置（毫秒），从上次的位置开始
	private int curPos;
	// 播放完时已上报，离开时不再重复上报
	private boolean done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_video);
		initBaseView();

		// Playback resumes from the last saved position.
		curPos = lecture.lastPos;
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				done = true;
				// 看完：下次从头开始，max 取整个时长
				int max = Math.max(lecture.maxPos,
						Math.max(curPos, videoView.getDuration()));
				curPos = 0;
				// Meta 1 marks the lecture complete, with position 0.
				record(NewVideoOnLineActivity.this, isOffline(), 0, max, 1,
						AT_END);
				// app.settingnext decides whether to move straight on to the next lecture.
				if (app.settingnext) {
					toNextLecture();
				}
			}
		});
		// Offline plays the saved file path; online streams lecture.url.
		videoView.setVideoPath(isOffline() ? lecture.filePath : lecture.url);
	}

	/** 已下载的形式返回 true：播放 filePath，进度和日志存数据库 */
	protected boolean isOffline() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 回到页面重新开始计（看完后再回来即从头重看）
		done = false;
		// A seek happens only for a positive position, so a fresh or finished lecture plays from
		// the start.
		if (curPos > 0) {
			videoView.seekTo(curPos);
		}
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!done) {
			// The current position becomes the resume point. maxPos never drops: with maxPos 50000
			// and curPos 20000, 50000 is kept.
			curPos = videoView.getCurrentPosition();
			record(this, isOffline(), curPos, Math.max(lecture.maxPos, curPos),
					lecture.meta, AT_LEAVE);
		}
		videoView.pause();
	}

	/**
	 * 上报进度和日志：在线发给服务器（同时写本地库），离线只存数据库。PDFActivity 也用它。
	 */
	static void record(StudyBaseActivity a, boolean offline, int pos, int max,
			int meta, String at) {
		// The lecture is updated in place before reporting, so later reads on this page see the
		// new values.
		Lecture lec = a.lecture;
		lec.lastPos = pos;
		lec.maxPos = max;
		lec.meta = meta;
		// A null session id is sent as an empty string.
		String si = lec.courseSesstionId == null ? "" : lec.courseSesstionId;
		String it = lec.itemType + "";
		// The position is converted to whole seconds, truncated: 61500 ms becomes "61".
		String sp = pos / 1000 + "";
		if (offline) {
			a.offlineProgressUpdate(lec.lectureId, pos, max, meta);
			// The activity's single log object is reused; every call overwrites its fields before
			// saving.
			MyLog log = a.log;
			log.itemId = lec.lectureId;
			log.si = si;
			log.vs = lec.url;
			log.it = it;
			log.sp = sp;
			log.at = at;
			log.ad = a.app.getMillTime();
			a.offlineLogUpdate(log);
		} else {
			a.realTimeProgressUpdate(lec.courseId, lec.lectureId, pos, max, meta);
			a.realTimeLogUpdate(lec.lectureId, si, lec.url, it, sp, at);
		}
	}
}
