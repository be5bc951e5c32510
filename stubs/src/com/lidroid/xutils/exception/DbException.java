/* Stand-in for xUtils' DbException (the library is not served): a failed store of download state. */
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	public DbException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
