/*
 * Flattens a course outline into tags such as "lecture-" plus an id, kept in display order, each
 * mapped to its chapter, section or lecture object, plus a cursor into that order. Callers clean()
 * first and then add() every item in outline order. make() moves the cursor to a lecture, and
 * getCur/getCurLecture read it back. cList separately collects changed lecture ids.
 */
package com.solrifen.cnmooc.gzdx.phone.logic.study;

import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 学习列表：课程目录按显示顺序排成的标签（chapter-id, section-id, lecture-id），
 * 以及当前学习位置
 */
public class StudyData {
	/** 标签，按显示顺序 */
	public List<String> list = new ArrayList<String>();
	/** 当前位置（list的序号） */
	public int point;
	/** 有变化的课时id */
	public List<String> cList = new ArrayList<String>();
	/** 标签对应的章、节或课时 */
	private Map<String, Object> map = new HashMap<String, Object>();

	public void clean() {
		list.clear();
		cList.clear();
		map.clear();
		point = 0;
	}

	public void add(String tag, Object obj) {
		list.add(tag);
		map.put(tag, obj);
	}

	public Lecture getLecture(String tag) {
		Object obj = map.get(tag);
		// Chapter and section tags map to non-Lecture objects, so they yield null, as does an
		// unknown tag.
		if (obj instanceof Lecture) {
			return (Lecture) obj;
		}
		return null;
	}

	public void make(Lecture lec) {
		// The lecture must have been added under its "lecture-" tag. Otherwise indexOf gives -1,
		// and getCur would then throw.
		point = list.indexOf("lecture-" + lec.lectureId);
	}

	public String getTag(int i) {
		return list.get(i);
	}

	public String getCur() {
		return list.get(point);
	}

	public Lecture getCurLecture() {
		return getLecture(getCur());
	}

	public void addChangeLecture(String lectureId) {
		cList.add(lectureId);
	}
}
