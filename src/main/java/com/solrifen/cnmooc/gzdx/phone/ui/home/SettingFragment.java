/*
 * Settings screen with two switches, logout, an about page and an external link. The switch values
 * are stored as "1" or "0" strings through PreferenceUtil under the group Tag. onCreate gets the
 * application, the default preferences and the download manager for the logged-in user.
 * onActivityCreated reads the stored values and sets the switches and app flags before it attaches
 * listeners, so restoring them does not trigger the handlers. Each later toggle updates an
 * application flag and writes the preference, and the wifi switch also stops all downloads.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.exception.DbException;
import com.solrifen.cnmooc.gzdx.phone.LaucherActivity;
import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.logic.download.DownloadManager;
import com.solrifen.cnmooc.gzdx.phone.service.DownloadService;
import com.solrifen.cnmooc.gzdx.phone.ui.AboutActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.HomeActivity;
import com.solrifen.cnmooc.gzdx.phone.widget.PreferenceUtil;
import com.solrifen.cnmooc.gzdx.phone.widget.SwitchButton;

/*
 * 设置 用户已经登录用户id
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
	private ZhituApplication app;
	private HomeActivity mActivity;
	private View myParent;
	private Button  exitLay;
	private RelativeLayout aboutLay, adviceLay;
	private ImageView headImg;
	private Button deleteAllBtn;
	private SwitchButton nextBtn,wifiBtn;
	private SharedPreferences prefs;
	public DownloadManager downloadManager;
	public RelativeLayout zanlayout;
	/**
	 * Group name passed to PreferenceUtil for both switch values. The keys come from app.nextTag
	 * and app.wifiTag.
	 */
	private String Tag = "Setting";
	/**
	 * Any stored value other than "1" counts as off.
	 */
	private String tagnext="";
	private String tagwifi="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (HomeActivity) getActivity();
		app = (ZhituApplication) mActivity.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// The manager is tied to the user id stored in the preferences. The wifi switch listener
		// uses it.
		downloadManager = DownloadService.getDownloadManager(mActivity, MyPreference.getLoginUserId(prefs));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settingnew, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myParent = getView();
		nextBtn = (SwitchButton) myParent.findViewById(R.id.nextswitchbtn);
		wifiBtn = (SwitchButton) myParent.findViewById(R.id.wifiswitchbtn);
		// The "0" default means both switches start off on first run.
		tagnext = PreferenceUtil.getValue(mActivity, Tag, app.nextTag,"0");
		tagwifi = PreferenceUtil.getValue(mActivity, Tag, app.wifiTag,"0");
		if(tagnext.equals("1")){
			nextBtn.setChecked(true);
		}else {
			nextBtn.setChecked(false);
		}
		if(tagwifi.equals("1")){
			wifiBtn.setChecked(true);
			// The stored wifi value is copied to the application here, so other code sees it
			// before any toggle.
			app.settingwifi = true;
		}else {
			wifiBtn.setChecked(false);
			app.settingwifi = false;
		}
		aboutLay     = (RelativeLayout) myParent.findViewById(R.id.about_layout);
		exitLay      = (Button) myParent.findViewById(R.id.button1);
		// The logout button shows the logged-in user's name.
		exitLay.setText("(" + MyPreference.getLoginUserName(prefs) + ")  退出");
		exitLay.setOnClickListener(this);
        zanlayout = (RelativeLayout) myParent.findViewById(R.id.dianzanlayout);
        zanlayout.setOnClickListener(this);
		aboutLay.setOnClickListener(this);
 	 nextBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		 	@Override
			public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
			app.settingnext = isChecked;
			if (isChecked) {
					PreferenceUtil.saveValue(mActivity, Tag, app.nextTag,"1");
			}
			else
			{
					PreferenceUtil.saveValue(mActivity,Tag, app.nextTag,"0");
			}
		}
	});
	   wifiBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					app.settingwifi = isChecked;
					if (isChecked) {
						PreferenceUtil.saveValue(mActivity, Tag,
								app.wifiTag, "1");
					}
					else
					{
						PreferenceUtil.saveValue(mActivity, Tag,
								app.wifiTag, "0");
					}
					try {
						// Every wifi toggle, on or off, stops all downloads. A DbException is only
						// printed.
						downloadManager.stopAllDownload();
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			});
}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			new AlertDialog.Builder(mActivity).setTitle("确定要退出吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout first clears the login state in the preferences. It then
							// empties the shared category list, so a new home screen does not show
							// the old categories, finishes the home activity and opens the
							// launcher.
							MyPreference.setLogout(PreferenceManager
									.getDefaultSharedPreferences(mActivity.getApplicationContext()));
							mActivity.app.categoryList.clear();
							mActivity.finish();
							Intent intent = new Intent(mActivity, LaucherActivity.class);
							startActivity(intent);
							mActivity.overridePendingTransition(R.anim.my_course_activity_in,R.anim.laucher_activity_left);
						}
					}).setNegativeButton("取消", null).create().show();
			break;
		case R.id.about_layout:
			Intent intent = new Intent(mActivity, AboutActivity.class);
			startActivity(intent);
			mActivity.overridePendingTransition(
					R.anim.my_course_activity_in,
					R.anim.laucher_activity_left);
			// Records one click of the about event with the stats service.
			StatService.onEvent(mActivity.getApplicationContext(),"about_us_event", "click",1);
			break;
        case R.id.dianzanlayout:
            Intent zanintent=new Intent();
            // Hands the link to whichever app handles a view intent for it.
            zanintent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("http://zhushou.360.cn/detail/index/soft_id/928405");
            zanintent.setData(content_url);
            startActivity(zanintent);
            break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

}
