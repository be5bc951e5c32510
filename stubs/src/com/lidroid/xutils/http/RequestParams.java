/* Stand-in for xUtils' RequestParams (the library is not served): headers and form fields of a request. */
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	final Map<String, String> headers = new LinkedHashMap<String, String>();
	final Map<String, String> body = new LinkedHashMap<String, String>();

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addBodyParameter(String name, String value) {
		body.put(name, value);
	}
}
