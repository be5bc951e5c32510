package com.solrifen.cnmooc.gzdx.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start driver, not a test (the README's start command runs it): launches LaucherActivity
 * under Robolectric, the Android host here, against the stand-in server (started in this run
 * unless -Dzhitu.server names one), and prints the name and visible texts of each screen it
 * reaches, following the screens the app itself opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		if (System.getProperty("zhitu.server") == null) {
			System.out.println("stand-in server: " + AppTestSupport.SERVER.url());
		}
		Activity screen = Robolectric.buildActivity(LaucherActivity.class).setup().get();
		for (int i = 0; i < 10 && screen != null; i++) {
			settle();
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			if (!AppTestSupport.app().schools.isEmpty()) {
				System.out.println("schools: " + AppTestSupport.app().schools.get(0).schoolName + " ...");
			}
			Intent next = shadowOf(AppTestSupport.app()).getNextStartedActivity();
			screen = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
							.setup().get();
		}
	}

	/** Lets the server's replies arrive (about two seconds). */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
