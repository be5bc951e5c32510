/*
 * Shows a sorting question: the options of quiz appear in a drag-sort list, and the user drags
 * them into order. The ArrayAdapter wraps quiz.options itself, so each drop reorders that list,
 * and checkAnswer reads it directly. Fields used here but not declared, such as quiz, order, size,
 * clickTime, lastBtn and nextBtn, come from BaseTestFragment. The next button needs at least one
 * drop first. Its first press checks the answer and relabels the button, and a later press reports
 * onSubmit to the listener.
 */
package com.solrifen.cnmooc.gzdx.phone.ui.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.solrifen.cnmooc.gzdx.phone.R;
import com.solrifen.cnmooc.gzdx.phone.entity.test.Option;
import com.solrifen.cnmooc.gzdx.phone.util.LogUtil;

import java.util.List;

public class SortFragment extends BaseTestFragment {
    private final String TAG = "SortFragment";

    private View mParent;
    private TestActivity mActivity;
    private SortArrayAdapter adapter;
    private DragSortListView mDslv;
    private LayoutInflater inflater;
    LinearLayout optionsLayout;

    class SortArrayAdapter extends ArrayAdapter<Option> {
        /**
         * Has an empty body, so the constructor's call changes nothing.
         */
        public void setSubmint(boolean isSubmint) {
        }
        public SortArrayAdapter(Context context, int resource, int textViewResourceId,
                List<Option> objects) {
            super(context, resource, textViewResourceId, objects);
            setSubmint(false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // ArrayAdapter writes each Option's toString into sort_item_text of
            // list_item_handle_left.
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Called when the user finishes a drag.
     */
    private DragSortListView.DropListener onDropListener =
        new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
            	// Set before the same-position check, so a drag dropped where it started still
            	// unlocks the next button.
            	isUserChecked = true;
            	if(from == to){
            		return;
            	}
                Option item = adapter.getItem(from);
                // Remove then insert moves one item: dropping 0 at 2 on [A, B, C] gives [B, C] and
                // then [B, C, A].
                adapter.remove(item);
                adapter.insert(item, to);
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	this.inflater = inflater;
        if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.fragment_sort, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParent = getView();
        mActivity = (TestActivity) getActivity();
        optionsLayout = (LinearLayout) mParent.findViewById(R.id.options_layout);
        lastBtn = (Button) mParent.findViewById(R.id.last_question_btn);
        nextBtn = (Button) mParent.findViewById(R.id.submit_btn);
        // Inflated with no parent and then added to options_layout. Its adapter shares
        // quiz.options.
        mDslv = (DragSortListView) inflater.inflate(R.layout.dslv_fragment_main, null, false);
        adapter = new SortArrayAdapter(
                mActivity, R.layout.list_item_handle_left, R.id.sort_item_text, quiz.options);
        mDslv.setAdapter(adapter);
        mDslv.setDropListener(onDropListener);
        optionsLayout.addView(mDslv);
        
        // The same controller both draws the floating row and receives touches. Dragging by the
        // handle needs both roles.
        DragSortController mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(mDragEnabled);
        
        // The first question has no previous button. INVISIBLE still keeps its space in the
        // layout.
        if (order == 0) {
            lastBtn.setVisibility(View.INVISIBLE);
        }
        // On the last question the next button is labelled as submit.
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
            	// Until a drop has happened, the user is told they cannot go on.
            	if (!isUserChecked) {
            		showCanotNextToast(mActivity);
            		return;
            	}
                if (onTestOperateListener != null) {
                	// clickTime only advances when a listener is set. doSubmit reads it to choose
                	// between checking and submitting.
                	clickTime++;
                	doSubmit();
                }
            }
		});
    }
    
    @Override
	protected void doSubmit() {
    	// first click checks the answer, the next one submits
    	if(clickTime==1){
        	// After the check, the last question removes the previous button and relabels the next
        	// button to view the score. Other questions relabel it as the next question.
        	if (order == size - 1) {
                lastBtn.setVisibility(View.GONE);
                nextBtn.setText("查看成绩");
            } else {
                nextBtn.setText("下一题");
            }
        	
        	checkAnswer();
        }else{
        	onTestOperateListener.onSubmit();
            nextBtn.setVisibility(View.GONE);
        }
	}
    
	private void checkAnswer() {
		// The answer is correct only if the option at each position i has order i + 1. Orders 1,
		// 3, 2 fail at position 1, and an empty list stays correct.
		quiz.userCorrect = true;
		for (int i = 0; i < quiz.options.size(); i++) {
			LogUtil.d(TAG, quiz.options.get(i).toPrintSort());
			if (i + 1 != quiz.options.get(i).order) {
				quiz.userCorrect = false;
				break;
			}
		}
		if(!showAnswer){
			return;
		}
        // For each rank 1..n, the option with that order adds the letter 'A' + idx. If idx 2 has
        // order 1, idx 0 has order 2 and idx 1 has order 3, the text reads CAB. A rank that no
        // option holds adds nothing.
        char a = 'A';
        StringBuffer sb = new StringBuffer("正确顺序: ");
        for (int i = 0; i < quiz.options.size(); i++) {
            for (Option o : quiz.options) {
                if (i + 1 == o.order) {
                    sb.append((char)(o.idx + a));
                    break;
                }
            }
        }
        // Kept in rightStr and also shown as a toast.
        rightStr = sb.toString();
        Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
    }
	/**
	 * Set by any drop and never cleared in this class.
	 */
	boolean isUserChecked;
	private boolean mDragEnabled = true;
	
	/**
	 * A drag starts only from sort_item_drag_handle, once the touch moves (ON_DRAG). Swipe removal
	 * is off, so options can only be reordered.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.sort_item_drag_handle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		return controller;
	}
}
