/*
 * Walks TestActivity through the quiz for item 1104 under Robolectric against SERVER. It covers
 * loading, choice questions, a drag-sort question, submitting for a server score, the pre-scored
 * withkey mode and load errors. The current question's fragment sits in test_container; helpers
 * read its private quiz field, find option buttons under options_layout, press submit_btn and
 * drain the main looper. toSort answers the three choice questions, the first right or wrong as
 * asked, so that the sort question is current. drop calls the DragSortListView's drop listener
 * directly instead of simulating a drag. server() reads SERVER's private maps so tests can seed
 * scores or remove sessions.
 */
package com.solrifen.cnmooc.gzdx.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.solrifen.cnmooc.gzdx.phone.AppTestSupport;
import com.solrifen.cnmooc.gzdx.phone.LaucherActivity;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.test.Option;
import com.solrifen.cnmooc.gzdx.phone.entity.test.TestQuiz;
import com.solrifen.cnmooc.gzdx.phone.ui.test.ChoiceFragment;
import com.solrifen.cnmooc.gzdx.phone.ui.test.ResultFragment;
import com.solrifen.cnmooc.gzdx.phone.ui.test.SortFragment;
import com.solrifen.cnmooc.gzdx.phone.ui.test.TestActivity;
import com.solrifen.cnmooc.gzdx.phone.util.CookUtil;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuizTest extends AppTestSupport {

	// Job 1: the test loads from the server and quiz 1 shows its text and options, back hidden.
	@Test
	public void loadsQuizOneWithBackHidden() {
		TestActivity a = open("0");
		assertTrue(frag(a) instanceof ChoiceFragment);
		assertEquals("Java 中表示整数的关键字是？", text(a, R.id.quiz_content).trim());
		assertTrue(opt(a, 0) instanceof RadioButton);
		assertEquals("A. int", opt(a, 0).getText().toString());
		assertEquals("C. char", opt(a, 2).getText().toString());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.last_question_btn).getVisibility());
	}

	// Job 2: no answer is refused, the first tap checks, the second goes on, back returns.
	@Test
	public void answeringChecksFirstThenGoesOnAndBack() {
		TestActivity a = open("0");
		next(a);
		assertEquals("请先作答", ShadowToast.getTextOfLatestToast());
		assertTrue(frag(a) instanceof ChoiceFragment);
		opt(a, 0).performClick();
		// With an answer, the first submit grades and shows the correct answer; the next one moves
		// on.
		next(a);
		assertTrue(quiz(a).userCorrect);
		assertEquals("正确答案: A", ShadowToast.getTextOfLatestToast());
		assertEquals("下一题", text(a, R.id.submit_btn));
		next(a);
		assertEquals("下列哪些是基本类型？", text(a, R.id.quiz_content).trim());
		assertTrue(opt(a, 0) instanceof CheckBox);
		opt(a, 0).performClick();
		next(a);
		assertFalse(quiz(a).userCorrect);
		assertEquals("正确答案: AC", ShadowToast.getTextOfLatestToast());
		// Going back must restore the earlier pick on quiz 1.
		a.findViewById(R.id.last_question_btn).performClick();
		idle();
		assertEquals("Java 中表示整数的关键字是？", text(a, R.id.quiz_content).trim());
		assertTrue(opt(a, 0).isChecked());
	}

	// Job 3: a drop reorders and unlocks the sort quiz, right only in order 1..n.
	@Test
	public void sortDropReordersAndIsRightOnlyInOrder() {
		TestActivity a = open("0");
		toSort(a, true);
		assertTrue(frag(a) instanceof SortFragment);
		assertEquals("提交", text(a, R.id.submit_btn));
		next(a);
		assertEquals("请先作答", ShadowToast.getTextOfLatestToast());
		// Moving the second item to the top gives an order other than 1..n, so the quiz is graded
		// wrong.
		drop(a, 1, 0);
		ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.options_layout)).getChildAt(0);
		assertEquals("编写源代码", ((Option) list.getItemAtPosition(0)).content);
		assertEquals("运行", ((Option) list.getItemAtPosition(1)).content);
		next(a);
		assertFalse(quiz(a).userCorrect);
		assertEquals("正确顺序: BCA", ShadowToast.getTextOfLatestToast());
		// The sort quiz is the last one, so submit turns into 查看成绩 and back is hidden.
		assertEquals("查看成绩", text(a, R.id.submit_btn));
		assertEquals(View.GONE, a.findViewById(R.id.last_question_btn).getVisibility());
		a = open("0");
		toSort(a, true);
		// A fresh activity: moving the first item to the end gives the right order.
		drop(a, 0, 2);
		next(a);
		assertTrue(quiz(a).userCorrect);
	}

	// Job 4: the chosen ids are scored by the server, the score shows, the screen closes 2 s later.
	@Test
	public void submitShowsServerScoreAndClosesLater() {
		TestActivity a = open("0");
		toSort(a, true);
		// drop(0, 0) unlocks submit without changing the order. The first next grades the quiz and
		// the second submits for a score: 75 here, 50 when quiz 1 was answered wrong.
		drop(a, 0, 0);
		next(a);
		next(a);
		assertTrue(frag(a) instanceof ResultFragment);
		waitFor(() -> "75".equals(text(a, R.id.score_txt)));
		assertFalse(a.isFinishing());
		// Advancing the looper two seconds runs the delayed close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
		TestActivity b = open("0");
		toSort(b, false);
		drop(b, 0, 0);
		next(b);
		next(b);
		waitFor(() -> "50".equals(text(b, R.id.score_txt)));
	}

	// Job 4: a submit refused by the server (session expired there) shows its message and closes.
	@Test
	public void submitErrorShowsServerMessageAndCloses() {
		TestActivity a = open("0");
		toSort(a, true);
		drop(a, 0, 0);
		next(a);
		// The session id is the cookie without its "JSESSIONID=" prefix; removing it from the
		// server's map makes the submit fail.
		server("sessions").remove(CookUtil.getCook(app()).substring("JSESSIONID=".length()));
		next(a);
		waitFor(a::isFinishing);
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	// Job 5: withkey "1" shows the given score without posting, then closes.
	@Test
	public void withKeyShowsGivenScoreWithoutPosting() {
		signIn();
		// Scores are keyed by user id, a colon, "p" and the item id.
		server("scores").put(userId() + ":p1104", "88");
		TestActivity a = start("1104", "1");
		waitFor(() -> frag(a) instanceof ResultFragment);
		// The latest dialog must not be left showing, because no score is posted in this mode.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("88", text(a, R.id.score_txt));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(a.isFinishing());
	}

	// Job 1: a load refused by the server closes the screen (no session: signed out; no test: its message).
	@Test
	public void loadErrorsCloseTheScreen() {
		// No one is signed in yet, so the load is refused and the app opens LaucherActivity.
		TestActivity a = start("1104", "0");
		waitFor(a::isFinishing);
		assertEquals(LaucherActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		signIn();
		// Item 1105 has no test on the server, which answers with its own message.
		TestActivity b = start("1105", "0");
		waitFor(b::isFinishing);
		assertEquals("测验不存在", ShadowToast.getTextOfLatestToast());
	}

	private static TestActivity open(String withkey) {
		// Signs in only when nobody is, so a second open in the same test reuses the session.
		if (userId() == 0) {
			signIn();
		}
		TestActivity a = start("1104", withkey);
		waitFor(() -> frag(a) != null);
		return a;
	}

	private static TestActivity start(String item, String withkey) {
		return Robolectric.buildActivity(TestActivity.class,
				new Intent().putExtra("itemId", item).putExtra("withkey", withkey)).setup().get();
	}

	private static <T> Map<String, T> server(String field) {
		return ReflectionHelpers.getField(SERVER, field);
	}

	private static Fragment frag(TestActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.test_container);
	}

	private static TestQuiz quiz(TestActivity a) {
		return ReflectionHelpers.getField(frag(a), "quiz");
	}

	private static String text(TestActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static CompoundButton opt(TestActivity a, int i) {
		ViewGroup l = (ViewGroup) a.findViewById(R.id.options_layout);
		View c = l.getChildAt(0);
		// Single-choice options sit inside a RadioGroup that is the first child of options_layout;
		// other options are its direct children.
		return (CompoundButton) (c instanceof RadioGroup ? ((RadioGroup) c).getChildAt(i) : l.getChildAt(i));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void next(TestActivity a) {
		((Button) a.findViewById(R.id.submit_btn)).performClick();
		idle();
	}

	private static void answer(TestActivity a, int... picks) {
		for (int i : picks) {
			opt(a, i).performClick();
		}
		// Two submits per question: the first grades and the second advances.
		next(a);
		next(a);
	}

	private static void toSort(TestActivity a, boolean right) {
		answer(a, right ? 0 : 1);
		answer(a, 0, 2);
		answer(a, 0);
	}

	private static void drop(TestActivity a, int from, int to) {
		DragSortListView l = (DragSortListView) ((ViewGroup) a.findViewById(R.id.options_layout)).getChildAt(0);
		// Reorders the list directly through the private drop listener, exactly as a finished drag
		// would.
		ReflectionHelpers.<DragSortListView.DropListener>getField(l, "mDropListener").drop(from, to);
	}
}
