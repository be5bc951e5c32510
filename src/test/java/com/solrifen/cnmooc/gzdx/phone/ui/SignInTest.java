/*
 * Drives the app's sign-in flow under Robolectric against the test server. The launcher chooses
 * between the sign-in screen and HomeActivity by whether a login is stored. The sign-in screen
 * picks a school through SchoolActivity, and a good login keeps the user and a session cookie.
 * Started activities are read off the application's shadow queue, which pops them, so each test
 * takes the intents it checks in order, and assertNull(started()) means nothing further was
 * launched. signIn, userId, waitFor, app and SERVER are inherited from AppTestSupport.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solrifen.cnmooc.gzdx.phone.AppTestSupport;
import com.solrifen.cnmooc.gzdx.phone.LaucherActivity;
import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

	/**
	 * Pops the next started intent from the shadow application, or returns null when none is
	 * queued; each call consumes one, so a later call sees the following start.
	 */
	private static Intent started() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Peeks rather than pops while waiting, so the intent stays queued until started() takes it;
	 * used where the start follows background work and has not happened yet when the call returns.
	 */
	private static Intent waitStarted() {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return started();
	}

	/**
	 * setup() runs the launcher through create, start and resume, so any start it makes on launch
	 * is already queued or pending afterwards.
	 */
	private static Activity launch(Intent i) {
		return Robolectric.buildActivity(LaucherActivity.class, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sends course.learn with the given Cookie header straight to the server, outside the app, and
	 * returns the reply's code, so a "000000" shows the server accepts that cookie as a live
	 * session.
	 */
	private static String learnCode(String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER.url()).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.getOutputStream().write("cmd=course.learn&course=101&session=1001".getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("code");
	}

	// Launch signed out: categories filled, then the sign-in screen with courseTag "0".
	@Test
	public void launchSignedOutOpensSignIn() {
		Activity l = launch(new Intent());
		// The launcher starts the sign-in screen only after its loading work, hence the wait; the
		// categories are checked after it because they are filled by then.
		Intent i = waitStarted();
		assertEquals(UnifyLucherActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("0", i.getStringExtra("courseTag"));
		assertEquals(3, app().categoryList.size());
		assertEquals("01", app().categoryList.get(0).id);
		assertEquals("工学", app().categoryList.get(0).name);
		assertTrue(l.isFinishing());
	}

	// Launch signed in opens HomeActivity.
	@Test
	public void launchSignedInOpensHome() {
		signIn();
		// Pops whatever signIn() queued, so the next intent checked is the launcher's own.
		started();
		launch(new Intent());
		assertEquals(HomeActivity.class.getName(), waitStarted().getComponent().getClassName());
	}

	// School line opens SchoolActivity; a tap returns 99 with name/url and the name shows.
	@Test
	public void schoolListChoosesSchool() {
		UnifyLucherActivity a = Robolectric.buildActivity(UnifyLucherActivity.class,
				new Intent().putExtra("courseTag", "0")).setup().get();
		// Schools load in the background; the click waits for both so the picker has rows to show.
		waitFor(() -> app().schools.size() == 2);
		a.findViewById(R.id.textView2).performClick();
		// The picker is started for a result, so its intent sits in the for-result queue; the same
		// intent is handed back to receiveResult below.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(SchoolActivity.class.getName(), i.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(SchoolActivity.class, i).setup().get();
		ListView list = (ListView) s.findViewById(R.id.school_listview);
		// Position 1 is the second school in the list, whose name and url come back in the result.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(99, shadowOf(s).getResultCode());
		Intent r = shadowOf(s).getResultIntent();
		assertEquals("示例大学", r.getStringExtra("name"));
		assertEquals(SERVER.url(), r.getStringExtra("url"));
		assertTrue(s.isFinishing());
		// Delivers the picker's result to the sign-in screen by hand, with the request intent and
		// code 99, so the screen's result handling runs.
		shadowOf(a).receiveResult(i, 99, r);
		assertEquals("示例大学", text(a, R.id.textView2));
	}

	// Empty account or password, and a wrong password, give a toast and no sign-in.
	@Test
	public void badSignInShowsMessage() {
		// The first argument is the courseTag. Empty fields are refused without a request, so
		// those toasts are checked at once, while a wrong password needs a server round trip,
		// hence waitFor.
		signIn("0", "student", "");
		assertEquals("请输入帐号或密码", ShadowToast.getTextOfLatestToast());
		signIn("0", "", "123456");
		assertEquals("请输入帐号或密码", ShadowToast.getTextOfLatestToast());
		signIn("0", "student", "bad");
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, userId());
	}

	// Right sign-in stores the login and the session cookie and opens HomeActivity.
	@Test
	public void signInStoresLoginAndOpensHome() throws Exception {
		Activity a = signIn("0", "student", "123456");
		// The login is stored in the background, and userId() stays 0 until then.
		waitFor(() -> userId() != 0);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals(10001, userId());
		assertEquals(1, MyPreference.getLoginType(p));
		assertEquals("张三", MyPreference.getLoginUserName(p));
		assertEquals("贵州大学", MyPreference.getSchoolName(p));
		assertEquals(SERVER.url(), MyPreference.getSchoolUrl(p));
		assertEquals(0, MyPreference.getSpoc(p));
		String cookie = CookUtil.getCook(app());
		assertTrue(cookie.length() > 0);
		// The cookie the app kept must still be accepted by the server, not merely stored.
		assertEquals("000000", learnCode(cookie));
		assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	// From a course page (courseTag "1") sign-in returns 27, also when the schools are not yet loaded.
	@Test
	public void courseSignInReturns27() {
		Activity a = Robolectric.buildActivity(UnifyLucherActivity.class, new Intent().putExtra("courseTag", "1"))
				.setup().get();
		waitFor(() -> app().schools.size() > 0);
		// Waiting for the load first means it cannot refill the list after it is cleared.
		app().schools.clear();
		((TextView) a.findViewById(R.id.editText2)).setText("lisi");
		((TextView) a.findViewById(R.id.editText3)).setText("abc123");
		a.findViewById(R.id.stu_login_btn).performClick();
		// The second account's id, 10002, against 10001 for the default account.
		waitFor(() -> userId() == 10002);
		assertEquals(27, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		// A course-page sign-in ends with a result, so no new activity is queued.
		assertNull(started());
	}

	// A new sign-in screen shows the remembered account, password and school.
	@Test
	public void rememberedSignInFillsScreen() {
		// Reads the stored login on create, so no waiting is needed here.
		signIn();
		Activity a = Robolectric.buildActivity(UnifyLucherActivity.class, new Intent().putExtra("courseTag", "0"))
				.setup().get();
		assertEquals("student", text(a, R.id.editText2));
		assertEquals("123456", text(a, R.id.editText3));
		assertEquals("贵州大学", text(a, R.id.textView2));
	}

	// Back button and back key open LaucherActivity with coursedetails, which finishes.
	@Test
	public void backReturnsToLauncherWhichFinishes() {
		Activity a = Robolectric.buildActivity(UnifyLucherActivity.class, new Intent().putExtra("courseTag", "1"))
				.setup().get();
		a.findViewById(R.id.back).performClick();
		Intent i = started();
		assertEquals(LaucherActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("coursedetails"));
		assertTrue(a.isFinishing());
		Activity b = Robolectric.buildActivity(UnifyLucherActivity.class, new Intent().putExtra("courseTag", "0"))
				.setup().get();
		// The back key takes the same path as the back button, carrying this screen's own
		// courseTag "0".
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		i = started();
		assertEquals("0", i.getStringExtra("coursedetails"));
		assertTrue(b.isFinishing());
		// Fed the coursedetails intent, the launcher finishes at once without starting anything.
		Activity l = launch(i);
		assertTrue(l.isFinishing());
		assertNull(started());
	}
}
