/*
 * Exercises a course's lecture screens under Robolectric. course() opens CourseMainActivity for
 * course 101, session 1001, and waits until its list is filled and its lectures are saved locally.
 * Rows are then tapped by title, and the study screen they start is built from the queued intent.
 * Results are checked in three places: the screen's views, the local database through DbManager
 * and DbHelper, and the server's logs and positions, read by reflection. Where replies arrive
 * asynchronously, tests wait, or broadcast and idle the main looper by hand.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrifen.cnmooc.gzdx.phone.AppTestSupport;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.db.DbHelper;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Chapter;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Section;
import com.solrifen.cnmooc.gzdx.phone.ui.study.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StudyTest extends AppTestSupport {
	/**
	 * The course screen from the latest course() call; row() and tap() read its list.
	 */
	private CourseMainActivity course;

	private void course() {
		course = Robolectric.buildActivity(CourseMainActivity.class, new Intent().putExtra("courseId", "101")
				.putExtra("sessionId", "1001").putExtra("courseName", "C").putExtra("coverUrl", "files/cover1.jpg")
				.putExtra("videoUrl", "")).setup().get();
		ListView lv = (ListView) course.findViewById(R.id.content_list);
		// Ready only when the adapter has rows and lecture 1202 is stored for this user, so later
		// database reads find the lectures. The loop after it then drains every intent started
		// while loading, so later started() calls see only the ones a test causes.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0
				&& new DbManager(app()).isExistLecture(userId(), "101", "1001", "u2", "l21", "1202"));
		while (shadowOf(app()).getNextStartedActivity() != null);
	}

	/**
	 * Builds each row from the adapter and returns the first whose lecture_title matches; rows
	 * without that view are passed over. The loop has no bound, so the name must be in the list.
	 */
	private View row(String name) {
		ListView lv = (ListView) course.findViewById(R.id.content_list);
		for (int i = 0;; i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			TextView t = (TextView) v.findViewById(R.id.lecture_title);
			if (t != null && name.equals(t.getText().toString())) {
				return v;
			}
		}
	}

	/**
	 * Returns the controller, not the activity, so a test can drive pause() itself.
	 */
	private ActivityController<StudyBaseActivity> tap(String name) throws Exception {
		row(name).performClick();
		return started();
	}

	@SuppressWarnings("unchecked")
	private ActivityController<StudyBaseActivity> started() throws Exception {
		Intent i = shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity((Class<StudyBaseActivity>) Class.forName(i.getComponent().getClassName()), i).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void header(Activity a, String h) {
		// Joins the three header texts with single spaces, for example "第1章 第1讲 课程讲义".
		assertEquals(h, text(a, R.id.chapter_no_txt) + " " + text(a, R.id.lecture_no_txt) + " " + text(a, R.id.lecture_name_txt));
	}

	private static VideoView video(Activity a) {
		return (VideoView) a.findViewById(R.id.video_view);
	}

	private static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.pdf_webview)).getLastLoadedUrl();
	}

	private static Lecture lec(String id) {
		// sd keys are the lecture id prefixed with "lecture-", as getCur() returning
		// "lecture-1202" shows.
		return app().sd.getLecture("lecture-" + id);
	}

	private static Lecture stored(String id) {
		// Walks chapters, sections and lectures stored for the signed-in user and course 101/1001;
		// returns null if the id is absent.
		for (Chapter c : new DbManager(app()).getChapters(userId(), "101", "1001"))
			for (Section s : c.section)
				for (Lecture l : s.lectures)
					if (l.lectureId.equals(id))
						return l;
		return null;
	}

	private static List<String> logs() {
		return ReflectionHelpers.getField(SERVER, "logs");
	}

	private static String pos(String item) {
		// Keys are "userId:itemId". String.valueOf turns a missing entry into "null", which
		// offlineProgressGoesToDbOnly checks for.
		return String.valueOf(ReflectionHelpers.<Map<String, Object>>getField(SERVER, "positions").get(item));
	}

	private static void next(boolean ok) {
		// Fakes the server's reply to the can-next check with the given canLearning flag, then
		// idles the main looper so the receiver has run before the test asserts.
		app().sendBroadcast(new Intent("com.haodaxue.zhitu.phone.Can_Next_Action").putExtra("backFromServer",
				"{\"returnCode\":200,\"data\":{\"canLearning\":" + ok + "}}"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Video, document and audio screens show the lecture's header and open its url. */
	@Test
	public void screensShowHeaderAndOpenTheUrl() throws Exception {
		signIn();
		course();
		StudyBaseActivity v = tap("课程介绍视频").get();
		assertEquals(NewVideoOnLineActivity.class, v.getClass());
		header(v, "第1章 第1讲 课程介绍视频");
		assertEquals(SERVER.url() + "files/v1101.mp4", shadowOf(video(v)).getVideoPath());
		StudyBaseActivity d = tap("课程讲义").get();
		assertEquals(PDFActivity.class, d.getClass());
		header(d, "第1章 第1讲 课程讲义");
		assertEquals(SERVER.url() + "files/d1102.pdf", page(d));
		row("课程音频").performClick();
		// Built with no intent, so the header checked below comes from app state rather than
		// extras.
		StudyBaseActivity a = Robolectric.buildActivity(AudioActivity.class).setup().get();
		header(a, "第1章 第1讲 课程音频");
		assertEquals(SERVER.url() + "files/a1103.mp3", shadowOf(video(a)).getVideoPath());
	}

	/** Previous/next step through app.sd past tests and others, with a toast at either end that keeps the place. */
	@Test
	public void steppingSkipsOtherItemsAndToastsAtTheEnds() throws Exception {
		signIn();
		course();
		StudyBaseActivity d = tap("课程讲义").get();
		d.findViewById(R.id.next_btn).performClick();
		// Next finishes the current screen and starts the following lecture.
		assertTrue(d.isFinishing());
		StudyBaseActivity v = started().get();
		assertEquals(NewVideoOnLineActivity.class, v.getClass());
		header(v, "第2章 第1讲 变量视频");
		v.findViewById(R.id.last_btn).performClick();
		header(started().get(), "第1章 第1讲 课程讲义");
		// 变量讲义 is the last lecture, so next has nowhere to go.
		tap("变量讲义").get().findViewById(R.id.next_btn).performClick();
		assertEquals("下面没有数据了~~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
		// At the end sd's current item stays on the last lecture.
		assertEquals("lecture-1202", app().sd.getCur());
		tap("课程介绍视频").get().findViewById(R.id.last_btn).performClick();
		assertEquals("上面没有数据了~~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Leaving an online video sends learn.pos and learn.log; the next course.learn resumes there. */
	@Test
	public void onlineProgressGoesToServerAndDb() throws Exception {
		// The second account, userId 10002, so positions are keyed 10002:1101.
		signIn("lisi", "abc123");
		course();
		ActivityController<StudyBaseActivity> c = tap("课程介绍视频");
		// Counts the logs first so the new entry is found at index n.
		int n = logs().size();
		video(c.get()).seekTo(83000);
		// pause() saves progress: the local database has it at once, while the server calls land
		// later, hence waitFor.
		c.pause();
		assertEquals(83000, stored("1101").lastPos);
		waitFor(() -> logs().size() > n && pos("10002:1101").contains("83000"));
		String log = logs().get(n);
		assertTrue(log, log.contains("ii=1101") && log.contains("sp=83") && log.contains("at=2"));
		// Reopening the course fetches course.learn again, which now carries the saved item and
		// position.
		course();
		assertEquals("继续学习:课程介绍视频", text(course, R.id.position_txt));
		assertEquals(83000, lec("1101").lastPos);
	}

	/** A downloaded lecture plays its file, and its progress and log go to the DB only. */
	@Test
	public void offlineProgressGoesToDbOnly() throws Exception {
		signIn();
		course();
		row("变量视频").findViewById(R.id.lecture_download).performClick();
		row("变量讲义").findViewById(R.id.lecture_download).performClick();
		// Starts both downloads from the row buttons and waits until both report downStatus 3.
		waitFor(() -> lec("1201").downStatus == 3 && lec("1202").downStatus == 3);
		int n = logs().size();
		ActivityController<StudyBaseActivity> c = tap("变量视频");
		assertEquals(NewVideoOffLineActivity.class, c.get().getClass());
		String path = shadowOf(video(c.get())).getVideoPath();
		// The offline screen plays the downloaded file's local path, not a url.
		assertEquals(lec("1201").filePath, path);
		assertTrue(new File(path).exists());
		video(c.get()).seekTo(5000);
		c.pause();
		assertEquals(5000, stored("1201").lastPos);
		// Progress and a Table_Log row for item 1201 are kept locally instead of being sent.
		assertEquals(1, stored("1201").isUpdate);
		assertEquals(1, DatabaseUtils.queryNumEntries(DbHelper.getInstance(app()).getWritableDatabase(),
				DbHelper.Table_Log, DbHelper.ItemId + "=?", new String[] { "1201" }));
		assertEquals("file://" + lec("1202").filePath, page(tap("变量讲义").get()));
		// A missing call cannot be waited for, so this sleeps and idles to give one time to arrive
		// before checking that nothing reached the server.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, logs().size());
		assertEquals("null", pos("10001:1201"));
	}

	/** The next-chapter reply opens the chapter's lectures (status 1) or shows the refusal dialog. */
	@Test
	public void nextChapterReplyMarksLecturesOrRefuses() throws Exception {
		signIn();
		course();
		StudyBaseActivity v = tap("课程介绍视频").get();
		next(false);
		assertEquals("未满足进入下一章的学习条件,将返回课程目录页面",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(app().sd.cList.isEmpty());
		// Resets every stored status to 0, so a later 1 can only come from the accepted reply.
		DbHelper.getInstance(app()).getWritableDatabase().execSQL("update lecture set status=0");
		next(true);
		assertEquals(Arrays.asList("1101", "1102", "1103", "1104", "1105"), app().sd.cList);
		for (String id : app().sd.cList)
			assertEquals(1, stored(id).status);
		// Lecture 1201 belongs to the next chapter and keeps status 0.
		assertEquals(0, stored("1201").status);
		assertTrue(v.isFinishing());
		StudyBaseActivity o = started().get();
		// The first lecture reopens in VideoOnLineActivity, not NewVideoOnLineActivity.
		assertEquals(VideoOnLineActivity.class, o.getClass());
		header(o, "第1章 第1讲 课程介绍视频");
	}

	/** With auto-next on, a finished video records the end and opens the next lecture. */
	@Test
	public void finishedVideoMovesOnOnlyWithAutoNext() throws Exception {
		// The second account, so positions are keyed 10002:1201.
		signIn("lisi", "abc123");
		course();
		StudyBaseActivity v = tap("变量视频").get();
		int n = logs().size();
		// Calls the completion listener directly, as if playback had ended; with settingnext off
		// nothing opens.
		shadowOf(video(v)).getOnCompletionListener().onCompletion(null);
		assertNull(shadowOf(app()).getNextStartedActivity());
		app().settingnext = true;
		shadowOf(video(v)).getOnCompletionListener().onCompletion(null);
		header(started().get(), "第2章 第1讲 变量讲义");
		// Waits for both server calls: a new log and a position with meta 1.
		waitFor(() -> logs().size() >= n + 2 && pos("10002:1201").contains("\"meta\":1"));
		// Index n is the first log added after the count taken before completion.
		assertTrue(logs().get(n).contains("ii=1201") && logs().get(n).contains("at=1"));
	}
}
