/* Stand-in for xUtils' HttpRequest (the library is not served): only the method names. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		GET, POST
	}
}
