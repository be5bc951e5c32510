/*
 * Callback that receives a single int identifying the view that became current.
 */
package com.solrifen.cnmooc.gzdx.phone.widget;

/**
 * 页面切换的响应
 * 
 * 
 */
public interface OnViewChangeListener {

	public void OnViewChange(int view);
}
