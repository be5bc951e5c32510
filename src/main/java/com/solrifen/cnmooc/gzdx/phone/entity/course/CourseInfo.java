/*
 * Collects a course's details for display: names, URLs, dates, week counts, status and progress,
 * plus its teachers and chapters. Each constructor fills a different subset of fields, and every
 * field it skips keeps its default.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

import com.solrifen.cnmooc.gzdx.phone.entity.Course;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 课程信息
 */
public class CourseInfo {
	public String id;
	public boolean isStar = false;
	/**
	 * Starts as an empty list rather than null, so callers can add to it or loop over it without a
	 * null check; the same holds for teachers.
	 */
	public List<Map<String, String>> attributes = new ArrayList<Map<String, String>>();

	public String courseName;
	public String sessionId;
	public String courseCoverUrl;
	public String courseVideoUrl;

	public String startDate;
	public String endDate;
	public String sessionName;

	public String start;//选课起始时间
	public String end;// 选课结束时间

	//选课剩余时间
	public String signupleftTime;

	public String leftTime;// 下次上课还有多久
	public String elapsedWeek;// 已上周
	public String totalWeek;// 共上周
	public String courseLanguage;
	public String hourPerWeek;

	public int status;
	public int progress;

	public String lastLectureId;
	public String lastPosition;

	// 课程字幕语言
	public String captionLanguage;

	public List<Teacher> teachers = new ArrayList<Teacher>();

	/**
	 * Unlike attributes and teachers, chapters starts as null until code assigns a list.
	 */
	public List<Chapter> chapters;

	public CourseInfo() {

	}

	/**
	 * Copies only id, name and cover URL from the Course. Its session, teacher and progress values
	 * are not carried over, and the Course itself is not kept.
	 */
	public CourseInfo(Course c) {
		this.id = c.id;
		this.courseName = c.courseName;
		this.courseCoverUrl = c.courseCoverUrl;
	}


	public CourseInfo(String id) {
		this.id = id;
	}

	public CourseInfo(String id, String courseName) {
		this.id = id;
		this.courseName = courseName;
	}

	public CourseInfo(String id, String courseName, String sessionId,
			String coverUrl, String videoUrl) {
		this.id = id;
		this.courseName = courseName;
		this.sessionId = sessionId;
		this.courseCoverUrl = coverUrl;
		this.courseVideoUrl = videoUrl;
	}

	public String toPrint() {
		return "id= " + id + ", courseName= " + courseName + "; ";
	}
}
