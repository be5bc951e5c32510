/*
 * Four public String fields describing one teacher; CourseInfo keeps a list of these.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

public class Teacher {
	public String teacherName;
	public String teacherHeadUrl;
	public String teacherSchool;
	public String teacherType;
}
