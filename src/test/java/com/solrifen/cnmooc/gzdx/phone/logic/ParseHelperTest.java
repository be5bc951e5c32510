/*
 * Checks ParseHelper's comment and course list parsing and its reply-code and message helpers on
 * small JSON inputs, under Robolectric so that org.json is the Android one.
 */
package com.solrifen.cnmooc.gzdx.phone.logic;

import static org.junit.Assert.assertEquals;

import com.solrifen.cnmooc.gzdx.phone.entity.Course;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ParseHelper's public calls that no screen uses. */
@RunWith(RobolectricTestRunner.class)
public class ParseHelperTest {

	@Test
	public void parseCommentsGivesFourStarsWhenNoneSent() throws Exception {
		List<Comment> comments = new ArrayList<Comment>();
		// The first comment has no commStar and the second has no name or content, which shows how
		// missing fields default.
		ParseHelper.parseComments(new JSONArray("[{\"userId\":7,\"userName\":\"a\",\"content\":\"好\"},"
				+ "{\"userId\":8,\"commStar\":2}]"), comments);
		assertEquals(2, comments.size());
		assertEquals(Long.valueOf(7), comments.get(0).userId);
		assertEquals("好", comments.get(0).content);
		// Without commStar the parser gives 4, and a sent value such as 2 is kept.
		assertEquals(4, comments.get(0).commStar);
		assertEquals(2, comments.get(1).commStar);
	}

	@Test
	public void parseMoreCoursesReadsPlainCoverAndOneTeacherOrNone() throws Exception {
		List<Course> courses = new ArrayList<Course>();
		ParseHelper.parseMoreCourses(new JSONArray("[{\"courseId\":\"c1\",\"courseName\":\"高数\",\"coverUrl\":\"a.jpg\","
				+ "\"totalWeek\":9,\"teacher\":{\"name\":\"王\",\"schoolName\":\"贵大\"}},{\"courseId\":\"c2\"}]"), courses);
		Course c = courses.get(0);
		assertEquals("c1", c.id);
		assertEquals("a.jpg", c.courseCoverUrl);
		assertEquals(9, c.courseTotalWeek);
		assertEquals("王", c.teacherName);
		assertEquals("贵大", c.courseSchoolName);
		// A course with no teacher object gets "暂无" as its teacher name.
		assertEquals("暂无", courses.get(1).teacherName);
	}

	@Test
	public void getReturnCodeIsMinusOneOnlyForBrokenJson() {
		assertEquals("200", ParseHelper.getReturnCode("{\"returnCode\":200}"));
		// Valid JSON without returnCode gives "", and only text that fails to parse gives "-1".
		assertEquals("", ParseHelper.getReturnCode("{}"));
		assertEquals("-1", ParseHelper.getReturnCode("not json"));
	}

	@Test
	public void getReturnMsgKeepsTheDefaultWhenNoMessage() {
		assertEquals("参数错误", ParseHelper.getReturnMsg("{\"msg\":\"参数错误\"}"));
		assertEquals("服务器出现未知错误，请稍后再试...", ParseHelper.getReturnMsg("{}"));
		// The default message is kept both when msg is missing and when the text is not JSON.
		assertEquals("服务器出现未知错误，请稍后再试...", ParseHelper.getReturnMsg("<html>"));
	}
}
