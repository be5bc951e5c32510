/* Stand-in for xUtils' HttpUtils (the library is not served): starts requests and downloads. */
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class HttpUtils {
	/** A form POST of params (the only method the app uses). */
	public HttpHandler<String> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		return new HttpHandler<String>(url, params, null, callBack).start();
	}

	/** Fetches url into target, going on from the part already there. */
	public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
		return new HttpHandler<File>(url, new RequestParams(), target, callBack).start();
	}
}
