/*
 * Draws text bold by setting the paint's fake-bold flag in both constructors, so no bold typeface
 * resource is needed.
 */
package com.solrifen.cnmooc.gzdx.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 布局中使用<BoldTextView>替换TextView,实现即加粗
 * 
 * 
 */
public class BoldTextView extends TextView {

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPaint().setFakeBoldText(true);
    }

    public BoldTextView(Context context) {
        super(context);
        getPaint().setFakeBoldText(true);
    }
}
