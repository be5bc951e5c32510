/*
 * Loads one test by item id, then either shows the stored result at once or steps through the
 * quizzes one fragment at a time and ends on the result fragment. getTest posts a signed request
 * that carries the session cookie, and testAction parses the reply, fills the paper ids and the
 * quizs list, and picks the first screen. showQuiz and showResult swap fragments in one container.
 * The same TestQuiz objects go to every quiz fragment and then to ResultFragment, so answers kept
 * in them reach the result.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.test;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.solrifen.cnmooc.gzdx.phone.entity.test.TestQuiz;
import com.solrifen.cnmooc.gzdx.phone.logic.ParseHelper;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 测验：逐题显示，最后提交并显示成绩。withkey 为 "1" 时直接显示已有成绩。
 */
public class TestActivity extends FragmentActivity {
	private final String TAG = "TestActivity";
	private ZhituApplication app;
	private String itemId;
	private String withkey;
	/**
	 * Filled from the reply's result object in testAction and only passed on to ResultFragment.
	 */
	private String paperid, testpaperid, submitId, readoverScore;
	private List<TestQuiz> quizs = new ArrayList<TestQuiz>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		app = (ZhituApplication) getApplication();
		itemId = getIntent().getStringExtra("itemId");
		withkey = getIntent().getStringExtra("withkey");
		getTest();
	}

	private void getTest() {
		RequestParams params = new RequestParams();
		// The stored session cookie goes on every request, and onSuccess stores any new one the
		// server returns.
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "exam.test");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("item", itemId);

		// 签名：按参数顺序拼接后追加密钥再做 MD5
		List<String> signValues = new ArrayList<String>();
		// The sign values follow the body parameter order, with the key added last. SecurityUtils
		// joins them with no separator before hashing, so this order must match the server's.
		signValues.add("exam.test");
		signValues.add("YOUR_CLIENT_ID");
		signValues.add(itemId);
		signValues.add("YOUR_SIGN_KEY");
		String sign = "";
		try {
			sign = SecurityUtils.setHashMD5List(signValues);
		} catch (Exception e) {
		}
		// If hashing throws, sign stays the empty string and is sent as it is.
		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				app.showProgressDialog(TestActivity.this);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "测验 返回： " + responseInfo.result);
				CookUtil.setCook(responseInfo, app);
				app.dismissProgressDialog();
				testAction(responseInfo.result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				app.dismissProgressDialog();
				Toast.makeText(TestActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	private void testAction(String result) {
		// With these defaults, a reply that is not JSON falls to the last branch: returnCode stays
		// empty and the toast shows the default message.
		String returnCode = "";
		String returnMsg = "服务器或网络出现错误，请稍后再试~";
		JSONObject root = null;
		try {
			root = new JSONObject(result);
			returnCode = root.optString("code");
			returnMsg = root.optString("message", returnMsg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ("000000".equals(returnCode)) {
			JSONObject data = root.optJSONObject("result");
			paperid = data.optString("paperid");
			testpaperid = data.optString("testpaperid");
			submitId = data.optString("submitId");
			readoverScore = data.optString("readoverScore");
			ParseHelper.parseTestQuizs(data.optJSONArray("quizs"), quizs, app);
			// withkey "1" goes straight to the result even when no quizzes came back. Otherwise an
			// empty list closes the screen.
			if ("1".equals(withkey)) {
				showResult();
			} else if (quizs.size() > 0) {
				showQuiz(0);
			} else {
				Toast.makeText(this, "暂无测验题", Toast.LENGTH_SHORT).show();
				finish();
			}
		} else if ("000003".equals(returnCode)) {
			// Code 000003 broadcasts the session-timeout action and closes this screen.
			sendBroadcast(new Intent("com.haodaxue.zhitu.phone.Session_Time_Out_Action"));
			finish();
		} else {
			Toast.makeText(this, returnMsg, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 显示第 i 题：排序题用 SortFragment，其余用 ChoiceFragment。答案保存在 TestQuiz 里。
	 */
	private void showQuiz(final int i) {
		BaseTestFragment fragment;
		if (quizs.get(i).quizType == 5) {
			fragment = new SortFragment();
		} else {
			fragment = new ChoiceFragment();
		}
		fragment.quiz = quizs.get(i);
		fragment.order = i;
		fragment.size = quizs.size();
		fragment.showAnswer = true;
		// Each listener captures its own index i, so back and submit move relative to the quiz on
		// screen. With 3 quizzes, submit on i = 2 finds 3 < 3 false and shows the result.
		fragment.onTestOperateListener = new BaseTestFragment.OnTestOperateListener() {
			@Override
			public void onLast() {
				showQuiz(i - 1);
			}

			@Override
			public void onSubmit() {
				if (i + 1 < quizs.size()) {
					showQuiz(i + 1);
				} else {
					showResult();
				}
			}
		};
		replace(fragment);
	}

	private void showResult() {
		ResultFragment fragment = new ResultFragment();
		fragment.setData(app, paperid, testpaperid, submitId, quizs, withkey, readoverScore);
		replace(fragment);
	}

	private void replace(Fragment fragment) {
		// There is no addToBackStack, so each fragment drops the previous one and Back leaves the
		// activity instead of returning to the prior quiz.
		getSupportFragmentManager().beginTransaction().replace(R.id.test_container, fragment).commit();
	}
}
