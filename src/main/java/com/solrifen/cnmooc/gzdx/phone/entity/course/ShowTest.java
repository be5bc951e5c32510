/*
 * Test row for the course content list; getType returns TYPE_TEST. It has the same fields as
 * ShowChapter and can hold a Chapter by reference through setChapter, which is null until set.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

public class ShowTest implements IContnet {
	public long userId;
	public String courseId;
	public String chapterNo;

	public long chapterId;
	public String chapterName;
	public int size;
	public int bestScore;

	public ShowTest() {

	}

	public ShowTest(long userId, String courseId) {
		this.userId = userId;
		this.courseId = courseId;
	}

	public String toPrint() {
		return "chapterNo= " + chapterNo + ", chapterName= " + chapterName
				+ ", size= " + size + "; ";
	}

	@Override
	public int getType() {
		return IContnet.TYPE_TEST;
	}

	/** 测验数据 */
	private Chapter chapter;

	public void setChapter(Chapter cha) {
		chapter = cha;
	}

	public Chapter getChapter() {
		return chapter;
	}
}
