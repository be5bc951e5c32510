/*
 * Shows an HTML string whose img src values are Base64 image data, decoding each one into a
 * drawable at its natural pixel size.
 */
package com.solrifen.cnmooc.gzdx.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.TextView;

/**
 * 使用此控件，使其拥有加载编码简单html的图片的能力，用setHtmlText代替setText
 * 
 *
 */

public class HtmlTextView extends TextView {

	/**
	 * Context kept so that decoded bitmaps are wrapped with this view's resources and display
	 * density.
	 */
	private Context ctx;

	public HtmlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
	}

	public HtmlTextView(Context context) {
		super(context);
		ctx = context;
	}

	public void setHtmlText(String str) {
		this.setText(Html.fromHtml(str, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				byte[] bitmapArray;
				// Each src must be Base64-encoded image bytes rather than a URL; Base64.decode
				// throws IllegalArgumentException on malformed input.
				bitmapArray = Base64.decode(source, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
						bitmapArray.length);

				Drawable drawable = new BitmapDrawable(ctx.getResources(),
						bitmap);
				// 未设置边界时图片以零尺寸绘制
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight());
				return drawable;
			}
		}, null));
	}
}
