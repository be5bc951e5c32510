/*
 * Section row for the course content list; getType returns TYPE_SECTION. sectionId is a long but
 * chapterId is a String, and the number field is named secitonNo, which toPrint uses.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

/**
 * 显示节
 */
public class ShowSection implements IContnet {
	public long userId;
	public String courseId;
	public String chapterId;
	public long sectionId;
	public String secitonNo;
	public String sectionName;
	public int size;
	public int bestScore;

	public ShowSection() {

	}

	public ShowSection(long userId, String courseId) {
		this.userId = userId;
		this.courseId = courseId;
	}

	public String toPrint() {
		return "secitonNo= " + secitonNo + ", sectionName= " + sectionName
				+ ", size= " + size + "; ";
	}

	@Override
	public int getType() {
		return IContnet.TYPE_SECTION;
	}
}
