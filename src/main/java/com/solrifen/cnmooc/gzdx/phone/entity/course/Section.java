/*
 * Holds one section of a chapter, with its lectures in a list that stays null until set. The
 * three-argument constructor fills only userId, courseId and chapterId.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

import java.util.List;

public class Section {
	public String sectionId;
	public long userId;
	public String courseId;
	public String courseSessionId;
	public String chapterId;
	public String sectionNo;
	public String sectionOrder;
	public String sectionName;
	public int size;
	public List<Lecture> lectures;

	public Section() {

	}

	public Section(long userId, String courseId, String chapterId) {
		this.userId = userId;
		this.courseId = courseId;
		this.chapterId = chapterId;
	}

	public String toPrint() {
		return "sectionName= " + sectionName + ", " + "; ";
	}
}
