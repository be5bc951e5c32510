/*
 * Binds a list of categories to grid cells showing icon and name. Recycled cells keep a ViewHolder
 * in their tag, and icons load through MoreCourseAdapter.displayImage, which shares its image
 * options.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.Category;

import java.util.List;

/**
 * 课程分类格子：图标和名称
 */
public class CategoryAdapter extends BaseAdapter {
	private Context context;
	private List<Category> list;

	public CategoryAdapter(Context context, List<Category> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list must not be null here; there is no empty fallback.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the item root's layout parameters are not applied
			// from a parent.
			convertView = LayoutInflater.from(context).inflate(R.layout.category_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.category_icon);
			holder.name = (TextView) convertView.findViewById(R.id.category_name);
			// The holder stays on the recycled view, so later binds skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Category category = list.get(position);
		holder.name.setText(category.name);
		// A relative icon address gets the base prefix inside displayImage.
		MoreCourseAdapter.displayImage(category.url, holder.icon);
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
