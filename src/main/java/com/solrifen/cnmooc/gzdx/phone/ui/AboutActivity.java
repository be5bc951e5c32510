/*
 * Shows the app name and the installed version name, read from the package manager.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.solrifen.cnmooc.gzdx.phone.R;

/**
 * 关于我们：应用名和版本号
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView nameView = (TextView) findViewById(R.id.about_name);
		TextView versionView = (TextView) findViewById(R.id.about_version);
		nameView.setText(R.string.app_name);
		// If the lookup throws NameNotFoundException, only the stack trace is printed and the
		// version view keeps its layout text.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionView.setText("版本 " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
