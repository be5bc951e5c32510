package com.solrifen.cnmooc.gzdx.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.solrifen.cnmooc.gzdx.phone.db.DbHelper;
import com.solrifen.cnmooc.gzdx.phone.logic.download.DownloadManager;
import com.solrifen.cnmooc.gzdx.phone.service.DownloadService;
import com.solrifen.cnmooc.gzdx.phone.ui.UnifyLucherActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Base of the tests: starts the stand-in server once and points the app at it; helpers to wait
 * and to sign in. Each test gets a new Application, so the app's process-wide singletons are
 * dropped before it.
 */
public abstract class AppTestSupport {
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

	@Before
	public void dropSingletons() {
		ReflectionHelpers.setStaticField(DbHelper.class, "db", null);
		ReflectionHelpers.setStaticField(DownloadService.class, "managers", new HashMap<Long, DownloadManager>());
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

	/** Runs r with the app's requests sent through a closed port, so they fail. */
	public static <T> T unreachable(Supplier<T> r) throws IOException {
		ServerSocket dead = new ServerSocket(0);
		dead.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", dead.getLocalPort() + "");
		System.setProperty("http.nonProxyHosts", "");
		try {
			return r.get();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}

	public static ZhituApplication app() {
		return (ZhituApplication) RuntimeEnvironment.getApplication();
	}

	public static long userId() {
		return MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(app()));
	}

	/** Opens the sign-in screen, waits for the schools and signs in with the given account. */
	public static UnifyLucherActivity signIn(String courseTag, String account, String password) {
		UnifyLucherActivity a = Robolectric
				.buildActivity(UnifyLucherActivity.class, new Intent().putExtra("courseTag", courseTag)).setup().get();
		waitFor(() -> app().schools.size() > 0);
		((EditText) a.findViewById(R.id.editText2)).setText(account);
		((EditText) a.findViewById(R.id.editText3)).setText(password);
		a.findViewById(R.id.stu_login_btn).performClick();
		return a;
	}

	public static void signIn(String account, String password) {
		signIn("0", account, password);
		waitFor(() -> userId() != 0);
	}

	/** The stand-in's student (10001); tests that store study positions sign in as lisi (10002). */
	public static void signIn() {
		signIn("student", "123456");
	}
}
