/*
 * Turns a course's chapters, sections and lectures into one flat row list, and passes each item to
 * app.sd.add in that same order with a "chapter-", "section-" or "lecture-" tag. Lecture rows open
 * the study page and carry a download button labelled from downStatus and the DownloadManager's
 * record. The adapter sets itself as the manager's download listener, so progress and completion
 * refresh the list. Setting alldownload makes the next refresh queue every downloadable lecture.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.adapter;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.http.HttpHandler;
import com.solrifen.cnmooc.gzdx.phone.MyPreference;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.DownloadInfo;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Chapter;
import com.solrifen.cnmooc.gzdx.phone.entity.course.CourseInfo;
import com.solrifen.cnmooc.gzdx.phone.entity.course.IContnet;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Section;
import com.solrifen.cnmooc.gzdx.phone.entity.course.ShowChapter;
import com.solrifen.cnmooc.gzdx.phone.entity.course.ShowLecture;
import com.solrifen.cnmooc.gzdx.phone.entity.course.ShowSection;
import com.solrifen.cnmooc.gzdx.phone.logic.download.DownloadManager;
import com.solrifen.cnmooc.gzdx.phone.ui.CourseMainActivity;
import com.solrifen.cnmooc.gzdx.phone.util.CommonUtil;
import com.solrifen.cnmooc.gzdx.phone.widget.DownloadPopMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 课程目录：章、节、课时三种行，课时行带下载按钮
 */
public class ContentSelectedAdapter extends BaseAdapter {
	private CourseMainActivity activity;
	/**
	 * Rows in display order: each chapter, then each of its sections followed by that section's
	 * lectures.
	 */
	private List<IContnet> list = new ArrayList<IContnet>();
	/** 本课程的课时，按lectureId */
	private Map<String, Lecture> lectureMap = new HashMap<String, Lecture>();
	/** 为true时，下次刷新把所有未下载的课时加入下载，然后复位 */
	public boolean alldownload = false;

