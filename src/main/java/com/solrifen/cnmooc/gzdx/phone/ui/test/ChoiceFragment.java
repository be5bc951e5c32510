/*
 * Renders one choice question as radio buttons or checkboxes labelled A, B, C and so on, and
 * restores the selections stored on the quiz. The next button works in two steps counted by
 * clickTime. The first press checks the answer, locks the options and relabels the button; a later
 * press calls onSubmit. Selections are written back to quiz.multipleSelecteds or
 * quiz.radioSelected, so returning to the question shows them.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.test;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solrifen.cnmooc.gzdx.phone.R;

/**
 * 单选(1)、多选(2)、判断(4)
 */
public class ChoiceFragment extends BaseTestFragment {
	private TestActivity mActivity;
	private CompoundButton[] buttons;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container, no view is created.
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.fragment_choice, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View parent = getView();
		mActivity = (TestActivity) getActivity();
		LinearLayout optionsLayout = (LinearLayout) parent.findViewById(R.id.options_layout);
		lastBtn = (Button) parent.findViewById(R.id.last_question_btn);
		nextBtn = (Button) parent.findViewById(R.id.submit_btn);

		boolean multiple = quiz.quizType == 2;
		// The stored array is replaced when it is missing or sized differently from the options;
		// for example, 3 saved flags for 4 options gives a fresh all-false array.
		if (multiple && (quiz.multipleSelecteds == null
				|| quiz.multipleSelecteds.length != quiz.options.size())) {
			quiz.multipleSelecteds = new boolean[quiz.options.size()];
		}
		// 多选的 CheckBox 直接放进 optionsLayout，单选和判断放进一个 RadioGroup
		ViewGroup group = multiple ? optionsLayout : new RadioGroup(mActivity);
		buttons = new CompoundButton[quiz.options.size()];
		for (int i = 0; i < buttons.length; i++) {
			// Labels count from 'A': i = 2 gives "C. " followed by the option's HTML content.
			buttons[i] = multiple ? new CheckBox(mActivity) : new RadioButton(mActivity);
			buttons[i].setText(TextUtils.concat((char) ('A' + i) + ". ",
					Html.fromHtml(quiz.options.get(i).content)));
			group.addView(buttons[i]);
			// 返回上一题时显示之前的选择
			buttons[i].setChecked(multiple ? quiz.multipleSelecteds[i] : quiz.radioSelected == i);
		}
		if (!multiple) {
			// The RadioGroup is attached only after its buttons are in it; it keeps single choice
			// for types 1 and 4.
			optionsLayout.addView(group);
		}

		// INVISIBLE keeps the button's space, so the layout of the first question matches the
		// others.
		if (order == 0) {
			lastBtn.setVisibility(View.INVISIBLE);
		}
		if (order == size - 1) {
			nextBtn.setText("提交");
		}
		lastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTestOperateListener != null) {
					onTestOperateListener.onLast();
				}
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At least one option must be checked before either step.
				if (!isAnswered()) {
					showCanotNextToast(mActivity);
					return;
				}
				if (onTestOperateListener != null) {
					// The counter advances only when a listener is set, so without one the button
					// does nothing.
					clickTime++;
					doSubmit();
				}
			}
		});
	}

	private boolean isAnswered() {
		for (CompoundButton b : buttons) {
			if (b.isChecked()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doSubmit() {
		// 第一次点击检查答案，之后进入下一题
		if (clickTime == 1) {
			// Once the last question is checked, going back is removed and the button leads to the
			// score.
			if (order == size - 1) {
				lastBtn.setVisibility(View.GONE);
				nextBtn.setText("查看成绩");
			} else {
				nextBtn.setText("下一题");
			}
			checkAnswer();
		} else {
			// Any press after the check submits and hides the button, so a question cannot be
			// submitted twice.
			onTestOperateListener.onSubmit();
			nextBtn.setVisibility(View.GONE);
		}
	}

	private void checkAnswer() {
		// 选中的集合与 isAnswer 为 "1" 的选项完全相同才算答对
		StringBuffer sb = new StringBuffer("正确答案: ");
		// Starts true and any mismatch clears it. For answer A and C with only A chosen, C
		// mismatches, so the result is false.
		quiz.userCorrect = true;
		for (int i = 0; i < buttons.length; i++) {
			boolean chosen = buttons[i].isChecked();
			boolean right = "1".equals(quiz.options.get(i).isAnswer);
			if (quiz.quizType == 2) {
				quiz.multipleSelecteds[i] = chosen;
			} else if (chosen) {
				// isAnswered guaranteed a checked option, so a single choice always records an
				// index here.
				quiz.radioSelected = i;
			}
			if (chosen != right) {
				quiz.userCorrect = false;
			}
			if (right) {
				sb.append((char) ('A' + i));
			}
			// 检查后答案不能再改，提交的就是检查过的答案
			buttons[i].setEnabled(false);
		}
		// The selections and userCorrect are stored whether or not showAnswer is set; only
		// rightStr and the toast depend on it.
		if (!showAnswer) {
			return;
		}
		rightStr = sb.toString();
		Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
	}
}
