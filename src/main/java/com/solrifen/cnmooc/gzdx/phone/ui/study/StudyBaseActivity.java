/*
 * Base screen for the study players: it loads the current lecture from the application's shared
 * cursor (`app.sd`), fills the header and wires the previous and next buttons. Those buttons move
 * that cursor and replace this activity with the player that matches the item found. A broadcast
 * that carries a server reply decides whether the learner may go on. The class also reports
 * playback progress and behaviour logs by signed POST requests, and saves progress and logs to the
 * local database.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.db.DbManager;
import com.solrifen.cnmooc.gzdx.phone.entity.MyLog;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StudyBaseActivity extends Activity {

	private final String TAG = "StudyBaseActivity";

	// 所有studyActivity共同的结构
	protected Lecture lecture;

	/**
	 * Filled only by `initBaseView`, so both layouts stay null until a subclass calls it.
	 */
	protected RelativeLayout indicateLayout;
	protected RelativeLayout upDownLayout;

	protected ZhituApplication app;
	protected DbManager dbManager;
	private SharedPreferences prefs;
	/**
	 * Device description taken from the application, supplying the `ds`, `dc`, `os`, `ov` and `ln`
	 * fields of every `learn.log` request.
	 */
	public MyLog log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ZhituApplication) this.getApplication();
		dbManager = new DbManager(this.getApplicationContext());
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		log = app.getIphoneSystem();

		// The receiver is registered here and unregistered in `onDestroy`, so it listens only
		// while this activity exists.
		studyReceiver = new StudyReceiver();
		IntentFilter filter = new IntentFilter();
		// 接收广播
		filter.addAction("com.haodaxue.zhitu.phone.Can_Next_Action");
		registerReceiver(studyReceiver, filter);

		// Read after setup so that later cursor moves can be undone with `app.sd.make(lecture)`.
		lecture = app.sd.getCurLecture();
	}

	private StudyReceiver studyReceiver;

	class StudyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.haodaxue.zhitu.phone.Can_Next_Action".equals(action)) {
				flushNext(intent.getStringExtra("backFromServer"));
			}
		}
	}

	/**
	 * Handles the server reply carried by the broadcast. Only `returnCode` 200 is acted on, and
	 * other codes are ignored. When `canLearning` is true, the loop walks the tags from the cursor
	 * `app.sd.point` onward: each lecture tag is marked with status 1, recorded as changed and
	 * saved for the logged-in user, and the first chapter tag stops the walk and opens the current
	 * lecture. Example: point 4 with tags lecture, lecture, chapter updates the items at 4 and 5,
	 * then opens at 6.
	 */
	private void flushNext(String backFromServer) {
		try {
			JSONObject root = new JSONObject(backFromServer);
			if (root.optInt("returnCode") == 200) {
				app.dismissProgressDialog();
				JSONObject obj = root.optJSONObject("data");
				// A missing flag counts as false and leads to the refusal dialog.
				boolean canLearning = obj.optBoolean("canLearning", false);
				if (canLearning) {
					int i = app.sd.point;
					while (true) {
						String key = app.sd.getTag(i);
						if (key.contains("chapter")) {
							showNextLecture(app.sd.getCurLecture());
							break;
						} else if (key.contains("lecture")) {
							Lecture lec = app.sd.getLecture(key);
							lec.status = 1;
							app.sd.addChangeLecture(lec.lectureId);
							dbManager.updateLectureStatus(
									MyPreference.getLoginUserId(prefs),
									lec.lectureId, lec.status);
						}
						i++;
					}
				}

				else {
					nextNot();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refusal dialog: OK closes this screen, and Cancel moves the shared cursor back one step
	 * while this screen stays open.
	 */
	private void nextNot() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("未满足进入下一章的学习条件,将返回课程目录页面")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						StudyBaseActivity.this.finish();
					}

				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						app.sd.point = app.sd.point - 1;
					}

				}).create();
		dialog.show();
	}

	/**
	 * 初始化顶部基本信息
	 */
	protected void initBaseView() {
		indicateLayout = (RelativeLayout) findViewById(R.id.study_indicate_layout);
		upDownLayout = (RelativeLayout) findViewById(R.id.up_down_control_lt);

		TextView chapterNoTxt = (TextView) findViewById(R.id.chapter_no_txt);
		chapterNoTxt.setText("第" + lecture.chapterNo + "章");
		TextView lectureNoTxt = (TextView) findViewById(R.id.lecture_no_txt);
		lectureNoTxt.setText("第" + lecture.sectionNo + "讲");
		TextView lectureNameTxt = (TextView) findViewById(R.id.lecture_name_txt);
		lectureNameTxt.setText(lecture.lectureName);

		findViewById(R.id.last_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toLastLceture();
					}
				});

		findViewById(R.id.next_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toNextLecture();
					}
				});
	}

	/**
	 * Moves the shared cursor back until it reaches a lecture that has a player. Item type 10
	 * opens the offline video screen when `downStatus` is 3 and the online one otherwise, and type
	 * 20 opens the PDF screen. Chapter tags and other types recurse one more step back. Example:
	 * cursor 5 with tags at 4 and 3 being a chapter and a type 20 lecture ends at 3 and opens the
	 * PDF screen. Going below 0 shows a toast and restores the cursor.
	 */
	protected void toLastLceture() {
		app.sd.point--;
		if (app.sd.point < 0) {
			Toast.makeText(this, "上面没有数据了~~", Toast.LENGTH_SHORT).show();
			// Stepping back past the start returns point to the lecture shown here.
			app.sd.make(lecture);
		} else {

			if (app.sd.getCur().contains("lecture")) {
				Lecture lec = app.sd.getCurLecture();
				Intent intent = null;
				// 视频 offline or online
				if (lec.itemType == 10) {
					if (lec.downStatus == 3) {
						intent = new Intent(this, NewVideoOffLineActivity.class);
					} else {
						intent = new Intent(this, NewVideoOnLineActivity.class);
					}
				}

				// 文档
				else if (lec.itemType == 20) {
					intent = new Intent(this, PDFActivity.class);
				} else {
					// 其他类型跳过，继续向前查找
					toLastLceture();
					return;
				}

				// `finish` comes before `startActivity`, so the back stack holds only the newly
				// opened player.
				this.finish();
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.startActivity(intent);
			}else{
				toLastLceture();
			}
		}
	}

	/**
	 * Mirror of `toLastLceture`, stepping forward. The end test compares the cursor with
	 * `app.sd.list.size()`, so the last valid position is size - 1. Skipped items recurse until a
	 * playable lecture or the end is reached.
	 */
	protected void toNextLecture() {
		app.sd.point++;
		if (app.sd.point >= app.sd.list.size()) {
			Toast.makeText(this, "下面没有数据了~~", Toast.LENGTH_SHORT).show();
			// Stepping past the end returns point to the lecture shown here.
			app.sd.make(lecture);
		} else {
			if (app.sd.getCur().contains("lecture")) {
				Lecture lec = app.sd.getCurLecture();
				Intent intent = null;
				// 视频 offline or online
				if (lec.itemType == 10) {
					if (lec.downStatus == 3) {
						intent = new Intent(this, NewVideoOffLineActivity.class);
					} else {
						intent = new Intent(this, NewVideoOnLineActivity.class);
					}
				}
				// 文档
				else if (lec.itemType == 20) {
					intent = new Intent(this, PDFActivity.class);
				} else {
					// 其他类型跳过，继续向后查找
					toNextLecture();
					return;
				}
				this.finish();
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.startActivity(intent);
			} else {
				toNextLecture();
			}
		}

	}

	/**
	 * Chooses the screen for the lecture opened after `flushNext`. Type 10 opens the offline or
	 * online video screen by `downStatus`, type 30 opens the audio screen, and every other type
	 * falls to the PDF screen.
	 */
	private void showNextLecture(Lecture lec) {

		Intent intent;

		if (lec.itemType == 10) {
			if (lec.downStatus == 3) {
				intent = new Intent(this, VideoOffLineActivity.class);
			} else {
				intent = new Intent(this, VideoOnLineActivity.class);
			}
		}

		else if (lec.itemType == 30) {
			intent = new Intent(this, AudioActivity.class);
		} else {
			intent = new Intent(this, PDFActivity.class);
		}
		this.finish();
		this.startActivity(intent);

	}

	/**
	 * Turns milliseconds into "mm:ss", dropping the leftover milliseconds: 125000 gives s = 125,
	 * min = 2, s = 5, "02:05". Minutes are not capped, so an hour shows as "60:00".
	 */
	protected String getFormatTime(int m) {
		int s = m / 1000;
		int min = s / 60;
		s = s % 60;
		return String.format("%02d:%02d", min, s);
	}

	/**
	 * 实时 更新 进度
	 * 
	 * @param courseId
	 * @param lectureId
	 * @param progress
	 * @param maxDuration
	 * @param meta
	 */
	public void realTimeProgressUpdate(String courseId, String lectureId,
			int progress, int maxDuration, int meta) {

		// Sends a `learn.pos` report, then writes the same progress to the local database. The
		// write runs right after the request is queued, so it happens whether or not the server
		// accepts the report.
		LogUtil.d(TAG, "实时更新学习进度，启动service...  courseId:" + courseId
				+ ", lectureId:" + lectureId + ", progress:" + progress
				+ ", isOver:" + meta);

		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "learn.pos");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("item", lectureId);
		params.addBodyParameter("last", progress + "");
		params.addBodyParameter("max", maxDuration + "");
		params.addBodyParameter("meta", meta + "");

		// `signList` holds the body values in the same order as the `add` calls above, followed by
		// the signing key. Any change to the body parameters must be mirrored here, or the sign
		// will not match.
		List<String> signList = new ArrayList<String>();
		signList.add("learn.pos");
		signList.add("YOUR_CLIENT_ID");
		signList.add(lectureId);
		signList.add(progress + "");
		signList.add(maxDuration + "");
		signList.add(meta + "");
		signList.add("YOUR_SIGN_KEY");

		// If hashing throws, the request is still sent, with an empty `sign`.
		String sign = "";
		try {
			sign = SecurityUtils.setHashMD5List(signList);
		} catch (Exception e) {
		}

		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		// `onSuccess` stores the response cookie and parses `code` and `message`, but does nothing
		// with either result. Failures are dropped without notice.
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						LogUtil.d(TAG, "进度返回：" + responseInfo.result);
						String returnCode = "";
						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						CookUtil.setCook(responseInfo, app);
						try {
							JSONObject root = new JSONObject(responseInfo.result);
							returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							if ("000000".equals(returnCode)) {

							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
		dbManager.updateLectureProgress(
				MyPreference.getLoginUserId(prefs), lectureId,
				meta, progress, maxDuration);
	}

	/**
	 * Saves progress only to the local database, passing an extra trailing 1 that
	 * `realTimeProgressUpdate` does not pass.
	 */
	public void offlineProgressUpdate(String lectureId, int progress,
			int maxDuration, int isOver) {
		dbManager.updateLectureProgress(MyPreference.getLoginUserId(prefs),
				lectureId, isOver, progress, maxDuration, 1);
	}

	/**
	 * 实时 更新 log
	 * 
	 * @param lectureId
	 * @param si
	 * @param vs
	 * @param it
	 * @param sp
	 * @param at
	 */
	public void realTimeLogUpdate(String lectureId, String si, String vs,
			String it, String sp, String at) {
		// The time is read once, so the `ad` body value and the signed value are the same.
		String time = app.getMillTime();
		
		RequestParams params = new RequestParams();
		params.setHeader("Cookie", CookUtil.getCook(app));
		params.addBodyParameter("cmd", "learn.log");
		params.addBodyParameter("client", "YOUR_CLIENT_ID");
		params.addBodyParameter("ds", log.getDs());
		params.addBodyParameter("dc", log.getDc());
		params.addBodyParameter("os", log.getOs());
		params.addBodyParameter("ov", log.getOv());
		// The body key is `ln`, but its value comes from `log.getIn()`.
		params.addBodyParameter("ln", log.getIn());
		params.addBodyParameter("si", si);
		params.addBodyParameter("vs", vs);
		params.addBodyParameter("ii", lectureId);
		params.addBodyParameter("it", it);
		params.addBodyParameter("sp", sp);
		params.addBodyParameter("at", at);
		params.addBodyParameter("ad", time);

		// Same signing rule as the progress report: values in body order, then the key last.
		List<String> signList = new ArrayList<String>();
		signList.add("learn.log");
		signList.add("YOUR_CLIENT_ID");
		signList.add(log.getDs());
		signList.add(log.getDc());
		signList.add(log.getOs());
		signList.add(log.getOv());
		signList.add(log.getIn());
		signList.add(si);
		signList.add(vs);
		signList.add(lectureId);
		signList.add(it);
		signList.add(sp);
		signList.add(at);
		signList.add(time);
		signList.add("YOUR_SIGN_KEY");

		String sign = "";
		try {
			sign = SecurityUtils.setHashMD5List(signList);
		} catch (Exception e) {
		}

		params.addBodyParameter("sign", sign.toLowerCase());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constants.Http_ZhiTu_Prefix,
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						CookUtil.setCook(responseInfo, app);
						LogUtil.d(TAG, "行为日志 返回： " + responseInfo.result);
						String returnCode = "";
						String returnMsg = "服务器或网络出现错误，请稍后再试~";
						CookUtil.setCook(responseInfo, app);
						try {
							JSONObject root = new JSONObject(responseInfo.result);
							returnCode = root.optString("code");
							returnMsg = root.optString("message", returnMsg);
							if ("000000".equals(returnCode)) {

							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});

	}

	// 离线时日志先存入数据库
	public void offlineLogUpdate(MyLog log) {
		// The user id is turned into a string by concatenation before it is passed as the owner of
		// the stored log.
		dbManager.addLog(MyPreference.getLoginUserId(prefs) + "", log);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(studyReceiver);
		super.onDestroy();
	}

}
