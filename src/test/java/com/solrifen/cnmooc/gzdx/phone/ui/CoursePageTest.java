package com.solrifen.cnmooc.gzdx.phone.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnmooc.gzdx.phone.AppTestSupport;
import com.solrifen.cnmooc.gzdx.phone.LaucherActivity;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.db.DbHelper;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Chapter;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Section;
import com.solrifen.cnmooc.gzdx.phone.ui.study.NewVideoOnLineActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.study.PDFActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.test.TestActivity;
import com.solrifen.cnmooc.gzdx.phone.util.CustomDialog;
import com.solrifen.cnmooc.gzdx.phone.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoursePageTest extends AppTestSupport {
	/**
	 * The trailer url goes in as videoUrl, and later tests check it comes back as the player's
	 * "uid" extra.
	 */
	private static final String TRAILER = SERVER.url() + "files/trailer1.mp4";

	private static Intent course(String id, String session) {
		return new Intent().putExtra("courseId", id).putExtra("sessionId", session).putExtra("courseName", "程序设计基础")
				.putExtra("coverUrl", "files/cover1.jpg").putExtra("videoUrl", TRAILER);
	}

	private static void drain() {
		while (next() != null) {
		}
	}

	private static CourseMainActivity open(String id, String session) {
		drain();
		CourseMainActivity a = Robolectric.buildActivity(CourseMainActivity.class, course(id, session)).setup().get();
		// Any of the three end states stops the wait. Without it, assertions could run before the
		// reply arrives on the main looper.
		waitFor(() -> line(a).length() > 0 || a.failurelayout.getVisibility() == View.VISIBLE || a.isFinishing());
		return a;
	}

	private static CourseMainActivity open101() {
		return open("101", "1001");
	}

	private static String line(Activity a) {
		return ((TextView) a.findViewById(R.id.position_txt)).getText().toString();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.content_list);
	}

	/**
	 * The adapter builds the row view and the test clicks it, so no layout pass is needed. Row
	 * indexes follow the order in sd.list.
	 */
	private static void tap(Activity a, int row) {
		list(a).getAdapter().getView(row, null, list(a)).performClick();
	}

	private static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	private static Intent started(Class<?> c) {
		Intent i = next();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * LinkedHashMap keeps insertion order, so keySet lists chapters, sections and lectures
	 * depth-first, the same order as sd.list.
	 */
	private static Map<String, Object> stored(long uid) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Chapter c : new DbManager(app()).getChapters(uid, "101", "1001")) {
			m.put("chapter-" + c.chapterId, c);
			for (Section s : c.section) {
				m.put("section-" + s.sectionId, s);
				for (Lecture l : s.lectures) {
					m.put("lecture-" + l.lectureId, l);
				}
			}
		}
		return m;
	}

	/**
	 * Twelve entries is the full course 101 tree: 2 chapters, 3 sections and 7 lectures, which
	 * shows that checkUpdate has finished saving.
	 */
	private static void waitStored() {
		waitFor(() -> stored(userId()).size() == 12);
	}

	/**
	 * Reads the message view of the CustomDialog layout, so it only works when the latest dialog
	 * is a CustomDialog.
	 */
	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	// CourseInfoActivity: signed out it asks for a sign-in (result 27), signed in it opens the course.
	@Test
	public void courseInfoSignsInFirstOrOpensCourse() {
		Activity info = Robolectric.buildActivity(CourseInfoActivity.class, course("101", "1001")).setup().get();
		// When signed out, the info screen asks for sign-in with courseTag "1" and waits for a
		// result.
		Intent login = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("1", login.getStringExtra("courseTag"));
		UnifyLucherActivity s = signIn("1", "student", "123456");
		waitFor(() -> s.isFinishing());
		drain();
		// Robolectric does not return results between activities by itself, so the sign-in
		// screen's result is handed back by hand.
		shadowOf(info).receiveResult(login, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("101", started(CourseMainActivity.class).getStringExtra("courseId"));
		// Once signed in, a fresh info screen opens the course directly and passes the trailer url
		// along.
		Robolectric.buildActivity(CourseInfoActivity.class, course("101", "1001")).setup();
		assertEquals(TRAILER, started(CourseMainActivity.class).getStringExtra("videoUrl"));
	}

	// Online content: rows, app.sd tags in order, start line for a new student, tree and captions stored by checkUpdate.
	@Test
	public void onlineContentFillsRowsStudyDataAndDb() {
		signIn();
		CourseMainActivity a = open101();
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			types.append(list(a).getAdapter().getItemViewType(i));
		}
		// One digit per row: 0 for a chapter, 3 for a section and 1 for a lecture. For example,
		// "0311" is chapter u1, section l11, then two of its lectures.
		assertEquals("031113110311", types.toString());
		assertEquals(Arrays.asList("chapter-u1", "section-l11", "lecture-1101", "lecture-1102", "lecture-1103",
				"section-l12", "lecture-1104", "lecture-1105", "chapter-u2", "section-l21", "lecture-1201",
				"lecture-1202"), app().sd.list);
		Lecture l = app().sd.getLecture("lecture-1201");
		// Lecture 1201 is in the second chapter's first section, so its numbers are "2/1".
		assertEquals("2/1", l.chapterNo + "/" + l.sectionNo);
		assertEquals("开始学习:课程介绍视频", line(a));
		waitStored();
		assertEquals(app().sd.list, new ArrayList<String>(stored(userId()).keySet()));
		// Course 101's lecture 1101 has two caption rows in the subtitle table.
		assertEquals(2, DatabaseUtils.queryNumEntries(DbHelper.getInstance(app()).getWritableDatabase(),
				DbHelper.Table_Subtitle, DbHelper.ItemId + "=?", new String[] { "1101" }));
	}

	// A stored position shows as "继续学习:…" online, and offline the stored tree and "从…继续学习" show.
	@Test
	public void studiedPositionShowsOnlineAndOffline() {
		signIn("lisi", "abc123");
		CourseMainActivity a = open101();
		waitStored();
		// Row 11 is lecture-1202, which opens PDFActivity. Pausing that screen stores the study
		// position that the next open shows.
		tap(a, 11);
		Robolectric.buildActivity(PDFActivity.class, started(PDFActivity.class)).setup().pause();
		waitFor(() -> line(open101()).equals("继续学习:变量讲义"));
		// With no active network, CommonUtil.isNetworkAvilable is false, so the next open uses the
		// stored tree.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a = open101();
		// The stored tree gives the same 12 rows as online.
		assertEquals(12, list(a).getAdapter().getCount());
		assertTrue(line(a), line(a).matches("从.+继续学习"));
		a.findViewById(R.id.coursemain_continue).performClick();
		assertEquals("请检查网络连接!", ShadowToast.getTextOfLatestToast());
	}

	// Continue line and row taps open the study screen for each lecture type.
	@Test
	public void lecturesOpenByType() {
		signIn();
		CourseMainActivity a = open101();
		a.findViewById(R.id.coursemain_continue).performClick();
		started(NewVideoOnLineActivity.class);
		assertEquals("lecture-1101", app().sd.getCur());
		// Row 3 is lecture-1102 (PDF) and row 6 is lecture-1104 (test, withkey "0"). Each tap also
		// moves sd's current key.
		tap(a, 3);
		started(PDFActivity.class);
		assertEquals("lecture-1102", app().sd.getCur());
		tap(a, 6);
		Intent t = started(TestActivity.class);
		assertEquals("1104/0", t.getStringExtra("itemId") + "/" + t.getStringExtra("withkey"));
		tap(a, 7);
		// Row 7, lecture-1105, starts nothing and shows a CustomDialog that mentions a computer
		// instead.
		assertNull(next());
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertTrue(dialogText().contains("电脑"));
	}

	// A changed resource url marks the stored lecture updated and deletes its downloaded file.
	@Test
	public void changedResourceIsMarkedAndFileDeleted() throws Exception {
		signIn();
		CourseMainActivity a = open101();
		waitStored();
		File f = new File(FileUtil.DOWNLOAD_DIR + "d1102.pdf");
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile() || f.exists());
		Lecture lec = app().sd.getLecture("lecture-1102");
		// Status 3 with a real file stands for a finished download, so the later change can be
		// seen to delete it and reset it.
		lec.downStatus = 3;
		lec.filePath = f.getPath();
		a.updateLecture(lec);
		// The url change is undone in finally so that later tests see the original server data.
		SERVER.setItemUrl("1102", "files/d1102v2.pdf");
		try {
			open101();
			waitFor(() -> !f.exists());
			waitFor(() -> ((Lecture) stored(userId()).get("lecture-1102")).isUpdate == 1);
		} finally {
			SERVER.setItemUrl("1102", "files/d1102.pdf");
		}
		Lecture l = (Lecture) stored(userId()).get("lecture-1102");
		assertEquals(0, l.downStatus);
		assertEquals(SERVER.url() + "files/d1102v2.pdf", l.url);
		// Lecture 1101's url did not change, so it stays unmarked.
		assertEquals(0, ((Lecture) stored(userId()).get("lecture-1101")).isUpdate);
	}

	// Trailer: plays at once when mobile playing is allowed, else the CustomDialog asks first.
	@Test
	public void trailerPlaysOrAsksOffWifi() {
		signIn();
		CourseMainActivity a = open101();
		// settingwifi true lets the trailer play without asking. When it is false, the WiFi
		// dialog's positive button starts the same player.
		app().settingwifi = true;
		a.findViewById(R.id.video_pause_btn).performClick();
		assertEquals(TRAILER, started(VideoPlayActivity.class).getStringExtra("uid"));
		app().settingwifi = false;
		a.findViewById(R.id.video_pause_btn).performClick();
		assertNull(next());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(dialogText().contains("WiFi"));
		d.findViewById(R.id.dialog_positive).performClick();
		assertEquals(TRAILER, started(VideoPlayActivity.class).getStringExtra("uid"));
	}

	// Share: a chooser around ACTION_SEND with share()'s title and text.
	@Test
	public void shareOpensChooser() {
		signIn();
		CourseMainActivity a = open101();
		a.findViewById(R.id.sharelayout).performClick();
		Intent c = next();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("分享“XXXX”，邀请新朋友，好礼等你拿！", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("我是一个小青蛙"));
	}

	// Errors: no units gives "暂无课程信息"; a failed request shows failurelayout, where the bulk actions do nothing.
	@Test
	public void emptyCourseAndFailedRequestShowFailureLayout() throws Exception {
		signIn();
		// Course 102 has no units, so the page shows "暂无课程信息" and hides the continue line.
		CourseMainActivity a = open("102", "1002");
		assertEquals("暂无课程信息", a.textView.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.coursemain_continue).getVisibility());
		// Requests go through a closed proxy port, so the course request fails and the failure
		// layout shows with the on_failure_warn toast.
		a = unreachable(CoursePageTest::open101);
		assertEquals(View.VISIBLE, a.failurelayout.getVisibility());
		assertEquals(app().getString(R.string.on_failure_warn), ShadowToast.getTextOfLatestToast());
		// 全部下载 and 删除下载 confirmed with no content loaded do nothing.
		for (int id : new int[] { R.id.button1, R.id.coursemain_deleteall }) {
			a.findViewById(id).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Confirming both bulk actions leaves the result code at 0.
		assertEquals(0, shadowOf(a).getResultCode());
	}

	// Code 000003: the broadcast signs out, closes the page and opens LaucherActivity.
	@Test
	public void expiredSessionSignsOut() {
		signIn();
		// Removing the stored cookie means getCook returns "". The course request then ends with
		// the page finishing, the user id back to 0 and the launcher started.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("cookie").commit();
		CourseMainActivity a = open101();
		assertTrue(a.isFinishing());
		assertEquals(0, userId());
		started(LaucherActivity.class);
	}
}