	public ContentSelectedAdapter(CourseMainActivity activity, CourseInfo cInfo) {
		this.activity = activity;
		// The user id is used to look up stored download state for each lecture.
		long userId = MyPreference.getLoginUserId(PreferenceManager.getDefaultSharedPreferences(activity));
		// With no chapters the list stays empty, but the download listener below is still
		// installed.
		if (cInfo.chapters != null) {
			for (Chapter chapter : cInfo.chapters) {
				ShowChapter sc = new ShowChapter(chapter.userId, chapter.courseId);
				sc.chapterNo = chapter.chapterNo;
				sc.chapterName = chapter.chapterName;
				list.add(sc);
				activity.app.sd.add("chapter-" + chapter.chapterId, chapter);
				for (Section section : chapter.section) {
					ShowSection ss = new ShowSection(section.userId, section.courseId);
					ss.chapterId = chapter.chapterId;
					ss.secitonNo = section.sectionNo;
					ss.sectionName = section.sectionName;
					list.add(ss);
					activity.app.sd.add("section-" + section.sectionId, section);
					for (Lecture lec : section.lectures) {
						// Lectures get their chapter and section numbers copied in, since the
						// nested objects only link downward.
						lec.chapterNo = chapter.chapterNo;
						lec.sectionNo = section.sectionNo;
						// 在线取到的课时没有下载状态，从数据库补上
						activity.dbManager.fillLectureDownload(userId, lec);
						ShowLecture sl = new ShowLecture();
						sl.lectureName = lec.lectureName;
						sl.contentType = lec.itemType;
						sl.setLecture(lec);
						list.add(sl);
						activity.app.sd.add("lecture-" + lec.lectureId, lec);
						// Keyed by lectureId; a repeated id keeps the last lecture.
						lectureMap.put(lec.lectureId, lec);
					}
				}
			}
		}
		activity.downloadManager.setDownloadListener(new DownloadManager.DownloadListener() {
			@Override
			public void onChanged(DownloadInfo info) {
				notifyDataSetChanged();
			}

			@Override
			public void onSuccess(DownloadInfo info) {
				// A finished download from another course is not in lectureMap. A bare Lecture
				// with only the id is built so updateLecture can still record its path and status.
				Lecture lec = lectureMap.get(info.lectureId);
				if (lec == null) {// 别的课程的下载
					lec = new Lecture();
					lec.lectureId = info.lectureId;
				}
				// 3 is the downStatus this adapter treats as downloaded: the button shows the
				// downloaded label and no download is started.
				lec.downStatus = 3;
				lec.filePath = info.fileSavePath;
				ContentSelectedAdapter.this.activity.updateLecture(lec);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row kinds drive view recycling, so each getType value must lie in 0..3 to fit
	 * getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		return list.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public void notifyDataSetChanged() {
		// The flag is cleared before downloadAll, so a refresh triggered while it runs does not
		// start it again.
		if (alldownload) {
			alldownload = false;
			downloadAll();
		}
		super.notifyDataSetChanged();
	}

	private static boolean canDownload(Lecture lec) {
		// Only item types 10, 20 and 30 (video, document, audio in getTypeName) get a download
		// button; tests (50) and others do not.
		return lec.itemType == 10 || lec.itemType == 20 || lec.itemType == 30;
	}

	/** 所有可下载、未下载也未在下载的课时加入下载（已暂停的继续） */
	private void downloadAll() {
		// For each downloadable lecture not at status 3: with no manager record it starts a new
		// download, and when the record is stopped or failed it resumes. Downloads already in
		// progress are left alone.
		DownloadManager dm = activity.downloadManager;
		for (IContnet item : list) {
			if (item.getType() != IContnet.TYPE_LECTURE) {
				continue;
			}
			Lecture lec = ((ShowLecture) item).getLecture();
			if (!canDownload(lec) || lec.downStatus == 3) {
				continue;
			}
			DownloadInfo info = dm.getDownloadInfo(lec.lectureId);
			if (info == null) {
				dm.addNewDownload(lec);
			} else if (isStopped(info)) {
				dm.resumeDownload(lec.lectureId);
			}
		}
	}

	/** 删除本课程所有下载 */
	public void removeAll() {
		// Removes each lecture with a non-zero downStatus or an existing manager record, which
		// covers both finished and in-progress downloads, then refreshes.
		DownloadManager dm = activity.downloadManager;
		for (Lecture lec : lectureMap.values()) {
			if (lec.downStatus != 0 || dm.getDownloadInfo(lec.lectureId) != null) {
				dm.removeDownload(lec);
			}
		}
		notifyDataSetChanged();
	}

	private static boolean isStopped(DownloadInfo info) {
		// Failed downloads count as paused, so they show the paused label and can be resumed.
		return info.state == HttpHandler.State.STOPPED || info.state == HttpHandler.State.FAILURE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled view comes from the same view type as this row, so it already has the
		// matching layout.
		IContnet item = list.get(position);
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (item.getType() == IContnet.TYPE_CHAPTER) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.content_chapter_item, parent, false);
			}
			ShowChapter sc = (ShowChapter) item;
			((TextView) convertView.findViewById(R.id.chapter_title)).setText("第" + sc.chapterNo + "章 "
					+ sc.chapterName);
		} else if (item.getType() == IContnet.TYPE_SECTION) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.content_section_item, parent, false);
			}
			ShowSection ss = (ShowSection) item;
			((TextView) convertView.findViewById(R.id.section_title)).setText("第" + ss.secitonNo + "讲 "
					+ ss.sectionName);
		} else {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.content_lecture_item, parent, false);
			}
			bindLecture(convertView, ((ShowLecture) item).getLecture());
		}
		return convertView;
	}

	private static String getTypeName(int itemType) {
		switch (itemType) {
		case 10:
			return "视频";
		case 20:
			return "文档";
		case 50:
			return "测验";
		case 30:
			return "音频";
		default:
			return "其他";
		}
	}

	/**
	 * Listeners are rebound on every call because recycled views may hold a different lecture.
	 */
	private void bindLecture(View view, final Lecture lec) {
		((TextView) view.findViewById(R.id.lecture_title)).setText(lec.lectureName);
		((TextView) view.findViewById(R.id.lecture_type)).setText(getTypeName(lec.itemType));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 同课程页的"继续学习"
				if (lec.downStatus != 3 && !CommonUtil.isNetworkAvilable(activity.getApplicationContext())) {
					Toast.makeText(activity, "请检查网络连接!", Toast.LENGTH_SHORT).show();
					return;
				}
				// app.sd.make is called with the lecture before the study page starts.
				activity.app.sd.make(lec);
				activity.startStudyActivity(lec);
			}
		});

		Button downBtn = (Button) view.findViewById(R.id.lecture_download);
		// The listener is cleared as well as hidden, because a recycled view may still carry a
		// download listener from another row.
		if (!canDownload(lec)) {
			downBtn.setVisibility(View.GONE);
			downBtn.setOnClickListener(null);
			return;
		}
		downBtn.setVisibility(View.VISIBLE);
		// The record is read once per bind, and the click handler uses this snapshot until the
		// next refresh rebinds it.
		final DownloadInfo info = activity.downloadManager.getDownloadInfo(lec.lectureId);
		if (lec.downStatus == 3) {
			downBtn.setText("已下载");
		} else if (info == null) {
			downBtn.setText("下载");
		} else if (isStopped(info)) {
			downBtn.setText("已暂停");
		} else {
			// Progress as a whole percent: 512 of 2048 gives 512*100/2048 = 25, shown "25%". An
			// unknown length of 0 shows "0%" instead of dividing by zero.
			downBtn.setText((info.fileLength > 0 ? info.progress * 100 / info.fileLength : 0) + "%");
		}
		downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to do for a finished download.
				if (lec.downStatus == 3) {
					return;
				}
				if (info == null) {
					activity.downloadManager.addNewDownload(lec);
					notifyDataSetChanged();
				} else {
					// Stopped or failed records open the menu in STOPPED state; every other state
					// is shown as LOADING.
					showPopMenu(v, lec, isStopped(info) ? HttpHandler.State.STOPPED : HttpHandler.State.LOADING);
				}
			}
		});
	}

	/** 下载中或已暂停时的菜单：清除、暂停、继续 */
	private void showPopMenu(View v, Lecture lec, HttpHandler.State state) {
		// One menu is created lazily on the activity and reused; its state, lecture and anchor
		// view are reset on each call.
		if (activity.mPopMenu == null) {
			activity.mPopMenu = new DownloadPopMenu(activity, state);
		}
		activity.mPopMenu.setState(state);
		activity.mPopMenu.setLecture(lec);
		activity.mPopMenu.setTagView(v);
		activity.mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The lecture is read back from the menu, so the action applies to the row that
				// opened it.
				Lecture l = activity.mPopMenu.getLecture();
				String item = (String) parent.getItemAtPosition(position);
				// Menu entries are matched by their displayed text, so these strings must equal
				// the menu's labels.
				if ("清除".equals(item)) {
					activity.downloadManager.removeDownload(l);
				} else if ("暂停".equals(item)) {
					activity.downloadManager.stopDownload(l.lectureId);
				} else if ("继续".equals(item)) {
					activity.downloadManager.resumeDownload(l.lectureId);
				}
				activity.mPopMenu.dismiss();
				notifyDataSetChanged();
			}
		});
		activity.mPopMenu.showAsDropDown(v);
	}
}
