/* Stand-in for xUtils' ResponseInfo (the library is not served): a reply's body and headers. */
package com.lidroid.xutils.http;

import java.util.List;
import java.util.Map;

public class ResponseInfo<T> {
	public final T result;
	private final Map<String, List<String>> headers;

	public ResponseInfo(T result, Map<String, List<String>> headers) {
		this.result = result;
		this.headers = headers;
	}

	/** First value of a response header, or null. */
	public String getFirstHeader(String name) {
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
				return e.getValue().get(0);
			}
		}
		return null;
	}
}
