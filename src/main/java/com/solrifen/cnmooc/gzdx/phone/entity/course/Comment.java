/*
 * Holds one comment with its author's details and a star count; userId is a boxed Long, so it can
 * be null.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

public class Comment {
	public String content;
	public Long userId;
	public String userName;
	public String headUrl;
	public String timeStr;

	public int commStar;

	public String toPrint() {
		return "userId= " + userId + ", userName= " + userName + ", content= "
				+ content + "; ";
	}
}
