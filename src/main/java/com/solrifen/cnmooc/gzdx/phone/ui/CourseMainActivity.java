/*
 * Shows one course's tree of chapters, sections and lectures, and starts study, trailer, share,
 * download and delete actions from it. On create it reads the course from the intent. With a
 * network it posts a signed request, parses the JSON reply into the CourseInfo chapters, shows
 * them through ContentSelectedAdapter and then writes them to the local database on a worker
 * thread. Without a network the same tree is read back from the database. The application's shared
 * StudyData is reset when the screen opens and cleaned when it is destroyed, and scrolling the
 * list hides or restores the cover image.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Chapter;
import com.solrifen.cnmooc.gzdx.phone.entity.course.CourseInfo;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Section;
import com.solrifen.cnmooc.gzdx.phone.logic.ParseHelper;
import com.solrifen.cnmooc.gzdx.phone.logic.download.DownloadManager;
import com.solrifen.cnmooc.gzdx.phone.logic.study.StudyData;
import com.solrifen.cnmooc.gzdx.phone.service.DownloadService;
import com.solrifen.cnmooc.gzdx.phone.ui.adapter.ContentSelectedAdapter;
import com.solrifen.cnmooc.gzdx.phone.ui.study.NewVideoOffLineActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.study.NewVideoOnLineActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.study.PDFActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.test.TestActivity;
import com.solrifen.cnmooc.gzdx.phone.util.CommonUtil;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.CustomDialog;
import com.solrifen.cnmooc.gzdx.phone.util.FileUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;
import com.solrifen.cnmooc.gzdx.phone.util.StringUtil;
import com.solrifen.cnmooc.gzdx.phone.widget.DownloadPopMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 课程内容页
 */
public class CourseMainActivity extends Activity implements View.OnClickListener {// 课程内容页
	private String TAG = CourseMainActivity.class.getSimpleName();
	public RelativeLayout failurelayout;// 失败布局
	public boolean isNetworkAvilable;// 是否有网
	public ZhituApplication app;// 应用的基类
	private ListView contentListView;// 课程内容页
	private TextView continueTxt;// 学习进度显示
	public TextView textView;// 网络加载失败布局
	private RelativeLayout continueLayout;// 学习进度布局
	private Button coursemaindescriptBtn;// 课程详情
	private Button coursemaininfoBtn;
	public Button btn;// 全部下载btn
	public Button sharebtn;
	public RelativeLayout sharelayout;// 分享按钮
	private String coverUrl;// 视频图片
	public String courseName;// 课程名称

	public DownloadPopMenu mPopMenu;
	public String courseId;// 课程ID
	public String sessionId;// 课程SessionID
	public String videoUrl;// 视频URL
	public String teacherName;// 老师名称
	public String url;// 拼url地址

