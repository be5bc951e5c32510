/*
 * Signs a user in to a school's platform in two network steps, then sends them on. On creation it
 * fetches the organization list into the shared app.schools list. The login button posts
 * auth.login to the first school's API URL, and the data, from and key it returns are forwarded to
 * sys.auth on Constants.Http_ZhiTu_Prefix, whose user record is saved through MyPreference. Every
 * request sends the cookie from CookUtil and stores the response cookie back, so the steps share
 * one session. Saved credentials are prefilled once the window attaches, and courseTag decides
 * whether success returns a result or opens HomeActivity.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.LaucherActivity;
import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.logic.ParseHelper;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;
import com.solrifen.cnmooc.gzdx.phone.util.SecurityUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnifyLucherActivity extends Activity implements View.OnClickListener {
    private Button backBtn;
    private TextView schoolView;
    private EditText nameEditText, passwordEditText;
    private Button logBtn;
    private ZhituApplication app;
    private SharedPreferences prefs;
    
    /**
     * Last chosen school's API URL and display name; schoolName is what login() stores as the
     * user's school, and the login button sets it from the first loaded school.
     */
    private String logUrl = "", schoolName = "";
    /**
     * Read from preferences in onAttachedToWindow; 1 is the value login() saves after a successful
     * sign-in, and only then are the fields prefilled.
     */
    private int loginType = 0;
    
    private String loginNo = "";

    private String courseTag = "0";// 0、个人专有我的课程模块登录 1、课程详情页登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.unifylucher);

        app = (ZhituApplication) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Requires the starting intent to carry extras; the value picks the exit route after login
        // and is handed back to LaucherActivity as "coursedetails" when the user leaves by back.
        courseTag = getIntent().getExtras().getString("courseTag");
        initView();
        // Prefetches schools with type "1" so the login button usually finds app.schools already
        // filled and can log in without a second fetch.
        initSchoolData("1");
    }

    private void initView() {
        backBtn = (Button) this.findViewById(R.id.back);
        backBtn.setOnClickListener(this);

        schoolView = (TextView) this.findViewById(R.id.textView2);
        nameEditText = (EditText) this.findViewById(R.id.editText2);
        passwordEditText = (EditText) this.findViewById(R.id.editText3);
        logBtn = (Button) this.findViewById(R.id.stu_login_btn);
        logBtn.setOnClickListener(this);
    }

    /**
     * Runs after onCreate has bound the views, so the saved account, password, school name and URL
     * can be written straight into them.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        loginType = MyPreference.getLoginType(prefs);
        if (loginType == 1) {
            loginNo = MyPreference.getLoginEmail(prefs);
            schoolName = MyPreference.getSchoolName(prefs);
            schoolView.setText(schoolName);

            logUrl = MyPreference.getSchoolUrl(prefs);

            nameEditText.setText(loginNo);
            passwordEditText.setText(MyPreference.getEmailPwd(prefs));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        // Reopens LaucherActivity rather than only finishing, passing courseTag under
        // "coursedetails" so the launcher knows which entry point was used.
        case R.id.back:
            intent = new Intent();
            intent.setClass(this, LaucherActivity.class);
            intent.putExtra("coursedetails", courseTag);
            startActivity(intent);
            this.finish();
            break;
        // With no schools yet, starts another fetch instead of opening the picker, which would
        // have nothing to list; otherwise SchoolActivity opens with request code 99.
        case R.id.textView2:
            if (app.schools == null || app.schools.size() == 0) {
                Toast.makeText(this, "正在获取学校...", Toast.LENGTH_SHORT).show();
                initSchoolData("1");
                return;
            } else {
                intent = new Intent();
                intent.setClass(this, SchoolActivity.class);
                startActivityForResult(intent, 99);
            }
            break;
        case R.id.stu_login_btn:
            // Both branches check the two inputs first; the first logs in at once against the
            // first loaded school, the second fetches schools with type "2" so the fetch callback
            // performs the same login.
            if (app.schools != null && app.schools.size() > 0) {
                if ("".equals(nameEditText.getText().toString()) || "".equals(passwordEditText.getText().toString())) {
                    Toast.makeText(this, "请输入帐号或密码", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    logSchool(app.schools.get(0).aipUrl);
                    // Assigned after logSchool starts its request, but login() reads schoolName
                    // only from the auth response callback, which runs later, so it receives this
                    // value.
                    schoolName = app.schools.get(0).schoolName;
                    logUrl = app.schools.get(0).aipUrl;
                    return;
                }
            } else {
                if ("".equals(nameEditText.getText().toString()) || "".equals(passwordEditText.getText().toString())) {
                    Toast.makeText(this, "请输入帐号或密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // No schools loaded yet: fetch them, then log in with the first one
                initSchoolData("2");
            }

            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            // SchoolActivity reports a pick by result code 99 with "name" and "url" extras; the
            // request code is not checked. The login button itself posts to the first entry of
            // app.schools.
            if (resultCode == 99) {
                String result = data.getStringExtra("name");
                logUrl = data.getStringExtra("url");
                schoolView.setText(result);
                schoolName = result;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * type "1" only loads schools; type "2" also logs in with the first school once the list
     * arrives.
     */
    private void initSchoolData(final String type) {
        RequestParams params = new RequestParams();
        params.setHeader("Cookie", CookUtil.getCook(app));
        params.addBodyParameter("cmd", "sys.org");
        params.addBodyParameter("client", "YOUR_CLIENT_ID");

        params.addBodyParameter("index", "1");
        params.addBodyParameter("authuser", "");
        params.addBodyParameter("size", "200");
        params.addBodyParameter("type", "40");
        // The sign list repeats the body values in the order they were added and appends the app
        // secret, so here it holds seven entries: cmd, client, "1", "", "200", "40", secret. An
        // exception while hashing leaves sign empty.
        List<String> list = new ArrayList<String>();
        list.add("sys.org");
        list.add("YOUR_CLIENT_ID");
        list.add(1 + "");
        list.add("");
        list.add("200");
        list.add("40");
        list.add("YOUR_APP_SECRET");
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
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                CookUtil.setCook(responseInfo, app);
                String returnMsg = "服务器或网络出现错误，请稍候再试~";
                try {
                    JSONObject root = new JSONObject(responseInfo.result);
                    String returnCode = root.optString("code");
                    returnMsg = root.optString("message", returnMsg);
                    // "000000" is the only code treated as success; any other code shows the
                    // server's message, or the default text when the response has none.
                    if ("000000".equals(returnCode)) {
                        JSONObject schools = root.getJSONObject("result");
                        JSONArray JsonSchools = schools.optJSONArray("orgs");
                        // Fills the shared app.schools list that onClick and the type "2" branch
                        // below read at index 0.
                        ParseHelper.parseSchools(JsonSchools, app.schools, prefs);
                        if (type.equals("2")) {
                            logSchool(app.schools.get(0).aipUrl);
                            schoolName = app.schools.get(0).schoolName;
                            logUrl = app.schools.get(0).aipUrl;
                        }
                    } else {
                        Toast.makeText(UnifyLucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(UnifyLucherActivity.this, R.string.on_failure_warn, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void logSchool(final String url) {
        final String userName = nameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        // The password is encrypted before it is sent and before it enters the sign list, so the
        // hash covers the encrypted form; the plain password is kept only for login() to save.
        final String encPassword = SecurityUtils.encryptText(password);

        RequestParams params = new RequestParams();
        params.setHeader("Cookie", CookUtil.getCook(app));
        params.addBodyParameter("cmd", "auth.login");
        params.addBodyParameter("client", "YOUR_CLIENT_ID");

        params.addBodyParameter("user", userName);
        params.addBodyParameter("password", encPassword);
        List<String> list = new ArrayList<String>();
        list.add("auth.login");
        list.add("YOUR_CLIENT_ID");
        list.add(userName);
        list.add(encPassword);
        list.add("YOUR_APP_SECRET");
        String sign = "";
        try {
            sign = SecurityUtils.setHashMD5List(list);
        } catch (Exception e) {
        }
        params.addBodyParameter("sign", sign.toLowerCase());

        HttpUtils http = new HttpUtils();
        // Posted to the school's own URL rather than the main endpoint; the data, from and key in
        // its result are what sys.auth receives besides the client id.
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                app.showProgressDialog(UnifyLucherActivity.this, "正在认证，请稍候...");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                CookUtil.setCook(responseInfo, app);
                String returnMsg = "服务器或网络出现错误，请稍候再试~";
                try {
                    JSONObject root = new JSONObject(responseInfo.result);
                    String returnCode = root.optString("code");
                    returnMsg = root.optString("message", returnMsg);
                    if ("000000".equals(returnCode)) {
                        JSONObject result = root.getJSONObject("result");

                        String data = result.optString("data");
                        String from = result.optString("from");
                        String key = result.optString("key");

                        // Chains into the second request, passing the typed name and plain
                        // password along with the school so they can be saved once sys.auth
                        // succeeds.
                        login(userName, password, schoolName, url, data, from, key);
                    } else {
                        Toast.makeText(UnifyLucherActivity.this, returnMsg, Toast.LENGTH_SHORT).show();
                        app.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UnifyLucherActivity.this, "认证解析出错...", Toast.LENGTH_SHORT).show();
                    app.dismissProgressDialog();
                }
                app.dismissProgressDialog();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(UnifyLucherActivity.this, "获取认证信息失败...", Toast.LENGTH_SHORT).show();
                app.dismissProgressDialog();
            }
        });
    }

    /**
     * Second step: sends data, from and key from auth.login, signs them as sys.auth, client, from,
     * data, key, secret, and on success saves the user record and leaves this screen.
     */
    private void login(final String name, final String password, final String schoolName, final String schoolUrl,
            String data, String from, String key) {
        RequestParams params = new RequestParams();
        params.setHeader("Cookie", CookUtil.getCook(app));
        params.addBodyParameter("cmd", "sys.auth");
        params.addBodyParameter("client", "YOUR_CLIENT_ID");
        params.addBodyParameter("from", from);
        params.addBodyParameter("data", data);
        params.addBodyParameter("key", key);

        List<String> list = new ArrayList<String>();
        list.add("sys.auth");
        list.add("YOUR_CLIENT_ID");
        list.add(from);
        list.add(data);
        list.add(key);
        list.add("YOUR_APP_SECRET");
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
                app.showProgressDialog(UnifyLucherActivity.this, "正在登录，请稍候...");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                CookUtil.setCook(responseInfo, app);
                String returnMsg = "服务器或网络出现错误，请稍候再试~";
                try {
                    JSONObject root = new JSONObject(responseInfo.result);
                    String returnCode = root.optString("code");
                    returnMsg = root.optString("message", returnMsg);
                    if ("000000".equals(returnCode)) {
                        JSONObject result = root.optJSONObject("result");
                        JSONObject data = result.optJSONObject("user");
                        long userId = data.optLong("userId");
                        String userName = data.optString("aliasName");
                        String userHeadImg = data.optString("avatarUrl");
                        Long inSchool = data.optLong("inSchool");
                        int spoc = (int) data.optLong("spoc");

                        // Saving login type 1 here is what makes onAttachedToWindow prefill the
                        // form next time; "0" and the school name and URL are stored alongside the
                        // user fields.
                        MyPreference.setLoginInfos(prefs, 1, name, password, userId, userName, userHeadImg, inSchool,
                                "0", schoolName, schoolUrl, spoc);
                        // courseTag "1" returns result code 27 to the caller and finishes; any
                        // other value, including the default "0", finishes and opens HomeActivity
                        // instead.
                        if (courseTag.equals("1")) {// 课程详情页登录
                            Intent intent = new Intent();
                            UnifyLucherActivity.this.setResult(27, intent);
                            finish();
                            overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
                        } else {// 个人主界面登录
                            Intent intent = new Intent(UnifyLucherActivity.this, HomeActivity.class);
                            finish();
                            startActivity(intent);
                            overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
                        }
                    } else {
                        // The server's message read above is not used on this path; a fixed
                        // failure text is shown.
                        Toast.makeText(UnifyLucherActivity.this, "登录失败...", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(UnifyLucherActivity.this, "登录解析出错...", Toast.LENGTH_SHORT).show();
                    app.dismissProgressDialog();
                }
                app.dismissProgressDialog();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(UnifyLucherActivity.this, "获取登录信息失败...", Toast.LENGTH_SHORT).show();
                app.dismissProgressDialog();
            }
        });
    }

    /**
     * Handles the hardware back key along the same route as the back button, reopening
     * LaucherActivity with courseTag and finishing, then still passes the event to the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Intent intent = new Intent();
            intent.setClass(this, LaucherActivity.class);
            intent.putExtra("coursedetails", courseTag);
            startActivity(intent);
            this.finish();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
