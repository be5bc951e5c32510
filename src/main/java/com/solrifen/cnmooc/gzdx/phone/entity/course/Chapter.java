/*
 * Holds one chapter of a course, with its sections in the section list, which stays null until
 * set. The two-argument constructor fills only userId and courseId.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

import java.util.List;

public class Chapter {
	public String chapterId;
	public long userId;
	public String courseId;
	public String courseSessionId;
	public String chapterNo;
	public String ChartOrder;
	public String chapterName;
	public int size;
	public int bestScore;
	public List<Section> section;

	public Chapter() {

	}

	public Chapter(long userId, String courseId) {
		this.userId = userId;
		this.courseId = courseId;
	}

	public String toPrint() {
		return "chapterNo= " + chapterNo + ", chapterName= " + chapterName
				+ ", size= " + size + "; ";
	}
}
