/*
 * Plain data holder for one course, with public fields and no logic; ints start at 0 and strings
 * at null until other code sets them. toPrint builds a one-line debug string of id, name, cover
 * URL and progress.
 */
package com.solrifen.cnmooc.gzdx.phone.entity;

/**
 * 课程
 */
public class Course {
    public String id;
    public long userId;
    public String courseName;
    public String courseSessionId;
    public String courseSessionName;
    public String courseCoverUrl;
    public String courseVideoUrl;
    public String teacherName;
    public String teacherHeadUrl;
    public String courseSchoolName;
    public int courseElapsedWeek;
    public int courseTotalWeek;
    public String courseStartDate;
    public String leftTime;
    public String endDate;
    public int progress;
    public int status;
    public int downloadNum;

    public Course() {

    }

    /**
     * Sets only courseName; every other field keeps its default.
     */
    public Course(String courseName) {
        this.courseName = courseName;
    }

    public String toPrint() {
        return "id= " + id + ", courseName= " + courseName + ", courseCoverUrl= " + courseCoverUrl + ", progress= " + progress + "; ";
    }
}
