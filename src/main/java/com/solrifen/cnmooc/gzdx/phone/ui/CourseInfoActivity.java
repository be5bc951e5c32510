/*
 * Routes a course entry. A stored login user id other than 0 means signed in, so the incoming
 * intent is forwarded to the course page. Otherwise the sign-in launcher opens for a result, and
 * the course opens only if it returns result code 27.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.solrifen.cnmooc.gzdx.phone.MyPreference;

/**
 * 课程入口: signed in, opens the course page with the same extras; else signs in first
 * (result 27 from the sign-in page).
 */
public class CourseInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(this)) != 0) {
			openCourse();
		} else {
			Intent intent = new Intent(this, UnifyLucherActivity.class);
			intent.putExtra("courseTag", "1");
			// Only the result code is checked on return; the request code 27 is not compared.
			startActivityForResult(intent, 27);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including backing out of sign-in, closes this page without opening the
		// course.
		if (resultCode == 27) {
			openCourse();
		} else {
			finish();
		}
	}

	private void openCourse() {
		// Copying getIntent() keeps its action, data and extras, so the course page gets whatever
		// the caller sent; only the target class changes.
		Intent intent = new Intent(getIntent());
		intent.setClass(this, CourseMainActivity.class);
		startActivity(intent);
		// This page has no view of its own, so it finishes and Back does not return to it.
		finish();
	}
}
