/*
 * Binds a list of courses to rows showing cover, name, teacher and school. It also owns the image
 * options shared with CategoryAdapter through displayImage: one placeholder drawable for loading,
 * empty and failed images, with memory and disc caching.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.solrifen.cnmooc.gzdx.phone.Constants;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.ZhituApplication;
import com.solrifen.cnmooc.gzdx.phone.entity.Course;

import java.util.List;

/**
 * 课程列表：封面、课程名、老师、学校。离线时 list 为 null，显示为空。
 */
public class MoreCourseAdapter extends BaseAdapter {
	private Context context;
	private List<Course> list;
	/**
	 * Built once and shared by every adapter instance and every displayImage call.
	 */
	private static final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.course_suf)
			.showImageForEmptyUri(R.drawable.course_suf)
			.showImageOnFail(R.drawable.course_suf).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true)
			.displayer(new SimpleBitmapDisplayer()).build();

	public MoreCourseAdapter(Context context, List<Course> list, ZhituApplication app) {
		this.context = context;
		this.list = list;
	}

	/** 封面、图标：与 CourseMainActivity 相同，不含 "http" 的地址是相对 Http_HaoDaXue 的路径 */
	static void displayImage(String url, ImageView view) {
		// Any address containing "http" anywhere is used as is. Otherwise it is appended to the
		// base: "upload/a.png" becomes Constants.Http_HaoDaXue + "upload/a.png".
		ImageLoader.getInstance().displayImage(url.contains("http") ? url : Constants.Http_HaoDaXue + url, view,
				options);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getItem and getView are never asked for a position.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the row root's own layout parameters are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.more_course_item, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.course_cover);
			holder.name = (TextView) convertView.findViewById(R.id.course_name);
			holder.teacher = (TextView) convertView.findViewById(R.id.course_teacher);
			holder.school = (TextView) convertView.findViewById(R.id.course_school);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Course course = list.get(position);
		holder.name.setText(course.courseName);
		holder.teacher.setText(course.teacherName);
		holder.school.setText(course.courseSchoolName);
		// Covers go through the shared displayImage, so relative addresses get the base prefix.
		displayImage(course.courseCoverUrl, holder.cover);
		return convertView;
	}

	private class ViewHolder {
		ImageView cover;
		TextView name;
		TextView teacher;
		TextView school;
	}
}
