/*
 * Lecture row for the course content list; getType returns TYPE_LECTURE. Besides its display
 * fields, it can carry a stored Lecture and a DownloadInfo, both held by reference and null until
 * set.
 */
package com.solrifen.cnmooc.gzdx.phone.entity.course;

import com.solrifen.cnmooc.gzdx.phone.entity.DownloadInfo;

/**
 * 显示课时
 * 
 */
public class ShowLecture implements IContnet {
	public long userId;
	public long chapterId;
	public long lectureId;
	public String lectureNo;
	public int downStatus;
	public String url;
	public String filePath;
	public int isUpdate;// 是否更新
	public int isOver;// 是否看完
	public String lectureName;
	public String nodeId;
	public int contentType;
	/** 播放参数 */
	public int duration;
	public int myDuration;
	public int maxDuration;
	/** 课时简介 */
	public String introduction;
	/** 点播请求参数 */
	public String uid;
	public String vid;
	public int lectureNum; //课时数量   ==数据列表序号

	public String chapterNo;
	// 课件状态
	public int status;

	public long start;
	public long end;

	public ShowLecture() {

	}

	/**
	 * Note the argument order: chapterId comes first, then userId.
	 */
	public ShowLecture(long chapterId, long userId) {
		this.chapterId = chapterId;
		this.userId = userId;
	}

	public String toPrint() {
		return "lectureId= " + lectureId + ", lectureName= " + lectureName
				+ ", contentType= " + contentType + ", downStatus= "
				+ downStatus + ", uid= " + uid + ", vid= " + vid + ", url= "
				+ url + ", filePath= " + filePath + ", duration= " + duration
				+ "; ";
	}

	@Override
	public int getType() {
		return IContnet.TYPE_LECTURE;
	}

	/** ===========================================================================
	 * 下载数据
	 * */
	/** 课时数据——对应数据库数据 */
	private Lecture lecture;
	public void setLecture(Lecture lec) {
		lecture = lec;
	}
	public Lecture getLecture() {
		return lecture;
	}

	/** 下载课时数据 */
	private DownloadInfo downloadInfo;

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	/**
	 * When no DownloadInfo is set, returns a fresh empty one on each call. That object is not
	 * stored, so changes made to it are lost and the next call returns another new instance.
	 */
	public DownloadInfo getDownloadInfoNotNull() {
		return downloadInfo != null ? downloadInfo : new DownloadInfo();
	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
	}
}
