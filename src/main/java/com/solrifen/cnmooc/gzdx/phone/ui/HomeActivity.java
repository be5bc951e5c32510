/*
 * Hosts two fragments, the course list and settings, in one container. Tabs switch by showing one
 * fragment and hiding the other, never replacing them, so both keep their state. The activity
 * registers itself with the application on creation. sessionTimeOut only sends a broadcast with a
 * fixed action string; it does no logout itself.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.ui.home.MoreCourseFragment;
import com.solrifen.cnmooc.gzdx.phone.ui.home.SettingFragment;

/**
 * 主页: two tabs, the courses and the settings.
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {
	public ZhituApplication app;
	private Fragment courseFragment, settingFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		app = (ZhituApplication) getApplication();
		app.addActivity(this);
		// Recreated (rotation, process restore), the fragment manager has brought both tabs back.
		courseFragment = getSupportFragmentManager().findFragmentByTag("course");
		settingFragment = getSupportFragmentManager().findFragmentByTag("setting");
		// A null course fragment means first creation. Both fragments are then added under the
		// tags "course" and "setting", which must match the lookups above, and settings starts
		// hidden so the course tab shows first.
		if (courseFragment == null) {
			courseFragment = new MoreCourseFragment(
					MyPreference.getSpoc(PreferenceManager.getDefaultSharedPreferences(this)));
			settingFragment = new SettingFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.home_content, courseFragment, "course")
					.add(R.id.home_content, settingFragment, "setting").hide(settingFragment).commit();
		}
		findViewById(R.id.home_tab_course).setOnClickListener(this);
		findViewById(R.id.home_tab_setting).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view that is not the course tab counts as settings, which holds because the listener
		// is set only on these two tabs.
		boolean course = v.getId() == R.id.home_tab_course;
		getSupportFragmentManager().beginTransaction().show(course ? courseFragment : settingFragment)
				.hide(course ? settingFragment : courseFragment).commit();
	}

	/** 会话过期：退出登录并回到启动页 */
	public void sessionTimeOut() {
		sendBroadcast(new Intent("com.haodaxue.zhitu.phone.Session_Time_Out_Action"));
	}
}
