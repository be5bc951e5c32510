/*
 * Shows a document lecture in a WebView. It loads the downloaded file by file path when downStatus
 * is 3, and the online url otherwise. Every pause reports it through
 * NewVideoOnLineActivity.record.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.study;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrifen.cnmooc.gzdx.phone.R;

/**
 * 文档学习：在 WebView 中显示，已下载时打开本地文件
 */
public class PDFActivity extends StudyBaseActivity {

	private boolean offline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_pdf);
		initBaseView();

		// Decided once at creation; the same value picks both the source and the reporting path.
		offline = lecture.downStatus == 3;
		WebView webView = (WebView) findViewById(R.id.pdf_webview);
		webView.getSettings().setAllowFileAccess(true);
		// A WebViewClient keeps link navigation inside this WebView instead of handing it to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(offline ? "file://" + lecture.filePath : lecture.url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 文档打开即算学完：位置 0，meta 1
		NewVideoOnLineActivity.record(this, offline, 0, 0, 1,
				NewVideoOnLineActivity.AT_LEAVE);
	}
}
