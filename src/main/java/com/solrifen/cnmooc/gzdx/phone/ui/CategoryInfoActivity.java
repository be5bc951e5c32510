/*
 * Shows a paged list of courses for the category passed in the launching intent, loading five
 * courses at a time through signed POST requests. Each page is appended to one shared list that
 * the adapter displays. onCreate reads the extras, initData starts the first request when a
 * network is available, and initView wires up the list, the pull-to-refresh view and the adapter.
 * Each response goes through myCourseAction and then flushData, which parses the courses and
 * appends them or shows the empty view. mCurPage advances on a footer pull and steps back whenever
 * that page yields nothing or fails, so the next pull asks for the same page again.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.Course;
import com.solrifen.cnmooc.gzdx.phone.logic.ParseHelper;
import com.solrifen.cnmooc.gzdx.phone.ui.adapter.MoreCourseAdapter;
import com.solrifen.cnmooc.gzdx.phone.util.CommonUtil;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;
import com.solrifen.cnmooc.gzdx.phone.widget.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多课程
 */
public class CategoryInfoActivity extends Activity {

	private ZhituApplication app;
	private String TAG = "CategoryInfoActivity";

	private MoreCourseAdapter adapter;
	/**
	 * Total course count from the latest response, starting at 0; a footer pull requests another
	 * page only while the loaded list is shorter than this.
	 */
	private int maxCount_more;
	/**
	 * One-based page index, sent as the "index" body parameter.
	 */
	public int mCurPage = 1;
	/**
	 * Read from the "spoc" extra and sent unchanged, both as a body parameter and as a signature
	 * value.
	 */
	public int spoc = 0;

	public String categoryid;

	public DbManager dbManager;
	/**
	 * 我的课程列表
	 */
	public List<Course> courseList;
	/**
	 * 我的课程列表展示使用的listView
	 */
	private ListView myListView;

	/**
	 * 最新薇课程按钮
	 */
	private Button tab_newCourse;
	/** 发现更多课程按钮 */
	private Button tab_findCourse;
	/**
	 * 最新课程界面
	 */
	private LinearLayout newCourselayout;
	/**
	 * 发现更多课程界面
	 */
	private LinearLayout findCourselayout;

	/**
	 * 刷新容器
	 */
	private PullToRefreshView pullToRefreshView;
	public String titleName ;

	public TextView titleView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categoryinfolayout);

		((ZhituApplication) getApplication()).addActivity(this);
		dbManager = new DbManager(getApplicationContext());
		app = (ZhituApplication) getApplication();
		categoryid = getIntent().getStringExtra("categoryid");
		titleName = getIntent().getExtras().getString("titlename");
		spoc = getIntent().getExtras().getInt("spoc");
		initData();
	}

	private void initData() {

		// A request starts only while courseList is still null and a network is available. The
		// request is asynchronous, so initView binds the adapter to the new empty list before any
		// data arrives, and flushData later fills that same list.
		if (courseList == null) {// 如果没有直接请求服务器
			if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
				courseList = new ArrayList<Course>();

			doMoreCourse(mCurPage, 5, categoryid);
			
			}
		}
		
		initView();
		
	}

	private void initView() {

		newCourselayout = (LinearLayout) findViewById(R.id.newcourse_layout);

		titleView  = (TextView) findViewById(R.id.titleid);
		
		titleView.setText(titleName);
		
		// 我的课表数据展示
		myListView = (ListView) findViewById(R.id.my_course_listview);
		myListView.setFocusable(true);
		myListView.setOnItemClickListener(new MyCourseItemListener());
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.mycourse_pull_refresh_view);

		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// A header pull sends no request: after 500 ms it only shows a toast and
						// ends the refresh.
						pullToRefreshView.postDelayed(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CategoryInfoActivity.this, "没有最新的课程", Toast.LENGTH_SHORT).show();
								pullToRefreshView.onHeaderRefreshComplete();
							}

						}, 500);

					}

				});
		pullToRefreshView
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						pullToRefreshView.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The page advances first and is stepped back in each branch that
								// sends nothing. With 10 courses loaded and a count of 12, the
								// page goes from 2 to 3 and a request is sent. With 12 loaded and
								// a count of 12, it goes to 3 and back to 2.
								mCurPage++;
								if (CommonUtil
										.isNetworkAvilable(getApplicationContext())) {
									if (courseList != null
											&& courseList.size() < maxCount_more) {
										doMoreCourse(mCurPage, 5, categoryid);
									} else {
										Toast.makeText(
												CategoryInfoActivity.this, "无更多课程~",
												Toast.LENGTH_SHORT).show();
										mCurPage--;
									}

								} else {
									Toast.makeText(CategoryInfoActivity.this, "无更多课程~",
											Toast.LENGTH_SHORT).show();
									mCurPage--;
								}
								// The footer refresh ends as soon as the request is sent, not when
								// its response arrives.
								pullToRefreshView.onFooterRefreshComplete();
							}
						}, 200);
					}
				});

		
		// The adapter holds the same courseList that flushData appends to before it calls
		// notifyDataSetChanged.
		adapter = new MoreCourseAdapter(getApplicationContext(), courseList, app);
		myListView.setAdapter(adapter);

	}

	class MyCourseItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
					LogUtil.d(TAG, "更多课程点击事件");
					if (CommonUtil.isNetworkAvilable(getApplicationContext())) {
						final Intent intent = new Intent(CategoryInfoActivity.this, CourseInfoActivity.class);
						// The clicked position indexes courseList directly, so the list order must
						// match the adapter's rows.
						intent.putExtra("courseId", courseList.get(position).id);
						intent.putExtra("sessionId", courseList.get(position).courseSessionId);
						intent.putExtra("courseName", courseList.get(position).courseName);
						intent.putExtra("coverUrl", courseList.get(position).courseCoverUrl);
						intent.putExtra("videoUrl", courseList.get(position).courseVideoUrl);
						intent.putExtra("type", "1");
						startActivity(intent);
						LogUtil.e("tang", "startActivityForResult(intent, 321)");
						CategoryInfoActivity.this.overridePendingTransition( R.anim.my_course_activity_in,R.anim.laucher_activity_left);

					} else {
						Toast.makeText(CategoryInfoActivity.this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					}


		}
	}