	/**
	 * Central model of the screen: the adapter, the continue button and the background database
	 * sync all read its chapters and last-lecture fields.
	 */
	private CourseInfo cInfo;// 课程信息
	private RelativeLayout coverLayout;// 封面
	public RelativeLayout coursemain_list_title;
	public boolean iShowingDialog = false;
	public DownloadManager downloadManager;// 下载管理器
	private ContentSelectedAdapter contentAdapter;// 资源列表适配器
	public DbManager dbManager;// 数据库操作类
	private SharedPreferences prefs;// 本地持久化
	private LinearLayout sourceLayout;// 课程资源
	private Animation upanimation;// 向上滑动
	private Animation downanimation;// 向下滑动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coursemain);
		// The logged-in user id read from these preferences scopes the download manager, every
		// database query and every new Chapter and Section.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		app = (ZhituApplication) getApplication();
		dbManager = new DbManager(this.getApplicationContext());
		// The manager is per user, so downloads listed here belong only to the account stored in
		// prefs.
		downloadManager = DownloadService.getDownloadManager(
				getApplicationContext(), MyPreference.getLoginUserId(prefs));
		downloadManager.printDownloadList();
		initData();
		// Registered with the application only after initData, so the course data and views exist
		// by the time the activity is tracked.
		app.addActivity(this);
	}

	/**
	 * Builds cInfo from the intent extras and chooses between the network path and the offline
	 * database path.
	 */
	private void initData() {// 初始化数据
		courseId = getIntent().getStringExtra("courseId");
		sessionId = getIntent().getStringExtra("sessionId");
		coverUrl = getIntent().getStringExtra("coverUrl");
		videoUrl = getIntent().getStringExtra("videoUrl");
		courseName = getIntent().getStringExtra("courseName");
		if (StringUtil.isEmpty(courseName)) {
			courseName = "未知标题";
		}
		cInfo = new CourseInfo(courseId, courseName, sessionId, coverUrl,
				videoUrl);
		// app.sd is shared across activities; it is emptied or created here so lectures from a
		// previously opened course do not remain in it.
		if (app.sd != null) {
			app.sd.clean();
		} else {
			app.sd = new StudyData();
		}
		isNetworkAvilable = CommonUtil.isNetworkAvilable(this
				.getApplicationContext());// 是否有网
		if (isNetworkAvilable) {
			// 如果有网则从服务端请求数据
			doResources(courseId);
			// The request callbacks use continueLayout, sourceLayout, failurelayout and
			// continueTxt, which initView assigns, so initView must have run before they fire.
			initView();
		} else {
			// 如果没有网则从本地读取数据
			dbManager.fillCoursedInfo(MyPreference.getLoginUserId(prefs), cInfo);// 填充课程信息
			cInfo.chapters = dbManager.getChapters(
					MyPreference.getLoginUserId(prefs), courseId, sessionId);// 从数据库中取出资源列表(章>节>课时)
			// initView must come before the two calls below, which write to continueTxt and attach
			// the list adapter to contentListView.
			initView();
			// When the database holds no last position, the text falls back to the first chapter's
			// first lecture.
			if (StringUtil.isEmpty(cInfo.lastPosition)) {// 最后学习位置
				cInfo.lastPosition = "第一章第一讲";
			}
			continueTxt.setText("从" + cInfo.lastPosition + "继续学习");
			initSourseDataView();// 显示数据
		}
	}

	/** 从服务端请求资源列表 */
	private void doResources(String courseId) {
		RequestParams params = new RequestParams();// 创建参数请求
		params.setHeader("Cookie", CookUtil.getCook(app));// 设置请求的头部信息
		params.addBodyParameter("cmd", "course.learn");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("course", courseId);
		params.addBodyParameter("session", sessionId);
		params.addBodyParameter("all", "1");

		// The signature input is the body values in a fixed order (command, client, course,
		// session, all flag) followed by the sign key; changing a body parameter without changing
		// this list, or reordering it, gives a different hash.
		List<String> list = new ArrayList<String>();
		list.add("course.learn"); // 当前方法的名字
		list.add("YOUR_CLIENT_ID");
		list.add(courseId);
		list.add(sessionId);
		list.add("1");
		list.add("YOUR_SIGN_KEY");
		String sign = "";
		// If hashing throws, the exception is swallowed and sign keeps its empty initial value,
		// which is still sent.
		try {
			sign = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						app.showProgressDialog(CourseMainActivity.this);
						LogUtil.i(TAG, "资源列表 请求  url: "
								+ Constants.Http_ZhiTu_Prefix
								+ "pad.selectedCourse.do");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "资源列表   返回： " + responseInfo.result);
						// The reply's cookie is stored before parsing so later requests carry the
						// refreshed session.
						CookUtil.setCook(responseInfo, app);
						resourcesAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure the list and continue bar are hidden and the failure layout
						// is shown in their place; resourcesAction is not called, so it dismisses
						// the progress dialog itself.
						app.dismissProgressDialog();
						Toast.makeText(CourseMainActivity.this,
								R.string.on_failure_warn, Toast.LENGTH_SHORT)
								.show();
						continueLayout.setVisibility(View.GONE);
						sourceLayout.setVisibility(View.GONE);
						failurelayout.setVisibility(View.VISIBLE);
					}
				});
	}

	/** 处理课程资源action */
	public void resourcesAction(String result) {
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		// If the body is not valid JSON, returnCode stays empty, so the reply falls through to the
		// toast with the default error message.
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("000000".equals(returnCode)) {
			// Any exception from flushResources, such as a missing "result" object or "units"
			// array, is caught and reported as a server data error instead of crashing.
			try {
				flushResources(root);
			} catch (Exception e) {
				Toast.makeText(CourseMainActivity.this, "服务器数据错误！",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if ("000003".equals(returnCode)) {
			Intent intent = new Intent(
					"com.haodaxue.zhitu.phone.Session_Time_Out_Action");
			sendBroadcast(intent);
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
		}
		// Reached on every branch, so the dialog opened in onStart closes whatever the code was.
		app.dismissProgressDialog();
	}

	/**
	 * Replaces cInfo.chapters with the tree parsed from the reply, updates the continue text,
	 * builds the list and starts the database sync.
	 */
	private void flushResources(JSONObject root) throws Exception {
		if (root != null) {
			JSONObject result = root.optJSONObject("result");// 返回结果
			JSONArray data = result.optJSONArray("units");// 单元列表
			cInfo.chapters = new ArrayList<Chapter>();
			cInfo.lastLectureId = result.optString("lastItemId");// 上次观看的资源编号
			// The course row is updated with the new last lecture id before the chapter loop runs,
			// so it is written while cInfo.chapters is still empty.
			dbManager.updateCourseInfo(MyPreference.getLoginUserId(prefs),
					cInfo);// 更新课程最新数据信息
			for (int i = 0; i < data.length(); i++) {
				JSONObject chapJson = data.optJSONObject(i);// 每个单元的信息
				Chapter chap = new Chapter(
						MyPreference.getLoginUserId(prefs), cInfo.id);
				chap.chapterId = chapJson.optString("unitId");// 单元编号
				chap.chapterNo = chapJson.optString("unitNo");// 单元序号
				chap.chapterName = chapJson.optString("unitName");// 单元标题
				// The chapter is added even if it has no lessons, so a unit with no lessons still
				// appears with an empty section list.
				cInfo.chapters.add(chap);
				JSONArray lessons = chapJson.optJSONArray("lessons");// lessons
				chap.section = new ArrayList<Section>();
				if (lessons != null) {
					for (int j = 0; j < lessons.length(); j++) {
						JSONObject lessonsJson = lessons.optJSONObject(j);
						Section section = new Section(
								MyPreference.getLoginUserId(prefs),
								cInfo.id, chap.chapterId);
						section.sectionId = lessonsJson.optString("lessonId");// 课程编号
						section.sectionNo = lessonsJson.optString("lessonNo");// 课程序号
						section.sectionName = lessonsJson
								.optString("lessonName");// 课程标题
						JSONArray lectures = lessonsJson.optJSONArray("items");
						// A lesson without an "items" array is skipped entirely; only lessons with
						// items are parsed and added to the chapter.
						if (lectures != null) {
							ParseHelper.parseLectures(lectures, section, cInfo);
							chap.section.add(section);
						}
					}
				}
			}
			if (null != data) {
				// An empty units array is treated like a failed load: the list is hidden and the
				// failure layout shows that there is no course information.
				if (data.length() == 0) {
					continueLayout.setVisibility(View.GONE);
					sourceLayout.setVisibility(View.GONE);
					failurelayout.setVisibility(View.VISIBLE);
					textView.setText("暂无课程信息");
				} else if (cInfo.lastPosition != null) {
					// isStar selects the start-learning wording and otherwise the
					// continue-learning wording; with no lastPosition at all the text is just
					// start learning.
					if (cInfo.isStar) {
						continueTxt.setText("开始学习:" + cInfo.lastPosition);
					} else {
						continueTxt.setText("继续学习:" + cInfo.lastPosition);
					}
				} else {
					continueTxt.setText("开始学习");
				}
			}
			initSourseDataView();
			// The insert and update work of checkUpdate runs off the main thread so the list can
			// show first; it reads cInfo.chapters, which this method has just finished building.
			new Thread(new Runnable() {
				@Override
				public void run() {
					CourseMainActivity.this.checkUpdate(
							MyPreference.getLoginUserId(prefs),
							cInfo.chapters);
				}
			}).start();
		}
	}

	/**
	 * Looks up every view, wires the click listeners and loads the cover image; the fields it
	 * assigns are used by every later UI update.
	 */
	private void initView() {
		upanimation = AnimationUtils.loadAnimation(this, R.anim.up);
		downanimation = AnimationUtils.loadAnimation(this, R.anim.dowm);
		// The up animation hides the cover only when it ends, so the slide is visible before the
		// layout collapses.
		upanimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				coverLayout.setVisibility(View.GONE);
			}
		});

		coverLayout = (RelativeLayout) findViewById(R.id.coursemain_coverlayout);
		// The cover is full screen width with a 4:3 height; a 1080 pixel wide screen gives a 1080
		// by 810 cover.
		coverLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				app.screenWidth, (int) (app.screenWidth * 0.75)));
		ImageView coverImg = (ImageView) findViewById(R.id.coursemain_coverimg);
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.course_suf)
				.showImageForEmptyUri(R.drawable.course_suf)
				.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		url = coverUrl;
		// A cover URL that contains "http" is used as given; any other value is treated as
		// relative and prefixed with Constants.Http_HaoDaXue.
		if (url.contains("http")) {
			ImageLoader.getInstance().displayImage(url, coverImg, option);
		} else {
			ImageLoader.getInstance().displayImage(
					Constants.Http_HaoDaXue + url, coverImg, option);
		}
		sourceLayout = (LinearLayout) findViewById(R.id.coursemain_source_layout);
		contentListView = (ListView) findViewById(R.id.content_list);
		contentListView
				.setOnScrollListener(new ContentOnScrollListener());
		continueLayout = (RelativeLayout) findViewById(R.id.coursemain_continue);
		continueLayout.setOnClickListener(this);
		continueTxt = (TextView) findViewById(R.id.position_txt);
		coursemaindescriptBtn = (Button) findViewById(R.id.coursemain_descript);
		Button deleteallBtn = (Button) findViewById(R.id.coursemain_deleteall);

		TextView courseNameTxt = (TextView) findViewById(R.id.course_name_txt);
		courseNameTxt.setText(cInfo.courseName);
		TextView teacherNameTxt = (TextView) findViewById(R.id.coursemain_techname);
		teacherNameTxt.setText(teacherName);

		coursemaindescriptBtn.setOnClickListener(this);
		deleteallBtn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(this);
		Button pauseBtn = (Button) findViewById(R.id.video_pause_btn);
		pauseBtn.setOnClickListener(this);
		coursemain_list_title = (RelativeLayout) findViewById(R.id.coursemain_list_title);
		failurelayout = (RelativeLayout) findViewById(R.id.failurelayout);
		sharelayout = (RelativeLayout) findViewById(R.id.sharelayout);

		sharelayout.setOnClickListener(this);

		textView = (TextView) findViewById(R.id.textViewcontext);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 分享功能
		case R.id.sharelayout:
			share();
			break;
		case R.id.video_pause_btn:
			// With a network, the trailer plays at once when app.settingwifi is set; otherwise a
			// non-WiFi connection asks for confirmation first, and a WiFi connection plays
			// directly.
			if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
				if (app.settingwifi) {// 如果允许移动网络播放
					if (StringUtil.isEmpty(cInfo.courseVideoUrl)) {
						Toast.makeText(this, "片花无法播放，请联系管理员~",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(this, VideoPlayActivity.class);
						// The trailer URL travels under the "uid" extra; an empty courseVideoUrl
						// shows a toast instead of opening the player.
						intent.putExtra("uid", cInfo.courseVideoUrl);
						startActivity(intent);
					}
					// 没有wifi连接，且不允许移动网络播放
				} else if (!app.isWiFiActive(this)) {
					CustomDialog.Builder build = new CustomDialog.Builder(
							this, app);
					build.setMessage("当前不是WiFi网络，如需移动播放请到设置界面打开开关");
					build.setTitle("提示");
					build.setPositiveButton("继续",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (StringUtil
											.isEmpty(cInfo.courseVideoUrl)) {
										Toast.makeText(CourseMainActivity.this,
												"片花无法播放，请联系管理员~",
												Toast.LENGTH_SHORT).show();
									} else {
										Intent intent = new Intent(
												CourseMainActivity.this,
												VideoPlayActivity.class);
										intent.putExtra("uid",
												cInfo.courseVideoUrl);
										startActivity(intent);
									}
								}
							});
					build.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					build.create().show();
				} else {
					if (StringUtil.isEmpty(cInfo.courseVideoUrl)) {
						Toast.makeText(this, "片花无法播放，请联系管理员~",
								Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(this, VideoPlayActivity.class);
						intent.putExtra("uid", cInfo.courseVideoUrl);
						startActivity(intent);
					}
				}
			} else {
				Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
			}
			break;
		// 全部下载
		case R.id.button1:

			new AlertDialog.Builder(this)
					.setTitle("确定要下载课程内所有资源?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag on the adapter starts the bulk download when the
									// list redraws. RESULT_OK tells the caller that download state
									// changed. Before the content has loaded there is no list.
									if (contentAdapter == null)
										return;
									contentAdapter.alldownload = true;
									contentAdapter.notifyDataSetChanged();
									setResult(RESULT_OK);
								}
							}).setNegativeButton("取消", null).create().show();

			break;
		// 继续学习
		case R.id.coursemain_continue:
			// Lectures in app.sd are keyed as "lecture-" plus the lecture id, so this looks up the
			// last studied lecture; if it is not there the click does nothing.
			Lecture lec = app.sd.getLecture("lecture-"
					+ cInfo.lastLectureId);// 获得上次播放的资源
			if (null != lec) {
				// Status 3 is the one startStudyActivity sends to the offline player; any other
				// status needs a network, so without one the click stops here with a toast.
				if (lec.downStatus != 3
						&& !CommonUtil.isNetworkAvilable(this
								.getApplicationContext())) {
					Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					break;
				}
				app.sd.make(lec);
				startStudyActivity(lec);
				StatService.onEvent(getApplicationContext(),
						"continue_study_event", "click", 1);
			}
			break;
		// 删除下载
		case R.id.coursemain_deleteall:

			new AlertDialog.Builder(this)
					.setTitle("删除本课程的所有下载资源吗?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Without an adapter nothing has been loaded, so there is
									// nothing to delete.
									if (contentAdapter == null)
										return;
									removeAll();
								}
							}).setNegativeButton("取消", null).create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * ShareSDK is initialised on every call before the one-key share dialog is configured and
	 * shown over this activity.
	 */
	private void share() {
		ShareSDK.initSDK(this);// 初始化
		OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.zhitu_logo, getString(R.string.app_name));
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle("分享“XXXX”，邀请新朋友，好礼等你拿！");
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl("http://www.baidu.com");
		// text是分享文本，所有平台都需要这个字段
		oks.setText("我是一个小青蛙，呱呱呱呱呱text  http://www.baidu.com");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://www.baidu.com");
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath(app.TEST_IMAGE);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("分享“XXXX”，邀请新朋友，好礼等你拿！");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// venueName在新浪微博和腾讯微博中作为地点位置信息显示

		oks.setVenueName("知途教育云");

		oks.show(CourseMainActivity.this);
	}

	/**
	 * Creates a new adapter over cInfo on each call, replacing any earlier one, so it must run
	 * after cInfo.chapters is filled.
	 */
	private void initSourseDataView() {// 初始化资源列表
		contentAdapter = new ContentSelectedAdapter(this,
				cInfo);
		contentListView.setAdapter(contentAdapter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A non-empty app.sd.cList means something changed while another screen was in front; the
		// list is redrawn once and the list cleared so the next restart does not redraw again.
		if (app.sd.cList.size() > 0) {
			contentAdapter.notifyDataSetChanged();
			app.sd.cList.clear();
		}
	}

	@Override
	protected void onDestroy() {
		// StudyData is cleaned so the shared instance holds nothing from this course after the
		// screen closes.
		super.onDestroy();
		if (app.sd != null) {
			app.sd.clean();
		}
		try {
			// Download state is saved only when the adapter was created, that is, when a list was
			// actually shown; a DbException is logged and not rethrown.
			if (contentAdapter != null && downloadManager != null) {
				downloadManager.backupDownloadInfoList();
			}
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/** 检测当前课程是否有资源更新 */
	private void checkUpdate(long userId, List<Chapter> chapters) {
		boolean hasResourceChanged = false;
		for (int i = 0; i < chapters.size(); i++) {
			Chapter chapter = chapters.get(i);
			Boolean hasCha = dbManager.isExistChapter(userId, courseId,
					sessionId, chapter.chapterId);
			if (hasCha) {
				dbManager.updateChapter(chapter, userId);
			} else {
				dbManager.addChapter(chapter, userId, courseId, sessionId);
			}
			for (int j = 0; j < chapter.section.size(); j++) {
				Section section = chapter.section.get(j);
				Boolean hasSeciton = dbManager.isExistSection(userId, courseId,
						sessionId, chapter.chapterId, section.sectionId);
				if (hasSeciton) {
					dbManager.updateSection(chapter.chapterId, userId, section);
				} else {
					dbManager.addSection(chapter.chapterId, userId, courseId,
							sessionId, section);
				}
				for (int k = 0; k < section.lectures.size(); k++) {
					Lecture lecture = section.lectures.get(k);
					Boolean hasLec = dbManager.isExistLecture(section.userId,
							courseId, sessionId, section.chapterId,
							section.sectionId, lecture.lectureId);
					if (hasLec) {
						// The stored resource URL is compared with the new one to decide whether
						// the lecture's media changed.
						String url = dbManager.isExistLectureRes(section.userId,
								courseId, sessionId, section.chapterId,
								section.sectionId, lecture.lectureId);
						// Same non-empty URL means unchanged and the row is updated with false; a
						// different URL, or an empty stored one, updates with true and deletes the
						// downloaded and cached files. For example, stored "a.mp4" and new "b.mp4"
						// delete both local copies.
						if (!url.equals("") && url.equals(lecture.url)) {
							dbManager.updateLecture(lecture, userId, courseId,
									sessionId, section.chapterId,
									section.sectionId, false);
						} else {
							dbManager.updateLecture(lecture, userId, courseId,
									sessionId, section.chapterId,
									section.sectionId, true);
							FileUtil.delFile(lecture.filePath);
							FileUtil.delFile(lecture.cacheFilePath);
							hasResourceChanged = true;
						}
					} else {
						dbManager.addLecture(lecture, userId, courseId,
								sessionId, section.chapterId, section.sectionId);
					}
					// 处理字幕
					if (lecture.subList == null || lecture.subList.size() == 0) {
						continue;
					} else {// 遍历字幕列表处理每个字幕
						for (int s = 0; s < lecture.subList.size(); s++) {
							Map<String, String> subMap = lecture.subList.get(s);
							// The existence check is keyed by lecture and subtitle code, so each
							// subtitle in subList is stored once.
							Boolean hasLecSub = dbManager.isExistLectureSub(
									section.userId, courseId, sessionId,
									section.chapterId, section.sectionId,
									lecture.lectureId, subMap.get("code"));
							if (!hasLecSub) {
								dbManager.addSubtitle(userId, lecture,
										subMap.get("label"), "",
										subMap.get("code"), subMap.get("url"));
							} else {
								continue;
							}
						}
					}
				}
			}
		}
	}

	/** 更新资源状态 */
	public void updateLecture(Lecture lecture) {
		dbManager.updateLectureDownloadStatus(
				MyPreference.getLoginUserId(prefs), lecture.lectureId,
				lecture.downStatus, lecture.filePath);
	}

	/** 删除所有资源 */
	private void removeAll() {
		contentAdapter.removeAll();
		StatService.onEvent(getApplicationContext(),
				"lecture_operate_event",
				"course_all_delete", 1);
		setResult(RESULT_OK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService.onResume here and StatService.onPause below are paired so page time is
		// counted only while this screen is visible.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/** 根据不同类型开始进入到不同的activity */
	public void startStudyActivity(Lecture lec) {
		Intent intent = null;
		if (lec.itemType == 10) {// 视频
			// A video with download status 3 opens the offline player; any other status opens the
			// online player.
			if (lec.downStatus == 3) {
				intent = new Intent(CourseMainActivity.this,
						NewVideoOffLineActivity.class);

			} else {
				intent = new Intent(CourseMainActivity.this,NewVideoOnLineActivity.class);
			}
		} else if (lec.itemType == 20) {// 文档PDF
			intent = new Intent(CourseMainActivity.this, PDFActivity.class);
		} else if (lec.itemType == 50) {// 测试
			// A test cannot start offline; the no-network dialog is shown and no activity starts.
			if (!CommonUtil.isNetworkAvilable(this)) {
				showNoNetWorkDialog(this);
				return;
			}
			intent = new Intent(CourseMainActivity.this, TestActivity.class);
			// Only tests get extras here: the lecture id as "itemId" and "withkey" set to "0".
			intent.putExtra("itemId", lec.lectureId);
			intent.putExtra("withkey", "0");
		} else {
			CustomDialog.Builder build = new CustomDialog.Builder(this, app);
			build.setMessage("该资源需要在电脑才能完成。请打开电脑浏览器，访问好大学在线的官方网站www.cnmooc.org!");
			build.setTitle("提示");
			build.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			build.create().show();
			return;
		}
		startActivity(intent);
	}

	/** 没网的提示 */
	public void showNoNetWorkDialog(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("对不起")
				.setMessage("网络不可用，请检查网络连接")
				.setPositiveButton("知道了", null)
				.setCancelable(false).show();
	}

	/** 课程视频滑动 */
	class ContentOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int firstVisibalePosition = contentListView
					.getFirstVisiblePosition();
			// Only the idle state is handled, so the cover moves once when scrolling stops rather
			// than on every scroll frame.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Both layouts play the up animation, and its end listener then sets the cover to
				// GONE; the visibility checks stop the same animation from replaying on the next
				// idle.
				if (firstVisibalePosition != 0
						&& coverLayout.getVisibility() == View.VISIBLE) {
					coverLayout.startAnimation(upanimation);
					sourceLayout.startAnimation(upanimation);
				} else if (firstVisibalePosition == 0
						&& coverLayout.getVisibility() == View.GONE) {
					coverLayout.startAnimation(downanimation);
					// The cover is made visible right away so the down animation is seen sliding
					// it back in.
					coverLayout.setVisibility(View.VISIBLE);
					sourceLayout.startAnimation(downanimation);
				}
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed: this activity finishes and HomeActivity opens with a custom transition
		// instead of returning to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, HomeActivity.class);
			this.finish();
			startActivity(intent);
			overridePendingTransition(R.anim.my_course_activity_in,
					R.anim.laucher_activity_left);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
