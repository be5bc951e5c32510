/*
 * Lets list items report their kind through getType; ShowChapter, ShowLecture, ShowTest and
 * ShowSection return 0, 1, 2 and 3.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

/**
 * 课程内容列表接口
 */
public interface IContnet {
	/*章*/
    public static final int TYPE_CHAPTER = 0;

    public static final int TYPE_LECTURE = 1;
	public static final int TYPE_TEST = 2;
	public static final int TYPE_SECTION = 3;

	public int getType();
}
