/*
 * Shows the result of a finished test and then closes the test screen. The host sets data through
 * setData before the fragment's activity is created. onActivityCreated then either shows a score
 * that was passed in, when withkey is "1", or builds the user's answers from quizs, signs them and
 * posts them to the server. On both paths, once a score is shown, message 1 is queued on mHandler,
 * which finishes TestActivity two seconds later. A server error code closes the activity at once,
 * while a network failure only shows a toast and leaves it open.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.test;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ResultFragment extends Fragment {
    TextView scoreTxt;
    protected TestActivity mActivity;
    private View mParent;
    private final String TAG = "ResultFragment";
    int score;
    long userId;
    String chapterId;
    String submitId;
    String paperid;
    String testpaperid;
    
    public ZhituApplication app;
    List<TestQuiz> quizs;
    public TextView restult_congratulation;
    public String withkey;
    public String readoverScore;
    /**
     * Created with the no-argument constructor, so it runs on the thread that builds the fragment,
     * normally the main thread. The 2000 ms delay keeps the score visible before the screen
     * closes.
     */
    Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// message 1 closes the test screen
    		if(msg.what==1){
    			mActivity.finish();
    		}
    	}
    };
    
    public void setData(int correct, int total, long userId, String chapterId) {
    	LogUtil.d(TAG, "correct:" + correct + ", total:" + total);
    	// Rounds half up to a whole percent: 7 of 9 gives 77.78 + 0.5 = 78.28, which casts to 78.
    	// A total of 0 gives NaN or infinity, which the int cast turns into 0 or
    	// Integer.MAX_VALUE.
    	this.score = (int) (100.0 * correct / total + 0.5);
    	this.userId = userId;
    	this.chapterId = chapterId;
    }
    
    /**
     * Supplies every value that onActivityCreated and getTestData read. It has to be called before
     * onActivityCreated runs, because withkey is dereferenced there.
     */
    public void setData(ZhituApplication app,String paperid,String testpaperid,String submitId,List<TestQuiz> quizs,String withkey,String readoverScore){
    	this.app = app;
    	this.paperid = paperid;
    	this.testpaperid = testpaperid;
    	this.submitId = submitId;
    	this.quizs = quizs;
    	this.withkey = withkey;
    	this.readoverScore = readoverScore;
    	
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.fragment_test_result, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mParent = getView();
        mActivity = (TestActivity) getActivity();
        scoreTxt = (TextView) mParent.findViewById(R.id.score_txt);
        restult_congratulation = (TextView) mParent.findViewById(R.id.restult_congratulation);
        // With withkey "1", readoverScore is shown as given and no request is sent. Any other
        // value submits the answers.
        if(withkey.equals("1")){
        	restult_congratulation.setText("您的本次测试得分：");
        	scoreTxt.setText(readoverScore);
        	mHandler.sendEmptyMessageDelayed(1, 2000);
        }else{
        	getTestData();
        }
        
	}
	
	private void getTestData(){
		app.showProgressDialog(mActivity);
		JSONArray array = new JSONArray();
		try{
			// Builds one JSON object per quiz, in list order. Any exception leaves the loop, and
			// the answers sent are then only the objects put so far.
			for(int i=0;i<quizs.size();i++){
				JSONObject object = new JSONObject();
				object.put("quizId", quizs.get(i).quizId);
				// Type 2 joins, with commas, the option ids of every true entry in
				// multipleSelecteds, using the same index into options. True at 0 and 2 gives
				// "id0,id2". If none is selected, an empty string is sent.
				if(quizs.get(i).quizType==2){
					String multid = "";
					for(int j=0;j<quizs.get(i).multipleSelecteds.length;j++){
						if(quizs.get(i).multipleSelecteds[j]){
							if(multid.equals("")){
								multid= quizs.get(i).options.get(j).optionId;
							}else{
								multid= multid+","+quizs.get(i).options.get(j).optionId;
							}
						}
					}
					object.put("userAnswer", multid);
					object.put("useTime", "10");
				}else if(quizs.get(i).quizType==1||quizs.get(i).quizType==4){
					int key = quizs.get(i).radioSelected;
					String id= quizs.get(i).options.get(key).optionId;
					object.put("userAnswer", id);
					object.put("useTime", "10");
					
				}
				
				array.put(object);
			}

		}catch(Exception e){
			
		}
		RequestParams params = new RequestParams();
		params.setHeader("Cookie",CookUtil.getCook(app));
		params.addBodyParameter("cmd", "exam.submit.test");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("paperid", paperid);
		params.addBodyParameter("testpaperid", testpaperid);
		params.addBodyParameter("submitid", submitId);
		params.addBodyParameter("usetime", "300");
		// The answers text must match the text hashed below. Adding or reordering a body parameter
		// needs the same change in the sign list.
		params.addBodyParameter("answers", array.toString());

		// values signed in request order, followed by the signing secret
		List<String> list = new ArrayList<String>();
		list.add("exam.submit.test");
		list.add("YOUR_CLIENT_ID");
		list.add(paperid);
		list.add(testpaperid);
		list.add(submitId);
		list.add("300");
		list.add(array.toString());
		list.add("YOUR_SIGN_SECRET");
		String sign = "";
		try{
			sign = SecurityUtils.setHashMD5List(list);
		}catch(Exception e){
			
		}
		// If hashing throws, sign stays empty, so an empty sign is sent.
		params.addBodyParameter("sign",sign.toLowerCase());
		HttpUtils http = new HttpUtils();

		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Cookies from the response are stored before the body is parsed, so later
						// requests carry them.
						CookUtil.setCook(responseInfo, app);
						testDataOk(responseInfo.result);
						app.dismissProgressDialog();

						// Closes the test screen two seconds after the response is handled.
						mHandler.sendEmptyMessageDelayed(1, 2000);
					}

					private void testDataOk(String result) {

                         try {
                        	
                        	JSONObject root = new JSONObject(result);
  						String returnCode = root.optString("code");
  						String msg = root.optString("message");
  						// Only the code "000000" counts as success. Any other code toasts the
  						// server's message and closes the activity at once.
  						if (!returnCode.equals("000000")) {
  							Toast.makeText(mActivity, msg,
  									Toast.LENGTH_SHORT).show();
  							app.dismissProgressDialog();
  							mActivity.finish();
  							
  						} else {
                        	JSONObject data = root.optJSONObject("result");
                        	// The score comes from result.readoverScore. The broadcast carries no
                        	// extras and only tells receivers of that action that the test has
                        	// been submitted.
                        	scoreTxt.setText(data.optString("readoverScore"));
                        	Intent intent = new Intent("com.solrifen.zhitu.phone.Get_Back_Test_Action");
                        	mActivity.sendBroadcast(intent);
  						}
                         } catch (JSONException e) {
             				e.printStackTrace();
                         }
                         
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						app.dismissProgressDialog();
						Toast.makeText(mActivity,"获取信息失败...",Toast.LENGTH_SHORT).show();
     				   
						
					}

				});
	}
}
