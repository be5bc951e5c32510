package com.solrifen.cnmooc.gzdx.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.solrifen.cnmooc.gzdx.phone.ui.UnifyLucherActivity;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the stand-in server once and points the app at it; helpers to wait and to sign in. */
public class AppTestSupport {
	public static final StubServer SERVER = startServer();

	private static StubServer startServer() {
		try {
			StubServer server = StubServer.start(0);
			System.setProperty("zhitu.server", server.url());
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until cond holds (replies come from worker threads), at most 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		Assert.fail("timed out");
	}

	public static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}

	public static long userId() {
		return MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(app()));
	}

	/** Signs in through the sign-in screen as the stand-in's student. */
	public static UnifyLucherActivity signIn(String courseTag, String password) {
		UnifyLucherActivity a = Robolectric
				.buildActivity(UnifyLucherActivity.class, new Intent().putExtra("courseTag", courseTag)).setup().get();
		waitFor(() -> app().schools.size() > 0);
		((EditText) a.findViewById(R.id.editText2)).setText("student");
		((EditText) a.findViewById(R.id.editText3)).setText(password);
		a.findViewById(R.id.stu_login_btn).performClick();
		return a;
	}

	public static void signIn() {
		signIn("0", "123456");
		waitFor(() -> userId() != 0);
	}
}
