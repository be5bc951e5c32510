/*
 * Drives the launcher, home, category and settings screens under Robolectric against SERVER. Most
 * tests reach HomeActivity through homeIntent. It starts LaucherActivity and waits for three
 * categories, then signs in and captures the Intent the app starts for HomeActivity, which is then
 * replayed into a built activity. started() pops the app's started Intents until one for the
 * wanted class appears. pull() fakes a vertical drag on the pull-to-refresh view, and idle(ms)
 * advances the main looper's clock. The tests check list rows, the extras of Intents sent on taps,
 * toasts, sign-out on an expired session, and saved switch settings.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrifen.cnmooc.gzdx.phone.AppTestSupport;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.LaucherActivity;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.widget.SwitchButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	/**
	 * A one-element array holds the match, because the lambda can only capture effectively final
	 * locals. Every non-matching Intent popped while searching is lost, so a later started() call
	 * cannot find it.
	 */
	private static Intent started(Class<?> c) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Intent homeIntent(String account, String password) {
		Robolectric.buildActivity(LaucherActivity.class).setup();
		// The categories must be loaded before signing in, which also proves that the launcher
		// fetched them.
		waitFor(() -> app().categoryList.size() == 3);
		signIn(account, password);
		return started(HomeActivity.class);
	}

	private static HomeActivity home(String account, String password) {
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, homeIntent(account, password)).setup().get();
		// Five rows is the first page of recommended courses.
		waitFor(() -> list(h, R.id.my_course_listview).getCount() == 5);
		return h;
	}

	private static AbsListView list(Activity a, int id) {
		return (AbsListView) a.findViewById(id);
	}

	private static String text(AbsListView l, int pos, int id) {
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	private static void tap(AbsListView l, int pos) {
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
	}

	private static void idle(int ms) {
		// Runs the tasks due within the next ms milliseconds, including delayed ones, not just
		// those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void pull(View v, int dy) {
		// Touches start at the view's centre: down, a move of a quarter of dy, a move of the full
		// dy, then up. With dy -200 the y values are y, y-50, y-200 and y-200. A negative dy drags
		// up to load more, and a positive one drags down to refresh.
		int x = v.getWidth() / 2, y = v.getHeight() / 2;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dy / 4 },
				{ MotionEvent.ACTION_MOVE, dy }, { MotionEvent.ACTION_UP, dy } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], x, y + e[1], 0));
		}
		// 600 ms gives the pull-to-refresh view time to finish its reaction after the release.
		idle(600);
	}

	// HomeActivity shows the course tab, the setting tab on its button, and back.
	@Test
	public void twoTabs() {
		HomeActivity h = home("student", "123456");
		assertTrue(h.findViewById(R.id.my_course_listview).isShown());
		// button1 is on the settings tab, so it stays hidden while the course tab shows.
		assertFalse(h.findViewById(R.id.button1).isShown());
		h.findViewById(R.id.home_tab_setting).performClick();
		idle(10);
		assertTrue(h.findViewById(R.id.button1).isShown());
		assertFalse(h.findViewById(R.id.my_course_listview).isShown());
		h.findViewById(R.id.home_tab_course).performClick();
		idle(10);
		assertTrue(h.findViewById(R.id.my_course_listview).isShown());
	}

	// The recommend list shows course.recommend rows, the next page on pull up; a tap opens
	// CourseInfoActivity with the course.
	@Test
	public void recommendedRowsAndTap() {
		HomeActivity h = home("student", "123456");
		AbsListView l = list(h, R.id.my_course_listview);
		assertEquals("程序设计基础", text(l, 0, R.id.course_name));
		assertEquals("王老师", text(l, 0, R.id.course_teacher));
		assertEquals("贵州大学", text(l, 0, R.id.course_school));
		assertEquals("数据库原理", text(l, 3, R.id.course_name));
		// Pull up only loads a page once the list shows its last row, so the last of the five rows
		// is selected first.
		l.setSelection(4);
		idle(10);
		pull(h.findViewById(R.id.mycourse_pull_refresh_view), -200);
		waitFor(() -> l.getCount() == 6);
		assertEquals("高等数学", text(l, 5, R.id.course_name));
		View cover = l.getAdapter().getView(1, null, l).findViewById(R.id.course_cover);
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) cover)
				.startsWith(Constants.Http_HaoDaXue + "files/cover2.jpg"));
		tap(l, 1);
		Intent i = started(CourseInfoActivity.class);
		assertEquals("102", i.getStringExtra("courseId"));
		assertEquals("1002", i.getStringExtra("sessionId"));
		assertEquals("数据结构", i.getStringExtra("courseName"));
		assertEquals("files/cover2.jpg", i.getStringExtra("coverUrl"));
		// The trailer URL is made absolute against the server, while coverUrl stays relative.
		assertEquals(SERVER.url() + "files/trailer2.mp4", i.getStringExtra("videoUrl"));
	}

	// The category tab shows app.categoryList; a tap opens CategoryInfoActivity with the login's spoc, also
	// once the screen is recreated.
	@Test
	public void categoryGridAndTap() {
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, homeIntent("lisi", "abc123")).setup();
		HomeActivity h = c.get();
		h.findViewById(R.id.courseinfo_category_btn).performClick();
		AbsListView g = list(h, R.id.parentcotegory);
		assertTrue(g.isShown());
		assertFalse(h.findViewById(R.id.my_course_listview).isShown());
		assertEquals(3, g.getCount());
		assertEquals("理学", text(g, 1, R.id.category_name));
		tap(g, 1);
		Intent i = started(CategoryInfoActivity.class);
		assertEquals("理学", i.getStringExtra("titlename"));
		assertEquals("02", i.getStringExtra("categoryid"));
		// The login lisi carries spoc 1. Tapping again after recreate() checks that the value
		// survives the activity being rebuilt.
		assertEquals(1, i.getIntExtra("spoc", -1));
		tap(list(c.recreate().get(), R.id.parentcotegory), 1);
		assertEquals(1, started(CategoryInfoActivity.class).getIntExtra("spoc", -1));
	}

	// A category pages five at a time on pull up (a failed pull asks for the same page again), then has no
	// more; pull down and an empty category.
	@Test
	public void categoryPagesOnPull() throws Exception {
		Activity a = Robolectric.buildActivity(CategoryInfoActivity.class, new Intent()
				.putExtra("titlename", "工学").putExtra("categoryid", "01").putExtra("spoc", 0)).setup().get();
		AbsListView l = list(a, R.id.my_course_listview);
		View p = a.findViewById(R.id.mycourse_pull_refresh_view);
		waitFor(() -> l.getCount() == 5);
		assertEquals("工学", ((TextView) a.findViewById(R.id.titleid)).getText().toString());
		pull(p, -200);
		// A pull that is not at the end of the list only scrolls, and no new page arrives.
		assertTrue(l.getFirstVisiblePosition() > 0);
		l.setSelection(4);
		idle(10);
		// Inside unreachable, the pull must end in the on_failure_warn toast rather than in new
		// rows.
		unreachable(() -> {
			pull(p, -200);
			waitFor(() -> app().getString(R.string.on_failure_warn).equals(ShadowToast.getTextOfLatestToast()));
			return null;
		});
		pull(p, -200);
		waitFor(() -> l.getCount() == 6);
		assertEquals("软件工程", text(l, 5, R.id.course_name));
		l.setSelection(5);
		idle(10);
		pull(p, -200);
		// After the sixth course the next pull reports no more courses, and the count stays at
		// six.
		assertEquals("无更多课程~", ShadowToast.getTextOfLatestToast());
		assertEquals(6, l.getCount());
		l.setSelection(0);
		idle(10);
		pull(p, 200);
		assertEquals("没有最新的课程", ShadowToast.getTextOfLatestToast());
		tap(l, 5);
		assertEquals("106", started(CourseInfoActivity.class).getStringExtra("courseId"));
		// Category 03 is opened without a spoc extra and has no courses, so the empty layout
		// replaces the list.
		Activity e = Robolectric.buildActivity(CategoryInfoActivity.class, new Intent()
				.putExtra("titlename", "文学").putExtra("categoryid", "03")).setup().get();
		waitFor(() -> e.findViewById(R.id.no_course_layout).isShown());
		assertFalse(e.findViewById(R.id.my_course_listview).isShown());
	}

	// Leaving the home or a category before its course list arrives: the reply finds the screen gone.
	@Test
	public void leavingBeforeTheListArrives() throws Exception {
		Intent hi = homeIntent("student", "123456");
		synchronized (SERVER) { // the stand-in answers once this is left
			Robolectric.buildActivity(HomeActivity.class, hi).setup().destroy();
			Robolectric.buildActivity(CategoryInfoActivity.class, new Intent().putExtra("titlename", "工学")
					.putExtra("categoryid", "01")).setup().destroy();
		}
		// Once the monitor is released, the replies arrive and the looper delivers them to
		// destroyed screens; the test passes if nothing throws.
		Thread.sleep(300);
		idle(10);
	}

	// Offline the home list stays empty and a category tap asks for the network.
	@Test
	public void offlineHome() {
		Intent hi = homeIntent("student", "123456");
		// The network is removed only after homeIntent, so signing in still reached the server.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class, hi).setup().get();
		idle(500);
		assertEquals(0, list(h, R.id.my_course_listview).getCount());
		// Pops every Intent already started, so the final assertNull sees only what the category
		// tap started.
		while (shadowOf(app()).getNextStartedActivity() != null) {
		}
		tap(list(h, R.id.parentcotegory), 0);
		assertEquals("请检查网络连接!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	// sessionTimeOut, and a 000003 reply's broadcast, sign out, close the screens and open LaucherActivity.
	@Test
	public void sessionExpiry() {
		HomeActivity h = home("student", "123456");
		h.sessionTimeOut();
		// userId() returning 0 means signed out.
		waitFor(() -> userId() == 0);
		assertTrue(h.isFinishing());
		started(LaucherActivity.class);
		HomeActivity h2 = home("student", "123456");
		// Replaces the saved cookie with a session the server does not know, so the next request
		// gets the expiry reply.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("cookie", "JSESSIONID=expired").commit();
		tap(list(h2, R.id.my_course_listview), 0);
		// Each screen is built from the Intent its predecessor started; the CourseMainActivity's
		// request is the one the server refuses.
		Robolectric.buildActivity(CourseInfoActivity.class, started(CourseInfoActivity.class)).setup();
		Activity c = Robolectric.buildActivity(CourseMainActivity.class, started(CourseMainActivity.class)).setup().get();
		waitFor(() -> userId() == 0);
		assertTrue(h2.isFinishing());
		assertTrue(c.isFinishing());
		started(LaucherActivity.class);
	}

	// The switches set app.settingnext/settingwifi, are saved and come back on the next start.
	@Test
	public void settingSwitches() {
		HomeActivity h = home("student", "123456");
		SwitchButton next = (SwitchButton) h.findViewById(R.id.nextswitchbtn);
		SwitchButton wifi = (SwitchButton) h.findViewById(R.id.wifiswitchbtn);
		assertFalse(next.isChecked() || wifi.isChecked());
		next.performClick();
		wifi.performClick();
		assertTrue(app().settingnext && app().settingwifi);
		// Clearing the in-memory flag before building a new HomeActivity shows that both switches
		// and settingwifi are restored from saved settings.
		app().settingwifi = false;
		HomeActivity h2 = Robolectric.buildActivity(HomeActivity.class).setup().get();
		next = (SwitchButton) h2.findViewById(R.id.nextswitchbtn);
		wifi = (SwitchButton) h2.findViewById(R.id.wifiswitchbtn);
		assertTrue(next.isChecked() && wifi.isChecked() && app().settingwifi);
		next.performClick();
		assertFalse(app().settingnext);
	}

	// About opens AboutActivity, rate opens its URL, 退出 after confirming signs out to LaucherActivity.
	@Test
	public void settingRowsAndLogout() {
		HomeActivity h = home("student", "123456");
		h.findViewById(R.id.home_tab_setting).performClick();
		h.findViewById(R.id.about_layout).performClick();
		started(AboutActivity.class);
		h.findViewById(R.id.dianzanlayout).performClick();
		Intent v = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, v.getAction());
		assertEquals("http://zhushou.360.cn/detail/index/soft_id/928405", v.getDataString());
		// The logout label shows the signed-in user's name in parentheses.
		assertEquals("(张三)  退出", ((TextView) h.findViewById(R.id.button1)).getText().toString());
		h.findViewById(R.id.button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(0, userId());
		// Signing out also empties the cached categories.
		assertTrue(app().categoryList.isEmpty());
		assertTrue(h.isFinishing());
		started(LaucherActivity.class);
	}
}
