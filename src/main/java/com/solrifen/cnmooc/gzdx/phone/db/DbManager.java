/*
 * Reads and writes the offline copy of a user's courses. That copy is a course row plus a chapter
 * > section > lecture tree, keyed by user, course, session and the parent ids, along with subtitle
 * and log rows. The add methods insert without looking for an existing row; the isExist methods
 * test the same keys. Reads rebuild the tree in insert order by nesting one query per chapter and
 * one per section. Lecture rows also hold the download state, which updateLectureDownloadStatus,
 * fillLectureDownload and getDownloadingLectures read and write for the download code.
 */
package com.solrifen.cnmooc.gzdx.phone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.solrifen.cnmooc.gzdx.phone.entity.Course;
import com.solrifen.cnmooc.gzdx.phone.entity.MyLog;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Chapter;
import com.solrifen.cnmooc.gzdx.phone.entity.course.CourseInfo;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作类：课程、章、节、课时、字幕和日志的读写。所有值都以?参数传入。
 * 连接由DbHelper持有，这里不关闭（课程页在后台线程里同步数据时，界面线程也在读）。
 */
public class DbManager {
	private DbHelper helper;

	public DbManager(Context context) {
		helper = DbHelper.getInstance(context);
	}

	/**
	 * The helper is asked again on each call; this class caches no database of its own.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	private boolean exists(String table, String where, String[] args) {
		// Counts the matching rows; any count above 0 means true, so duplicate rows also count as
		// existing.
		return DatabaseUtils.queryNumEntries(db(), table, where, args) > 0;
	}

	private static String str(Cursor c, String column) {
		// getColumnIndex gives -1 for a column that is not in the cursor, so the column must be in
		// the query's projection. The queries here that use these helpers pass null, which selects
		// all columns.
		return c.getString(c.getColumnIndex(column));
	}

	private static int num(Cursor c, String column) {
		return c.getInt(c.getColumnIndex(column));
	}

	/** 保存课程信息（有则更新，无则插入） */
	public void updateCourseInfo(long userId, CourseInfo cInfo) {
		// User and course ids are left out here because the update matches on them; they are added
		// only on the insert path.
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Course_Name, cInfo.courseName);
		cv.put(DbHelper.Course_SessionId, cInfo.sessionId);
		cv.put(DbHelper.Course_SessionName, cInfo.sessionName);
		cv.put(DbHelper.Course_CoverUrl, cInfo.courseCoverUrl);
		cv.put(DbHelper.Course_VideoUrl, cInfo.courseVideoUrl);
		cv.put(DbHelper.Course_Last_LectureId, cInfo.lastLectureId);
		cv.put(DbHelper.Course_Last_Position, cInfo.lastPosition);
		String where = DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=?";
		String[] args = new String[] { userId + "", cInfo.id };
		// The row key is user id plus course id, with the user id passed as decimal text; for
		// example, 42 becomes "42".
		if (exists(DbHelper.Table_My_Course, where, args)) {
			db().update(DbHelper.Table_My_Course, cv, where, args);
		} else {
			cv.put(DbHelper.User_Id, userId);
			cv.put(DbHelper.Course_Id, cInfo.id);
			db().insert(DbHelper.Table_My_Course, null, cv);
		}
	}

	/** 用保存的课程信息填充cInfo（保存的值为空时保留原值） */
	public void fillCoursedInfo(long userId, CourseInfo cInfo) {
		Cursor c = db().query(DbHelper.Table_My_Course, null,
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=?",
				new String[] { userId + "", cInfo.id }, null, null, null);
		// Only the first matching row is read; when there is none, cInfo is left untouched.
		if (c.moveToFirst()) {
			cInfo.courseName = orOld(str(c, DbHelper.Course_Name), cInfo.courseName);
			cInfo.sessionId = orOld(str(c, DbHelper.Course_SessionId), cInfo.sessionId);
			cInfo.courseCoverUrl = orOld(str(c, DbHelper.Course_CoverUrl), cInfo.courseCoverUrl);
			cInfo.courseVideoUrl = orOld(str(c, DbHelper.Course_VideoUrl), cInfo.courseVideoUrl);
			cInfo.lastLectureId = orOld(str(c, DbHelper.Course_Last_LectureId), cInfo.lastLectureId);
			cInfo.lastPosition = orOld(str(c, DbHelper.Course_Last_Position), cInfo.lastPosition);
		}
		c.close();
	}

	/**
	 * Only null falls back to the old value; a stored empty string still replaces it.
	 */
	private static String orOld(String stored, String old) {
		return stored != null ? stored : old;
	}

	/** 取出课程的章>节>课时，按保存顺序 */
	public List<Chapter> getChapters(long userId, String courseId, String sessionId) {
		List<Chapter> chapters = new ArrayList<Chapter>();
		String[] args = new String[] { userId + "", courseId, sessionId };
		// Ordering by rowid returns the chapters in the order they were inserted.
		Cursor c = db().query(DbHelper.Table_Chapter, null,
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
						+ DbHelper.Course_SessionId + "=?", args, null, null, "rowid");
		while (c.moveToNext()) {
			Chapter chap = new Chapter(userId, courseId);
			chap.courseSessionId = sessionId;
			chap.chapterId = str(c, DbHelper.Chapter_ID);
			chap.chapterNo = str(c, DbHelper.Chapter_NO);
			chap.chapterName = str(c, DbHelper.Chapter_Name);
			chap.ChartOrder = str(c, DbHelper.Chapter_Order);
			chap.size = num(c, DbHelper.Chapter_Size);
			chap.bestScore = num(c, DbHelper.Chapter_Score);
			// Each chapter adds one query here, and getSections adds one per section. So a course
			// with 10 chapters of 3 sections each makes 1 + 10 + 30 queries.
			chap.section = getSections(userId, courseId, sessionId, chap.chapterId);
			chapters.add(chap);
		}
		c.close();
		return chapters;
	}

	private List<Section> getSections(long userId, String courseId, String sessionId, String chapterId) {
		List<Section> sections = new ArrayList<Section>();
		Cursor c = db().query(DbHelper.Table_Section, null,
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
						+ DbHelper.Course_SessionId + "=? and " + DbHelper.Chapter_ID + "=?",
				new String[] { userId + "", courseId, sessionId, chapterId }, null, null, "rowid");
		while (c.moveToNext()) {
			Section section = new Section(userId, courseId, chapterId);
			section.courseSessionId = sessionId;
			section.sectionId = str(c, DbHelper.Section_ID);
			section.sectionNo = str(c, DbHelper.Section_NO);
			section.sectionName = str(c, DbHelper.Section_Name);
			section.sectionOrder = str(c, DbHelper.Section_Order);
			section.lectures = getLectures(DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
					+ DbHelper.Course_SessionId + "=? and " + DbHelper.Chapter_ID + "=? and "
					+ DbHelper.Section_ID + "=?",
					new String[] { userId + "", courseId, sessionId, chapterId, section.sectionId });
			// size is the number of lecture rows found, not the stored section size column.
			section.size = section.lectures.size();
			sections.add(section);
		}
		c.close();
		return sections;
	}

	/** 课时行，按保存顺序 */
	private List<Lecture> getLectures(String where, String[] args) {
		List<Lecture> lectures = new ArrayList<Lecture>();
		Cursor c = db().query(DbHelper.Table_Lecture, null, where, args, null, null, "rowid");
		while (c.moveToNext()) {
			// Every key is read from the row itself, so each lecture carries its own user, course,
			// chapter, section and session ids.
			Lecture lec = new Lecture(c.getLong(c.getColumnIndex(DbHelper.User_Id)), str(c, DbHelper.Course_Id),
					str(c, DbHelper.Chapter_ID), str(c, DbHelper.Section_ID));
			lec.courseSesstionId = str(c, DbHelper.Course_SessionId);
			lec.lectureId = str(c, DbHelper.Lecture_Item_Id);
			lec.lectureName = str(c, DbHelper.Lecture_Item_Name);
			lec.lectureOrder = str(c, DbHelper.Lecture_Order);
			lec.itemType = num(c, DbHelper.Lecture_Item_Type);
			lec.url = str(c, DbHelper.Lecture_Url);
			lec.meta = num(c, DbHelper.Lecture_Meta);
			lec.maxPos = num(c, DbHelper.Lecture_MaxPos);
			lec.lastPos = num(c, DbHelper.Lecture_LastPos);
			lec.status = num(c, DbHelper.Lecture_Status);
			lec.isOver = num(c, DbHelper.Lecture_Is_Over);
			lec.isUpdate = num(c, DbHelper.Lecture_Is_Update);
			lec.downStatus = num(c, DbHelper.Lecture_Down_Status);
			lec.filePath = str(c, DbHelper.Lecture_File_Path);
			lectures.add(lec);
		}
		c.close();
		return lectures;
	}

	/**
	 * The seven placeholders come in this order: user, course, session, chapter, section, lecture
	 * id (stored in ItemId) and subtitle code (stored in Path_Tag). The args arrays must follow
	 * the same order.
	 */
	private static String subWhere() {
		return DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
				+ DbHelper.Course_SessionId + "=? and " + DbHelper.Chapter_ID + "=? and "
				+ DbHelper.Section_ID + "=? and " + DbHelper.ItemId + "=? and " + DbHelper.Path_Tag + "=?";
	}

	/**
	 * The six placeholders come in this order: user, course, session, chapter, section and
	 * lecture. isExistLecture, isExistLectureRes and updateLecture pass their args in this order.
	 */
	private static String lectureWhere() {
		return DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
				+ DbHelper.Course_SessionId + "=? and " + DbHelper.Chapter_ID + "=? and "
				+ DbHelper.Section_ID + "=? and " + DbHelper.Lecture_Item_Id + "=?";
	}

	public Boolean isExistChapter(long userId, String courseId, String sessionId, String chapterId) {
		return exists(DbHelper.Table_Chapter,
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
						+ DbHelper.Course_SessionId + "=? and " + DbHelper.Chapter_ID + "=?",
				new String[] { userId + "", courseId, sessionId, chapterId });
	}

	public Boolean isExistSection(long userId, String courseId, String sessionId, String chapterId,
			String sectionId) {
		return exists(DbHelper.Table_Section,
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
						+ DbHelper.Course_SessionId + "=? and " + DbHelper.Chapter_ID + "=? and "
						+ DbHelper.Section_ID + "=?",
				new String[] { userId + "", courseId, sessionId, chapterId, sectionId });
	}

	public Boolean isExistLecture(long userId, String courseId, String sessionId, String chapterId,
			String sectionId, String lectureId) {
		return exists(DbHelper.Table_Lecture, lectureWhere(),
				new String[] { userId + "", courseId, sessionId, chapterId, sectionId, lectureId });
	}

	/** 已保存课时的资源地址，没有则为"" */
	public String isExistLectureRes(long userId, String courseId, String sessionId, String chapterId,
			String sectionId, String lectureId) {
		String url = "";
		Cursor c = db().query(DbHelper.Table_Lecture, new String[] { DbHelper.Lecture_Url },
				lectureWhere(),
				new String[] { userId + "", courseId, sessionId, chapterId, sectionId, lectureId },
				null, null, null);
		// A row whose url is null also gives "", so the result cannot tell a missing row from a
		// row without a url.
		if (c.moveToFirst() && c.getString(0) != null) {
			url = c.getString(0);
		}
		c.close();
		return url;
	}

	/** 课时的这个字幕（code，存在path_tag列）是否已保存 */
	public Boolean isExistLectureSub(long userId, String courseId, String sessionId, String chapterId,
			String sectionId, String lectureId, String code) {
		return exists(DbHelper.Table_Subtitle, subWhere(),
				new String[] { userId + "", courseId, sessionId, chapterId, sectionId, lectureId, code });
	}

	/**
	 * Only the data columns go in here. addChapter adds the key columns itself, so updateChapter
	 * can reuse these values without rewriting the keys.
	 */
	private static ContentValues chapterValues(Chapter chapter) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Chapter_NO, chapter.chapterNo);
		cv.put(DbHelper.Chapter_Name, chapter.chapterName);
		cv.put(DbHelper.Chapter_Order, chapter.ChartOrder);
		cv.put(DbHelper.Chapter_Size, chapter.size);
		cv.put(DbHelper.Chapter_Score, chapter.bestScore);
		return cv;
	}

	public void addChapter(Chapter chapter, long userId, String courseId, String sessionId) {
		ContentValues cv = chapterValues(chapter);
		cv.put(DbHelper.User_Id, userId);
		cv.put(DbHelper.Course_Id, courseId);
		cv.put(DbHelper.Course_SessionId, sessionId);
		cv.put(DbHelper.Chapter_ID, chapter.chapterId);
		db().insert(DbHelper.Table_Chapter, null, cv);
	}

	public void updateChapter(Chapter chapter, long userId) {
		// Matches on user, course and chapter id, with the course taken from chapter.courseId
		// rather than from a parameter. The session is not part of this key, so the chapter's rows
		// in every session get the new values.
		db().update(DbHelper.Table_Chapter, chapterValues(chapter),
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and " + DbHelper.Chapter_ID + "=?",
				new String[] { userId + "", chapter.courseId, chapter.chapterId });
	}

	private static ContentValues sectionValues(Section section) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Section_NO, section.sectionNo);
		cv.put(DbHelper.Section_Name, section.sectionName);
		cv.put(DbHelper.Section_Order, section.sectionOrder);
		cv.put(DbHelper.Section_Size, section.size);
		return cv;
	}

	public void addSection(String chapterId, long userId, String courseId, String sessionId, Section section) {
		ContentValues cv = sectionValues(section);
		cv.put(DbHelper.User_Id, userId);
		cv.put(DbHelper.Course_Id, courseId);
		cv.put(DbHelper.Course_SessionId, sessionId);
		cv.put(DbHelper.Chapter_ID, chapterId);
		cv.put(DbHelper.Section_ID, section.sectionId);
		db().insert(DbHelper.Table_Section, null, cv);
	}

	public void updateSection(String chapterId, long userId, Section section) {
		// As with chapters, the key leaves out the session, and the course id comes from
		// section.courseId.
		db().update(DbHelper.Table_Section, sectionValues(section),
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and " + DbHelper.Chapter_ID
						+ "=? and " + DbHelper.Section_ID + "=?",
				new String[] { userId + "", section.courseId, chapterId, section.sectionId });
	}

	/**
	 * The url, order, is_update, download status and file path columns are left out, so an update
	 * that uses only these values keeps them as stored.
	 */
	private static ContentValues lectureValues(Lecture lecture) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Lecture_Item_Name, lecture.lectureName);
		cv.put(DbHelper.Lecture_Item_Type, lecture.itemType);
		cv.put(DbHelper.Lecture_Meta, lecture.meta);
		cv.put(DbHelper.Lecture_LastPos, lecture.lastPos);
		cv.put(DbHelper.Lecture_MaxPos, lecture.maxPos);
		cv.put(DbHelper.Lecture_Status, lecture.status);
		cv.put(DbHelper.Lecture_Is_Over, lecture.isOver);
		return cv;
	}

	/** 新增课时。lecture.courseSesstionId也设为sessionId，addSubtitle要用。 */
	public void addLecture(Lecture lecture, long userId, String courseId, String sessionId,
			String chapterId, String sectionId) {
		// This writes into the caller's object as well as into the row.
		lecture.courseSesstionId = sessionId;
		ContentValues cv = lectureValues(lecture);
		cv.put(DbHelper.User_Id, userId);
		cv.put(DbHelper.Course_Id, courseId);
		cv.put(DbHelper.Course_SessionId, sessionId);
		cv.put(DbHelper.Chapter_ID, chapterId);
		cv.put(DbHelper.Section_ID, sectionId);
		cv.put(DbHelper.Lecture_Item_Id, lecture.lectureId);
		cv.put(DbHelper.Lecture_Order, lecture.lectureOrder);
		cv.put(DbHelper.Lecture_Url, lecture.url);
		cv.put(DbHelper.Lecture_Is_Update, lecture.isUpdate);
		cv.put(DbHelper.Lecture_Down_Status, lecture.downStatus);
		cv.put(DbHelper.Lecture_File_Path, lecture.filePath);
		db().insert(DbHelper.Table_Lecture, null, cv);
	}

	/**
	 * 更新课时。changed为资源有变化：存新地址，is_update置1，清除下载状态（数据库和lecture.downStatus）。
	 * lecture.filePath保持不变，调用者用它删除旧文件。
	 */
	public void updateLecture(Lecture lecture, long userId, String courseId, String sessionId,
			String chapterId, String sectionId, boolean changed) {
		lecture.courseSesstionId = sessionId;
		ContentValues cv = lectureValues(lecture);
		// For example, when changed is false the stored url and download state stay, even if
		// lecture.url now differs.
		if (changed) {
			cv.put(DbHelper.Lecture_Url, lecture.url);
			cv.put(DbHelper.Lecture_Is_Update, 1);
			cv.put(DbHelper.Lecture_Down_Status, 0);
			cv.put(DbHelper.Lecture_File_Path, "");
			lecture.isUpdate = 1;
			lecture.downStatus = 0;
		}
		db().update(DbHelper.Table_Lecture, cv, lectureWhere(),
				new String[] { userId + "", courseId, sessionId, chapterId, sectionId, lecture.lectureId });
	}

	/** 保存字幕，code存在path_tag列 */
	public void addSubtitle(long userId, Lecture lecture, String label, String path, String code, String url) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.User_Id, userId);
		cv.put(DbHelper.Course_Id, lecture.courseId);
		// The session comes from lecture.courseSesstionId, which is null unless addLecture,
		// updateLecture or getLectures has filled it. A row stored with a null session never
		// matches the session test in isExistLectureSub.
		cv.put(DbHelper.Course_SessionId, lecture.courseSesstionId);
		cv.put(DbHelper.Chapter_ID, lecture.chapterId);
		cv.put(DbHelper.Section_ID, lecture.sectionId);
		cv.put(DbHelper.ItemId, lecture.lectureId);
		cv.put(DbHelper.Label, label);
		cv.put(DbHelper.Path, path);
		cv.put(DbHelper.Sub_url, url);
		cv.put(DbHelper.Path_Tag, code);
		db().insert(DbHelper.Table_Subtitle, null, cv);
	}

	/**
	 * Matches on user and lecture id only, so every row of this lecture for the user is updated,
	 * in any course, session or section.
	 */
	private void updateLectureRow(long userId, String lectureId, ContentValues cv) {
		db().update(DbHelper.Table_Lecture, cv,
				DbHelper.User_Id + "=? and " + DbHelper.Lecture_Item_Id + "=?",
				new String[] { userId + "", lectureId });
	}

	/** 下载状态：0 未下载，1 下载中，2 已暂停，3 已下载 */
	public void updateLectureDownloadStatus(long userId, String lectureId, int downStatus, String filePath) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Lecture_Down_Status, downStatus);
		cv.put(DbHelper.Lecture_File_Path, filePath);
		updateLectureRow(userId, lectureId, cv);
	}

	public void updateLectureStatus(long userId, String lectureId, int status) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Lecture_Status, status);
		updateLectureRow(userId, lectureId, cv);
	}

	public void updateLectureProgress(long userId, String lectureId, int isOver, int lastPos, int maxPos) {
		// This overload leaves is_update as it is stored.
		updateLectureRow(userId, lectureId, progressValues(isOver, lastPos, maxPos));
	}

	/** isUpdate存入is_update（离线进度待上传） */
	public void updateLectureProgress(long userId, String lectureId, int isOver, int lastPos, int maxPos,
			int isUpdate) {
		ContentValues cv = progressValues(isOver, lastPos, maxPos);
		cv.put(DbHelper.Lecture_Is_Update, isUpdate);
		updateLectureRow(userId, lectureId, cv);
	}

	private static ContentValues progressValues(int isOver, int lastPos, int maxPos) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.Lecture_Is_Over, isOver);
		cv.put(DbHelper.Lecture_LastPos, lastPos);
		cv.put(DbHelper.Lecture_MaxPos, maxPos);
		return cv;
	}

	/** 课程页用：把保存的下载状态和文件路径填入课时（没有保存的行时不变） */
	public void fillLectureDownload(long userId, Lecture lecture) {
		Cursor c = db().query(DbHelper.Table_Lecture,
				new String[] { DbHelper.Lecture_Down_Status, DbHelper.Lecture_File_Path },
				DbHelper.User_Id + "=? and " + DbHelper.Lecture_Item_Id + "=?",
				new String[] { userId + "", lecture.lectureId }, null, null, null);
		// Only the first matching row is read; when there is none, the lecture keeps its current
		// values.
		if (c.moveToFirst()) {
			lecture.downStatus = c.getInt(0);
			lecture.filePath = c.getString(1);
		}
		c.close();
	}

	/** DownloadManager用：未下载完的课时（down_tatus 1或2） */
	public List<Lecture> getDownloadingLectures(long userId) {
		// Rows with status 0 or 3 are left out, so only lectures left downloading or paused come
		// back.
		return getLectures(DbHelper.User_Id + "=? and " + DbHelper.Lecture_Down_Status + " in (?, ?)",
				new String[] { userId + "", "1", "2" });
	}

	/** 离线日志 */
	public void addLog(String userId, MyLog log) {
		ContentValues cv = new ContentValues();
		cv.put(DbHelper.ItemId, log.itemId);
		// The user id is stored here as the given text, while the other tables receive it as a
		// long.
		cv.put(DbHelper.User_Id, userId);
		cv.put(DbHelper.Ds, log.ds);
		cv.put(DbHelper.Dc, log.dc);
		cv.put(DbHelper.Os, log.os);
		cv.put(DbHelper.Ov, log.ov);
		cv.put(DbHelper.In, log.in);
		cv.put(DbHelper.Si, log.si);
		cv.put(DbHelper.Vs, log.vs);
		cv.put(DbHelper.It, log.it);
		cv.put(DbHelper.Sp, log.sp);
		cv.put(DbHelper.At, log.at);
		cv.put(DbHelper.Ad, log.ad);
		cv.put(DbHelper.IsUpdate, log.isupdate);
		db().insert(DbHelper.Table_Log, null, cv);
	}

	/** 统计课程已下载（down_tatus 3）的课时数，存入course.downloadNum */
	public void getAndUpdateCourseDownloadNum(long userId, Course course) {
		// Only rows with status 3 count, and the long count is cast to int. For example, 5
		// lectures of which 2 have finished give downloadNum 2.
		course.downloadNum = (int) DatabaseUtils.queryNumEntries(db(), DbHelper.Table_Lecture,
				DbHelper.User_Id + "=? and " + DbHelper.Course_Id + "=? and "
						+ DbHelper.Lecture_Down_Status + "=?",
				new String[] { userId + "", course.id, "3" });
	}
}