/**
 * A body that is not valid JSON, or has no "code" field, leaves returnCode empty, which counts as an
 * error: the message is shown and a page advanced by a footer pull is rolled back.
 */
public void myCourseAction(String result) {
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			// The server's "message" replaces the default text only when that field is present.
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if ("000000".equals(returnCode)) {
			flushData(root);
		} else {
			Toast.makeText(CategoryInfoActivity.this,  returnMsg, Toast.LENGTH_SHORT)
					.show();
			if (mCurPage>1)
				mCurPage--;
		}
		
		// Dismisses the progress dialog shown in onStart, on both the success and the error path.
		app.dismissProgressDialog();
	}

	private void modifyDownloadNum(List<Course> courses) {

		// Passes the same fixed Long id, parsed from a string, to the database update for every
		// course in the list.
		for (Course course : courses) {
			dbManager.getAndUpdateCourseDownloadNum(
					Long.valueOf("10101010"), course);
		}
	}

	private void flushData(JSONObject root) {
		if (root != null) {
			JSONArray chaptersArray = root.optJSONObject("result").optJSONArray("courses");
			// The count is taken from every page, so it always reflects the latest response.
			maxCount_more = root.optJSONObject("result").optInt("count");
			int length = chaptersArray.length();
			
			 // An empty first page switches to the no-course layout. An empty later page shows a
			 // toast and steps back, so page 3 with zero courses returns mCurPage to 2.
			 if (mCurPage ==1&&length == 0) {
				 noCourseShow();

			 }else if (length > 0) {
				List<Course> courseLists = new ArrayList<Course>();
				ParseHelper.parseCourses(chaptersArray, courseLists);
				courseList.addAll(courseLists);
				adapter.notifyDataSetChanged();
			} else if(length == 0){
				
				Toast.makeText(CategoryInfoActivity.this,"无更多课程~", Toast.LENGTH_SHORT).show();
				if (mCurPage>1)
					mCurPage--;
			}
		}
		
	}

	private void noCourseShow() {

		// The pull view is looked up only if initView has not already set it; the visible switch
		// is between the two layouts below.
		if (pullToRefreshView == null)
			pullToRefreshView = (PullToRefreshView) findViewById(R.id.mycourse_pull_refresh_view);
		newCourselayout.setVisibility(View.GONE);
		findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clearing the shared list and nulling app lets a late HTTP callback see the activity as
		// closed and return early.
		if (courseList!=null) {
			courseList.clear();
		}
		
		app = null;
	}
	
	/**
	 * 更多课程关于全部科目的请求
	 * 
	 * @Return void
	 */
	private void doMoreCourse(int curPage, int pageCount,final String categoryId) {
		// The cookie saved from the previous response goes into the request header.
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.list");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("index", curPage + "");
		params.addBodyParameter("size", pageCount + "");
		params.addBodyParameter("subject", categoryId);
		params.addBodyParameter("keyword", "");
		params.addBodyParameter("spoc", spoc + "");

		// 签名：按参数顺序拼接后追加服务端密钥再做 MD5
		List<String> signValues = new ArrayList<String>();
		signValues.add("course.list");
		signValues.add("YOUR_CLIENT_ID");
		signValues.add(curPage + "");
		signValues.add(pageCount + "");
		signValues.add(categoryId);
		signValues.add("");
		signValues.add(spoc + "");
		signValues.add("YOUR_SERVER_KEY");
		String sign = "";
		try {
			// If hashing throws, sign stays empty and the request is still sent with an empty
			// "sign".
			sign = SecurityUtils.setHashMD5List(signValues);
		} catch (Exception e) {
		}
		// The digest is sent in lowercase.
		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Runs before the request goes out; every path that ends the request
						// dismisses this dialog again.
						app.showProgressDialog(CategoryInfoActivity.this);
						LogUtil.i(TAG, "更多课程 请求  url: " + Constants.Http_ZhiTu_Prefix);

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (app == null)// 界面已关闭
							return;
						LogUtil.d(TAG, "更多课程   返回： " + responseInfo.result);
						// The response cookie is stored before parsing, so the next page request
						// sends it.
						CookUtil.setCook(responseInfo, app);
						myCourseAction(responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (app == null)// 界面已关闭
							return;
						app.dismissProgressDialog();
						// A failed page is rolled back so that the next footer pull retries the
						// same index; page 1 never goes below 1.
						if (mCurPage>1)
							mCurPage--;
						Toast.makeText(CategoryInfoActivity.this, R.string.on_failure_warn,
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume is paired with the StatService.onPause call in onPause.
		StatService.onResume(this);//百度统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);//百度统计
	}
}
