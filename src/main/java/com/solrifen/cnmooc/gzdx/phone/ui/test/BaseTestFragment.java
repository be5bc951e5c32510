/*
 * Holds the state shared by one quiz-question fragment: the question, its position and count, the
 * answer-display flag, the navigation buttons and the previous/submit listener. All of it must be
 * set before onActivityCreated, which renders quizContent into the quiz_content view. Subclasses
 * must inflate a layout containing that view and implement doSubmit.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.test;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.Toast;

import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.test.TestQuiz;
import com.solrifen.cnmooc.gzdx.phone.widget.HtmlTextView;

/**
 * 一道测验题的公共部分。TestActivity 在添加前直接设置这些字段。
 */
public abstract class BaseTestFragment extends Fragment {
	protected TestQuiz quiz;
	protected int order, size;// 题目位置与总题数
	protected boolean showAnswer;// 检查后是否显示正确答案
	protected String rightStr;
	protected Button lastBtn, nextBtn;
	protected int clickTime;// 1 = 检查答案，之后 = 下一题
	protected OnTestOperateListener onTestOperateListener;

	/**
	 * onLast asks for the previous question; onSubmit is called on the press after the answer has
	 * been checked.
	 */
	public interface OnTestOperateListener {
		void onLast();

		void onSubmit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((HtmlTextView) getView().findViewById(R.id.quiz_content)).setHtmlText(quiz.quizContent);
	}

	protected void showCanotNextToast(Context context) {
		Toast.makeText(context, "请先作答", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Subclasses call this after incrementing clickTime and branch on its value.
	 */
	protected abstract void doSubmit();
}
