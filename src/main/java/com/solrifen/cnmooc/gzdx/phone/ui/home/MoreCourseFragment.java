/*
 * Shows two tabs: a paged list of recommended courses fetched from the server, and a grid of
 * categories taken from the application's shared category list. onActivityCreated wires the tabs
 * and calls initData, which sends the first request (page 1, five items) and then has initView
 * build the list adapter over courseList. doMyCourse posts a signed request, and its callback
 * hands the reply to myCourseAction, which appends courses through flushData. mCurPage goes up on
 * each footer pull and goes back down on most paths that bring no new page. maxCount_more from the
 * last reply limits further loading.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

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
import com.solrifen.cnmooc.gzdx.phone.entity.Category;
import com.solrifen.cnmooc.gzdx.phone.entity.Course;
import com.solrifen.cnmooc.gzdx.phone.logic.ParseHelper;
import com.solrifen.cnmooc.gzdx.phone.ui.CategoryInfoActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.CourseInfoActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.HomeActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.adapter.CategoryAdapter;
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
 * @Description 更多课程
 */
public class MoreCourseFragment extends Fragment implements View.OnClickListener{
	private String TAG = "MoreCourseFragment";
	private HomeActivity mActivity;
	private ZhituApplication app;
	private View myParent;
	private ListView myListView;
	private Button  tab_recommend, tab_category;
	private LinearLayout tab_recommendlayout, tab_categorylayout;
	private MoreCourseAdapter adapter;
	/**
	 * Total course count from the last successful reply. Until a reply arrives it is 0, so a
	 * footer pull loads nothing.
	 */
	private int maxCount_more ;
	private PullToRefreshView pullToRefreshView;
	/**
	 * The 1-based page number sent as "index". It names the page last requested, and it is never
	 * stepped below 1.
	 */
	public int mCurPage = 1; 
	private GridView pListView;
	private CategoryAdapter pAdapter;
	/**
	 * Backs the recommend adapter. It is created only when the network is up at start, and
	 * flushData grows it page by page.
	 */
	public List<Course> courseList;
	public DbManager dbManager;
	/**
	 * Stays 0 when the fragment is built without arguments.
	 */
	private int spoc = 0;
	/**
	 * The spoc value is sent with each recommend request and passed on to CategoryInfoActivity.
	 * It is kept in the arguments, so a fragment the system recreates through the no-argument
	 * constructor gets it back in onCreate.
	 */
	public MoreCourseFragment(int spoc){
		this.spoc = spoc;
		Bundle args = new Bundle();
		args.putInt("spoc", spoc);
		setArguments(args);
	}
	/**
	 * The system uses this constructor when it recreates the fragment. spoc then comes back from
	 * the arguments in onCreate.
	 */
	public MoreCourseFragment() {}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment built directly with the empty constructor has no arguments, so spoc keeps its
		// default of 0.
		if (getArguments() != null)
			spoc = getArguments().getInt("spoc");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so its root layout params are not resolved
		// against the container.
		return inflater.inflate(R.layout.more_course_fragmentnew, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up here because the host activity and application are needed as well.
		// The cast requires the host to be HomeActivity.
		myParent = getView();
		mActivity = (HomeActivity) getActivity();  // his host activity
		app = (ZhituApplication) mActivity.getApplication();
		dbManager = new DbManager(mActivity);
		
		tab_recommend = (Button) myParent.findViewById(R.id.courseinfo_recommend_btn);
		tab_category = (Button) myParent.findViewById(R.id.courseinfo_category_btn);
		tab_recommend.setOnClickListener(this);
		tab_category.setOnClickListener(this);
		// The recommend tab starts selected, which matches the state onClick sets for that button.
		tab_recommend.setSelected(true);
		tab_recommend.setTextColor(getResources().getColor(R.color.white));
		tab_category.setTextColor(getResources().getColor(R.color.tabcolor));
		tab_recommendlayout = (LinearLayout) myParent.findViewById(R.id.tab_recommend);
		tab_categorylayout = (LinearLayout) myParent.findViewById(R.id.tab_category);
		pListView = (GridView)myParent.findViewById(R.id.parentcotegory);
		initData();
	}
	
