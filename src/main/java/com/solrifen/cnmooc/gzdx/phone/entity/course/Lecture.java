/*
 * Holds one lecture item: its ids within a course, its type, URL and file path, several position
 * and status ints, and a second set of cache fields. The four-argument constructor sets only the
 * user and the course, chapter and section ids.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

import java.util.List;
import java.util.Map;

/**
 * 课时
 */
public class Lecture {
	// 任务生成时使用
	public long userId;
	public String courseId;
	public String chapterId;
	public String sectionId;

	public String courseSesstionId;
	public String lectureId;
	public String lectureName;
	public int itemType;// 课件类型 1 视频 4 文档 6 word/excel/ppt
	public int downStatus;
	public String url;
	public String filePath;
	public int meta;
	public int lastPos;
	public int status;// 是否有更新 1:为更新 0：未更新

	public String lectureOrder;// 学习顺序
	public int isUpdate;// 是否更新
	public int isOver;// 是否看完
	//开始，结束，文件路径，缓存用户数据合并后，缓存的开始，结束，文件，缓存路径和下载状态
	public long start;
	public long end;
	public int maxPos;
	public int cacheDownStatus;
	public int cacheStart;
	public int cacheEnd;
	public String cacheFilePath;

	/**
	 * Stays null unless set.
	 */
	public List<Map<String, String>> subList;// 字幕
	public String chapterNo;
	public String sectionNo;

	public Lecture() {

	}

	/**
	 * chap and section go into chapterId and sectionId; courseSesstionId and lectureId stay null.
	 */
	public Lecture(long userId, String courseId, String chap, String section) {
		this.userId = userId;
		this.courseId = courseId;
		this.chapterId = chap;
		this.sectionId = section;
	}

	public String toPrint() {
		return "lectureId= " + lectureId + ", lectureName= " + lectureName
				+ ", contentType= " + itemType + ", downStatus= " + downStatus
				+ ", url= " + url + ", filePath= " + filePath + ", meta= " + meta
				+ "; ";
	}

	public String accessFlag; //1为有权限 2为无权限
}
