/*
 * Fetches the course categories from the server and then routes the user to the home page or the
 * sign-in page. The signed-in check runs only after the category request ends, whether it succeeds
 * or fails, so the app never waits here for good. The request carries the saved cookie and a sign
 * built from the cmd, the client and the key. The cookie in the response is saved back. When the
 * response code is "000000", its result array replaces the application's category list, which
 * later screens share.
 */
package com.solrifen.cnmooc.gzdx.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnmooc.gzdx.phone.logic.ParseHelper;
import com.solrifen.cnmooc.gzdx.phone.ui.HomeActivity;
import com.solrifen.cnmooc.gzdx.phone.ui.UnifyLucherActivity;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页: loads the categories, then opens the home page when signed in, else the sign-in page.
 */
public class LaucherActivity extends Activity {
	private ZhituApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 从登录页返回：退出
		if (getIntent().hasExtra("coursedetails")) {
			finish();
			return;
		}
		app = (ZhituApplication) getApplication();
		// app must be set before this call, because the request and its callbacks reach the cookie
		// and the category list through it.
		initCategory();
	}

	private void initCategory() {
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "course.category");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		List<String> list = new ArrayList<String>();
		list.add("course.category");
		list.add("YOUR_CLIENT_ID");
		list.add("YOUR_SIGN_KEY");
		String ss = "";
		try {
			ss = SecurityUtils.setHashMD5List(list);
		} catch (Exception e) {
		}
		// If hashing throws, ss stays empty and the request still goes out, with an empty sign.
		params.addBodyParameter("sign", ss.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The cookie is stored before parsing, so it is kept even when the body is not
				// valid JSON.
				CookUtil.setCook(responseInfo, app);
				try {
					JSONObject root = new JSONObject(responseInfo.result);
					if ("000000".equals(root.optString("code"))) {
						JSONArray categories = root.optJSONArray("result");
						// The list is cleared only on this branch, so any other code or a parse
						// error leaves the earlier list as it was.
						app.categoryList.clear();
						ParseHelper.parseCategory(categories, app.categoryList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				next();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				next();
			}
		});
	}

	private void next() {
		Intent intent;
		// A stored user id of 0 means signed out; 0 is the default, and it is also what setLogout
		// leaves.
		if (MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(this)) != 0) {
			intent = new Intent(this, HomeActivity.class);
		} else {
			intent = new Intent(this, UnifyLucherActivity.class);
			intent.putExtra("courseTag", "0");
		}
		startActivity(intent);
		// finish() takes the launcher off the back stack, so Back from the next page does not
		// return here.
		finish();
	}
}
