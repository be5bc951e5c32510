/*
 * Chapter row for the course content list; getType returns TYPE_CHAPTER. chapterId is a long here,
 * whereas Chapter stores it as a String.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

/**
 * 显示章
 */
public class ShowChapter implements IContnet {
	public long userId;
	public String courseId;
	public long chapterId;
	public String chapterNo;
	public String chapterName;
	public int size;
	public int bestScore;

	public ShowChapter() {

	}

	public ShowChapter(long userId, String courseId) {
		this.userId = userId;
		this.courseId = courseId;
	}

	public String toPrint() {
		return "chapterNo= " + chapterNo + ", chapterName= " + chapterName
				+ ", size= " + size + "; ";
	}

	@Override
	public int getType() {
		return IContnet.TYPE_CHAPTER;
	}
}
