/*
 * Holds app-wide state that the screens share, such as the schools, the categories, the current
 * study list and the play settings. It also serves them: one progress dialog at a time, a queue of
 * images fetched to local files on a background thread, and device data for logs. At start it
 * reads the screen width and sets up the image loader once. It also registers a session-timeout
 * receiver, which signs the user out, finishes every activity recorded through addActivity and
 * restarts the launcher.
 */
package com.solrifen.cnmooc.gzdx.phone;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solrifen.cnmooc.gzdx.phone.entity.Category;
import com.solrifen.cnmooc.gzdx.phone.entity.Image;
import com.solrifen.cnmooc.gzdx.phone.entity.MyLog;
import com.solrifen.cnmooc.gzdx.phone.entity.school.School;
import com.solrifen.cnmooc.gzdx.phone.logic.study.StudyData;
import com.solrifen.cnmooc.gzdx.phone.util.FileUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ZhituApplication extends Application {
	/**
	 * The receiver is registered with RECEIVER_NOT_EXPORTED, so only this app can deliver this
	 * broadcast to it.
	 */
	private static final String Session_Time_Out_Action = "com.haodaxue.zhitu.phone.Session_Time_Out_Action";

	public List<School> schools = new ArrayList<School>();
	public List<Category> categoryList = new ArrayList<Category>();
	/** 待下载的图片 */
	public List<Image> imgList = new ArrayList<Image>();
	/** 当前课程的学习列表 */
	public StudyData sd;
	public int screenWidth;
	/** 允许移动网络播放 */
	public boolean settingwifi;
	/** 自动播放下一个 */
	public boolean settingnext;
	public String nextTag = "nextTag";
	public String wifiTag = "wifiTag";
	/** 分享用的图片 */
	public String TEST_IMAGE;

	private ProgressDialog progressDialog;
	/**
	 * Filled by addActivity and emptied only by the session-timeout receiver.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		TEST_IMAGE = FileUtil.getImgPath("zhitu_logo");
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		// 会话过期：退出登录，关闭打开的页面，回到启动页
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Logout comes first, so the launcher reads user id 0 and sends the user to the
				// sign-in page.
				MyPreference.setLogout(PreferenceManager.getDefaultSharedPreferences(ZhituApplication.this));
				for (Activity a : activities) {
					a.finish();
				}
				activities.clear();
				Intent start = new Intent(ZhituApplication.this, LaucherActivity.class);
				// NEW_TASK is needed because the start comes from the application context, not
				// from an activity.
				start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(start);
			}
		}, new IntentFilter(Session_Time_Out_Action), Context.RECEIVER_NOT_EXPORTED);
	}

	public void showProgressDialog(Activity activity) {
		showProgressDialog(activity, "正在加载，请稍候...");
	}

	public void showProgressDialog(Activity activity, String msg) {
		// Any dialog already open is dismissed first, so progressDialog tracks only one dialog.
		dismissProgressDialog();
		// The dialog is indeterminate and cancelable, so Back closes it.
		progressDialog = ProgressDialog.show(activity, null, msg, true, true);
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** 下载队列中的图片到本地 */
	public void startImgDownService() {
		// The queue is copied and then cleared at once. Images queued while the thread runs wait
		// for the next call and do not change the list being looped over.
		final List<Image> list = new ArrayList<Image>(imgList);
		imgList.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Image img : list) {
					File file = new File(FileUtil.getImgPath(img.imgUrls));
					file.getParentFile().mkdirs();
					try {
						InputStream in = new URL(img.imgUrls).openStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
						out.close();
						in.close();
					} catch (Exception e) {
						LogUtil.e("ZhituApplication", "图片下载失败 " + img.imgUrls);
						// The partly written file is removed, so a failed download leaves no
						// broken image behind.
						file.delete();
					}
				}
			}
		}).start();
	}

	public boolean isWiFiActive(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network the info is null, which gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** 日志中的设备信息 */
	public MyLog getIphoneSystem() {
		MyLog log = new MyLog();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// For example, a 1080 by 1920 screen gives "1080x1920".
		log.ds = dm.widthPixels + "x" + dm.heightPixels;
		log.dc = Build.MODEL;
		log.os = "Android";
		log.ov = Build.VERSION.RELEASE;
		// Anything other than an active Wi-Fi connection, including no network at all, is logged
		// as "mobile".
		log.in = isWiFiActive(this) ? "wifi" : "mobile";
		return log;
	}

	public String getMillTime() {
		return System.currentTimeMillis() + "";
	}
}
