/*
 * Drives lecture downloads on the course page under Robolectric against SERVER. It covers starting
 * a row's download, its popup menu, the download-all and delete-all dialogs, the settings wifi
 * switch, backing up the list on destroy, and a download the server refuses. Before each test the
 * download directory is emptied, a user signs in and CourseMainActivity opens for course 101,
 * session 1001. Helpers read lecture state from three places: the app's cached lectures, the
 * activity's DownloadManager and the database. Saved files are compared byte for byte with what
 * the server sends. Background downloads are awaited with waitFor, or with a short sleep and then
 * a drain of the main looper.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.lidroid.xutils.http.HttpHandler.State;
import com.solrifen.cnmooc.gzdx.phone.AppTestSupport;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.logic.download.DownloadManager;
import com.solrifen.cnmooc.gzdx.phone.service.DownloadService;
import com.solrifen.cnmooc.gzdx.phone.ui.study.NewVideoOffLineActivity;
import com.solrifen.cnmooc.gzdx.phone.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {
	/**
	 * IDS and ROWS are parallel arrays: a lecture's list position is the ROWS entry at its index
	 * in IDS, so "1104" at index 3 is row 6.
	 */
	private static final String[] IDS = { "1101", "1102", "1103", "1104", "1105", "1201", "1202" };
	private static final int[] ROWS = { 2, 3, 4, 6, 7, 10, 11 };
	private ActivityController<CourseMainActivity> ctl;
	private CourseMainActivity a;

	@Before
	public void openCourse() {
		// Starts every test from an empty directory, so the delete-all check can count files.
		// listFiles returns null when the directory is missing, and the loop guards against that.
		File[] old = new File(FileUtil.DOWNLOAD_DIR).listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		signIn();
		open();
	}

	private void open() {
		ctl = Robolectric.buildActivity(CourseMainActivity.class, new Intent().putExtra("courseId", "101")
				.putExtra("sessionId", "1001").putExtra("courseName", "C").putExtra("coverUrl", "files/cover1.jpg")
				.putExtra("videoUrl", "")).setup();
		a = ctl.get();
		// Tests start only once the database reports lecture 1202 under unit u2 and lecture l21
		// for this user.
		waitFor(() -> new DbManager(app()).isExistLecture(userId(), "101", "1001", "u2", "l21", "1202"));
	}

	private Lecture lec(String id) {
		// Returns the in-memory Lecture the app caches under "lecture-" plus the id; downloads
		// update its downStatus and filePath.
		return app().sd.getLecture("lecture-" + id);
	}

	/**
	 * True only when every given id has downStatus 3, the finished state; with no ids it is true.
	 */
	private boolean done(String... ids) {
		for (String id : ids) {
			if (lec(id).downStatus != 3) {
				return false;
			}
		}
		return true;
	}

	private int row(String id) {
		// An id missing from IDS gives indexOf -1 and an ArrayIndexOutOfBoundsException.
		return ROWS[Arrays.asList(IDS).indexOf(id)];
	}

	private Button button(String id) {
		ListView lv = a.findViewById(R.id.content_list);
		// Builds a fresh row view from the adapter, so the button text reflects current adapter
		// state even when the row is off screen.
		return lv.getAdapter().getView(row(id), null, lv).findViewById(R.id.lecture_download);
	}

	/**
	 * Fills a blank Lecture from the database for the signed-in user, separate from the cache, to
	 * check what was persisted.
	 */
	private Lecture stored(String id) {
		Lecture l = new Lecture();
		l.lectureId = id;
		new DbManager(app()).fillLectureDownload(userId(), l);
		return l;
	}

	private static void sleep() throws Exception {
		// A fixed wall-clock pause lets download threads make progress before posted UI work is
		// drained.
		Thread.sleep(300);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> menu() {
		// Also asserts that the popup is showing, so pick() fails when the menu never opened.
		assertTrue(((PopupWindow) ReflectionHelpers.getField(a.mPopMenu, "popupWindow")).isShowing());
		ListView lv = ReflectionHelpers.getField(a.mPopMenu, "listView");
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			items.add((String) lv.getAdapter().getItem(i));
		}
		return items;
	}

	private void pick(String item) {
		ListView lv = ReflectionHelpers.getField(a.mPopMenu, "listView");
		// An item not in the menu gives -1, and getView then fails.
		int i = menu().indexOf(item);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	private void confirm(int buttonId) {
		a.findViewById(buttonId).performClick();
		idle();
		// The first idle lets the dialog appear. After the positive click only one posted task
		// runs, which is the step the confirmation triggers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private static byte[] served(String name) throws Exception {
		// Expected bytes come straight from the server's files path, independent of the app's
		// download code.
		try (InputStream in = new URL(SERVER.url() + "files/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	// Job 1: a row's download control fetches the lecture, stores downStatus 3 + path, and opens it offline.
	@Test
	public void downloadedLectureOpensOffline() throws Exception {
		button("1101").performClick();
		waitFor(() -> done("1101"));
		String path = lec("1101").filePath;
		assertTrue(path.startsWith(FileUtil.DOWNLOAD_DIR));
		assertArrayEquals(served("v1101.mp4"), Files.readAllBytes(new File(path).toPath()));
		assertEquals(3, stored("1101").downStatus);
		assertEquals(path, stored("1101").filePath);
		assertEquals("已下载", button("1101").getText().toString());
		ListView lv = a.findViewById(R.id.content_list);
		// Tapping a downloaded lecture's row must start NewVideoOffLineActivity, and its VideoView
		// must get the saved path.
		lv.getAdapter().getView(row("1101"), null, lv).performClick();
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(NewVideoOffLineActivity.class.getName(), next.getComponent().getClassName());
		VideoView vv = Robolectric.buildActivity(NewVideoOffLineActivity.class, next).setup().get()
				.findViewById(R.id.video_view);
		assertEquals(path, shadowOf(vv).getVideoPath());
	}

	// Job 2: the menu of a download in progress pauses, resumes to completion and clears.
	@Test
	public void popMenuPausesResumesAndClears() throws Exception {
		button("1102").performClick();
		sleep();
		// A second click while the download is running opens the menu instead of starting another
		// download.
		button("1102").performClick();
		assertEquals(Arrays.asList("清除", "暂停"), menu());
		pick("暂停");
		sleep();
		idle();
		assertEquals(State.STOPPED, a.downloadManager.getDownloadInfo("1102").state);
		assertEquals("已暂停", button("1102").getText().toString());
		button("1102").performClick();
		assertEquals(Arrays.asList("清除", "继续"), menu());
		pick("继续");
		waitFor(() -> done("1102"));
		assertArrayEquals(served("d1102.pdf"), Files.readAllBytes(new File(lec("1102").filePath).toPath()));

		// A second lecture is cleared mid-download: its partial file must vanish, the manager must
		// forget it, and the button returns to 下载.
		button("1103").performClick();
		sleep();
		button("1103").performClick();
		String path = a.downloadManager.getDownloadInfo("1103").fileSavePath;
		assertTrue(new File(path).exists());
		pick("清除");
		idle();
		assertFalse(new File(path).exists());
		assertNull(a.downloadManager.getDownloadInfo("1103"));
		assertEquals("下载", button("1103").getText().toString());
	}

	// Job 3: 全部下载 queues every video, document and audio lecture not yet downloaded.
	@Test
	public void downloadAllQueuesTheRest() throws Exception {
		button("1101").performClick();
		waitFor(() -> done("1101"));
		// button1 is the download-all control; its confirmation sets RESULT_OK on the activity.
		confirm(R.id.button1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		DownloadManager dm = a.downloadManager;
		for (String id : IDS) {
			// Exactly 1102, 1103, 1201 and 1202 must be queued: 1101 is already done, and 1104 and
			// 1105 must get no entry. The id is the assertion message, so it names the lecture
			// that failed.
			assertEquals(id, Arrays.asList("1102", "1103", "1201", "1202").contains(id), dm.getDownloadInfo(id) != null);
		}
		waitFor(() -> done("1102", "1103", "1201", "1202"));
	}

	// Job 4: 删除下载 removes every downloaded file of the course and clears the DB state.
	@Test
	public void deleteAllRemovesFilesAndState() throws Exception {
		// Downloads everything first so that delete-all has files and database rows to clear.
		confirm(R.id.button1);
		waitFor(() -> done("1101", "1102", "1103", "1201", "1202"));
		assertEquals(3, stored("1202").downStatus);
		confirm(R.id.coursemain_deleteall);
		assertEquals(0, new File(FileUtil.DOWNLOAD_DIR).list().length);
		for (String id : IDS) {
			// All seven ids are checked, including those never downloaded.
			assertEquals(0, stored(id).downStatus);
			assertTrue(TextUtils.isEmpty(stored(id).filePath));
		}
		assertEquals("下载", button("1101").getText().toString());
	}

	// Job 5: the settings wifi switch stops every download and records it as paused.
	@Test
	public void wifiSwitchStopsAllDownloads() throws Exception {
		// HomeActivity's switch acts on the same downloads that the course page started.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		button("1101").performClick();
		button("1102").performClick();
		home.findViewById(R.id.wifiswitchbtn).performClick();
		sleep();
		idle();
		for (String id : new String[] { "1101", "1102" }) {
			assertEquals(State.STOPPED, a.downloadManager.getDownloadInfo(id).state);
			// downStatus 2 is what the database records for a download stopped this way.
			assertEquals(2, stored(id).downStatus);
		}
	}

	// Job 5: leaving the course page backs up the list; a restarted manager finds it paused and logs it.
	@Test
	public void destroyBacksUpTheList() throws Exception {
		button("1102").performClick();
		ctl.pause().stop().destroy();
		// Emptying the static managers map makes getDownloadManager build a new manager, which
		// must recover 1102 from the backup.
		ReflectionHelpers.setStaticField(DownloadService.class, "managers", new HashMap<Long, DownloadManager>());
		DownloadManager dm = DownloadService.getDownloadManager(app(), userId());
		assertEquals(State.STOPPED, dm.getDownloadInfo("1102").state);
		// The save path is DOWNLOAD_DIR plus courseId_lectureId plus the file's extension, for
		// example 101_1102.pdf.
		assertEquals(FileUtil.DOWNLOAD_DIR + "101_1102.pdf", dm.getDownloadInfo("1102").fileSavePath);
		ShadowLog.clear();
		dm.printDownloadList();
		assertTrue(ShadowLog.getLogsForTag("DownloadManager").get(1).msg.contains("lectureId= 1102"));
		// Lets leftover background work and posted tasks run before the test ends.
		sleep();
		idle();
	}

	// Error path: a download the server refuses is shown paused and offers 清除 / 继续.
	@Test
	public void failedDownloadShowsPaused() {
		// The lecture list is loaded while 1201 points at the bare files/ path, so its download is
		// refused. The finally block restores the URL even if open fails.
		SERVER.setItemUrl("1201", "files/");
		try {
			open();
		} finally {
			SERVER.setItemUrl("1201", "files/v1201.mp4");
		}
		button("1201").performClick();
		waitFor(() -> a.downloadManager.getDownloadInfo("1201").state == State.FAILURE);
		// A FAILURE state is shown with the same 已暂停 label as a paused download.
		assertEquals("已暂停", button("1201").getText().toString());
		button("1201").performClick();
		assertEquals(Arrays.asList("清除", "继续"), menu());
	}
}
