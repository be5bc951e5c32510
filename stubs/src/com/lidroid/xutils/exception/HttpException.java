/* Stand-in for xUtils' HttpException (the library is not served): the error a request ends with. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
