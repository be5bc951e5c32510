/*
 * Builds a small popup list of download actions whose entries depend on a download state. setState
 * fills the item list and notifies the adapter, and the ListView shows those items through the
 * inner adapter. Callers attach a click listener and store the lecture, anchor view and tag that
 * the click handler needs. They then call showAsDropDown and later dismiss. initSize must run
 * before the PopupWindow is created, because the window takes its width and height from it.
 */
package com.solrifen.cnmooc.gzdx.phone.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.http.HttpHandler;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.course.Lecture;
import com.solrifen.cnmooc.gzdx.phone.util.ScreenUtil;

import java.util.ArrayList;

/**
 * 下载点击PopMenu
 * 
 * 
 */
public class DownloadPopMenu {
    private PopupWindow popupWindow;
    private Context context;
    private ArrayList<String> itemList;
    private ListView listView;
    private PopAdapter popAdapter;
    
    private View tagView;
    private Lecture lecture;
    /**
     * Starts as null, so the constructor's first setState call fills the list for any non-null
     * state.
     */
    private HttpHandler.State mState;
    private Object tag;
    
    /**
     * Popup size and drop-down offsets in pixels, set only by initSize from density-independent
     * values.
     */
    private int width = 0;
    private int height = 0;
    private int x = 0;
    private int y = 0;
    
    public DownloadPopMenu(Context context, HttpHandler.State state) {
        this.context = context;
        this.itemList = new ArrayList<String>();
        setState(state);
        
        // Inflated with a null parent because the root goes into the PopupWindow rather than into
        // an existing view tree.
        View view = LayoutInflater.from(context).inflate(
                R.layout.download_pop_menu, null);

        this.listView = (ListView) view.findViewById(R.id.listView);
        
        popAdapter = new PopAdapter();

        listView.setAdapter(popAdapter); // 设置ListView适配器

        listView.setFocusableInTouchMode(true);
        listView.setFocusable(true);

        initSize();
        popupWindow = new PopupWindow(view, width, height);
        // A background drawable is needed so that outside touches and the back key can dismiss the
        // popup on older Android versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
    }
    
    private void initSize() {
        width = ScreenUtil.dip2px(context, 50);
        height = ScreenUtil.dip2px(context, 80);
        x = 0;
        // A negative offset moves the popup up. With a 130dp shift and an 80dp height, the popup
        // spans from 130dp to 50dp above the anchor's bottom edge.
        y = -ScreenUtil.dip2px(context, 130);
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }
    
    public void setState(HttpHandler.State state) {
        // Repeating the current state does nothing, and any state other than LOADING or STOPPED
        // leaves the list empty. When the list is filled, position 0 is clear and position 1 is
        // pause or resume, which click handlers can switch on.
        if (mState != state) {
            mState = state;
            
            int oldSize = itemList.size();
            if (oldSize > 0) {
                itemList.clear();
            }
            if (mState == HttpHandler.State.LOADING) { // 正在下载中
                itemList.add("清除");
                itemList.add("暂停");
            } else if (mState == HttpHandler.State.STOPPED) { // 已暂停下载
                itemList.add("清除");
                itemList.add("继续");
            } 
            
            // In the constructor the adapter does not exist yet; after that every change is
            // notified.
            if (popAdapter != null) {
                popAdapter.notifyDataSetChanged();
            }
        }
    }
    
    public HttpHandler.State getState() {
        return mState;
    }
    
    public void setLecture(Lecture lec) {
        lecture = lec;
    }
    
    public void setTagView(View v) {
        tagView = v;
    }
    
    public View getTagView() {
        return tagView;
    }
    
    public Lecture getLecture() {
        return lecture;
    }
    
    public void setTag(Object tag) {
        this.tag = tag;
    }
    
    public Object getTag() {
        return tag;
    }
    
    public void showAsDropDown(View parent) {
        popupWindow.showAsDropDown(parent, x, y);
        // Focusable and outside-touch changes made after showing only take effect through the
        // update call that follows.
        popupWindow.setFocusable(true); // 使其聚集
        popupWindow.setOutsideTouchable(true); // 设置允许在外点击消失
        // 刷新状态
        popupWindow.update();
    }
    
    public void dismiss() {
        popupWindow.dismiss();
    }
    
    private class PopAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return itemList.size();
        }
        
        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows get a fresh holder for their text view, and recycled rows get theirs back
            // from the view tag set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.download_pop_menu_item, null);
                holder = new ViewHolder();
                holder.groupItem = (TextView) convertView
                        .findViewById(R.id.textView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.groupItem.setText(itemList.get(position));
            convertView.setTag(holder);
            return convertView;
        }
        
        private class ViewHolder {
            TextView groupItem;
        }
    }
}