	/**
	 * Only logs. Both item listeners use startActivity, so no result comes back from them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("tang", " MoreCoureFragment requestCode: "+requestCode
				+", resultCode: "+ resultCode);

	}
	private void  initData() {
		// Offline, no request is made and courseList stays null. The footer handler then refuses
		// to load more.
		if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){
			courseList = new ArrayList<Course>();
			// The list is created before the call, and initView hands it to the adapter before the
			// asynchronous reply can fill it.
			doMyCourse(mCurPage, 5);
		}
		initView();
		// app.categoryList is shared application state, and logout clears it. When it is empty,
		// the grid gets no adapter and only a toast is shown.
		if(app.categoryList.size() == 0){
			Toast.makeText(mActivity, "无更多课程，请等待开课!", Toast.LENGTH_SHORT).show();
		}else{
			pAdapter = new CategoryAdapter(mActivity, app.categoryList);
			pListView.setAdapter(pAdapter);
			pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){
					
					// The position indexes app.categoryList directly, because the grid's adapter
					// was built over that same list.
					Category category = app.categoryList.get(position);
					Intent intent = new Intent();
					intent.setClass(mActivity, CategoryInfoActivity.class);
					intent.putExtra("titlename", category.name);
					intent.putExtra("categoryid", category.id);
					intent.putExtra("spoc", spoc);
					startActivity(intent);
					mActivity.overridePendingTransition(R.anim.my_course_activity_in,R.anim.laucher_activity_left);
					}else {
						Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	private void initView() {
		myListView = (ListView) myParent.findViewById(R.id.my_course_listview);
		myListView.setFocusable(true);
		myListView.setOnItemClickListener(new MyCourseItemListener());
		pullToRefreshView = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view);
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			 @Override
			    public void onFooterRefresh(PullToRefreshView view) {
				 // Runs 200 ms later on the main thread.
				 pullToRefreshView.postDelayed(new Runnable() {
					 @Override
					 public void run() {
						 // The page is advanced first and stepped back if no request is sent.
						 // Example: count 12, five per page. Pages 1 and 2 give 10 courses, and 10
						 // < 12, so page 3 is requested. After 12 are loaded, the next pull shows
						 // the toast and mCurPage returns to 3.
						 mCurPage++;
						 if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){
							 if(courseList != null && courseList.size() < maxCount_more){
								 doMyCourse(mCurPage, 5);
							 }
							 else{
								 Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
								 mCurPage --;
							 }
						 }else {
							 Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
							 mCurPage --;
						}
						 // The footer finishes right after the request is sent, not when its reply
						 // arrives.
						 pullToRefreshView.onFooterRefreshComplete();
					 }
				 }, 200);
			 }
		});
		
		         /* 刷新 */
		 pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// A header pull never reloads. After 500 ms it shows a toast and finishes the
				// refresh.
				pullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, "没有最新的课程", Toast.LENGTH_SHORT).show();
						pullToRefreshView.onHeaderRefreshComplete();
					}
				}, 500);
			}
		});
		// The adapter keeps the same courseList reference. flushData's addAll followed by
		// notifyDataSetChanged is how new pages appear.
		adapter = new MoreCourseAdapter(mActivity.getApplicationContext(), courseList, app);
		myListView.setAdapter(adapter);
	}
	
	
	/**
	 * Posts a request for one page of recommended courses. It sends the stored cookie and saves
	 * the cookie from the reply.
	 */
	private void doMyCourse(int curPage, int pageCount) {
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.recommend");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("index", curPage + "");
		params.addBodyParameter("size", pageCount + "");
		params.addBodyParameter("spoc", spoc + "");
		// The signed list repeats the body parameters in the same order, followed by the signing
		// secret. Any change to a parameter must be made in both places.
		List<String> list = new ArrayList<String>();
		list.add("course.recommend");
		list.add("YOUR_CLIENT_ID");
		list.add(curPage + "");
		list.add(pageCount + "");
		list.add(spoc + "");
		list.add("YOUR_SIGN_SECRET");
		
		// If hashing throws, sign stays empty and the request is still sent.
		String sign = "";
		try {
			sign = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		  params.addBodyParameter("sign", sign.toLowerCase());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// The dialog opened here is closed by myCourseAction after a reply, or by
				// onFailure.
				app.showProgressDialog(mActivity);
			    LogUtil.i(TAG, "我的课程 请求  url: " + Constants.Http_ZhiTu_Prefix + "pad.myCourse.do");
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// onDestroyView sets app to null, so a reply that arrives after the view is gone
				// is ignored.
				if (app == null)// 界面已销毁
					return;
				LogUtil.d(TAG, "我的课程  返回： "+responseInfo.result);
				CookUtil.setCook(responseInfo, (ZhituApplication) mActivity.getApplication());
				myCourseAction(responseInfo.result);
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (app == null)// 界面已销毁
					return;
				app.dismissProgressDialog();
				// Takes back the page a footer pull advanced. Page 1 is left as it is.
				if(mCurPage > 1){
					mCurPage --;
				}
				Toast.makeText(mActivity,R.string.on_failure_warn,Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * "000000" appends the page, "000003" ends the session, and anything else shows the server's
	 * message and winds back a page advanced by a pull. If the JSON cannot be parsed, returnCode
	 * stays empty and the default message is shown. The progress dialog is closed on every path;
	 * onFailure closes it separately.
	 */
	public void myCourseAction(String result){
		// The empty default sends an unparsable body to the message branch.
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			// optString returns an empty string when "code" is missing, so that case also shows
			// the message.
			returnCode = root.optString("code");
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("000000".equals(returnCode)) {
			flushData(root);
		}else if("000003".equals(returnCode))
		{
			mActivity.sessionTimeOut();
		} else {
			Toast.makeText(mActivity, returnMsg, Toast.LENGTH_SHORT).show();
			if(mCurPage > 1){
				mCurPage --;
			}
		}
		app.dismissProgressDialog();
	}

	/**
	 * Reads result.courses and result.count. The count is stored on every successful page. An
	 * empty first page shows the no-course layout. A page with courses is parsed and appended. An
	 * empty later page shows a toast and steps the page back, for example from 4 to 3.
	 */
	private void flushData(JSONObject root) {
	    if(root != null){
	    	    JSONArray courses = root.optJSONObject("result").optJSONArray("courses");
	    	    int size = courses.length() ;
	    	    maxCount_more = root.optJSONObject("result").optInt("count");
				if(mCurPage == 1 && size == 0)
				{
					noCourseShow();
				}else if(size > 0)
				{
					List<Course> list = new ArrayList<Course>();
					ParseHelper.parseCourses(courses, list);
					courseList.addAll(list);
			    	adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(mActivity, "无更多课程~", Toast.LENGTH_SHORT).show();
					if(mCurPage > 1){
						 mCurPage --;
					 }
				}
	    }
	} 

	private void noCourseShow() {
		// Looks the view up again if the field was never set.
		if(pullToRefreshView == null)
		{
			pullToRefreshView = (PullToRefreshView) myParent.findViewById(R.id.mycourse_pull_refresh_view);
		}
		pullToRefreshView.setVisibility(View.GONE);
		myParent.findViewById(R.id.no_course_layout).setVisibility(View.VISIBLE);
	}
	
/**
 * Opens course details. The position indexes courseList, which is the same list the adapter shows.
 */
class MyCourseItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtil.d(TAG, "更多课程点击事件");
			if(CommonUtil.isNetworkAvilable(mActivity.getApplicationContext())){
			Course course = courseList.get(position);
			Intent intent = new Intent(mActivity, CourseInfoActivity.class);
			intent.putExtra("courseId", course.id);
			intent.putExtra("sessionId", course.courseSessionId);
			intent.putExtra("courseName", course.courseName);
			intent.putExtra("coverUrl", course.courseCoverUrl);
			intent.putExtra("videoUrl",  course.courseVideoUrl);
			// "type" is always "1" for courses opened from this list.
			intent.putExtra("type", "1");				
			startActivity(intent);	
			LogUtil.e("tang", "startActivityForResult(intent, 321)");
			mActivity.overridePendingTransition(R.anim.my_course_activity_in,R.anim.laucher_activity_left);
		}else {
			Toast.makeText(mActivity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
	  }
	}
	
	@Override
	public void onDestroy() {
		 super.onDestroy();
	}
	
	public void onDestroyView() {
		super.onDestroyView();
		// Setting app to null makes any pending HTTP callback return early.
		myParent = null;
		app = null;
	}
	@Override
	public void onClick(View v) {
		// Switches tabs by setting each button's selection and text colour and showing one of the
		// two layouts. Each branch sets all six views.
		switch (v.getId()) {
		case R.id.courseinfo_recommend_btn:
			tab_recommend.setSelected(true);
			tab_category.setSelected(false);
			tab_recommend.setTextColor(getResources().getColor(R.color.white));
			tab_category.setTextColor(getResources().getColor(R.color.tabcolor));
			tab_recommendlayout.setVisibility(View.VISIBLE);
			tab_categorylayout.setVisibility(View.GONE);
			break;
		case R.id.courseinfo_category_btn:
			tab_recommend.setSelected(false);
			tab_category.setSelected(true);
			tab_category.setTextColor(getResources().getColor(R.color.white));
			tab_recommend.setTextColor(getResources().getColor(R.color.tabcolor));
			tab_recommendlayout.setVisibility(View.GONE);
			tab_categorylayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

}
